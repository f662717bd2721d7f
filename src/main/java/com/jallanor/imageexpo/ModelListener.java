package com.jallanor.imageexpo;

import com.jallanor.rsf.Device;

import java.util.EventListener;

/**
 * Listener notified with a selected model.
 */
public interface ModelListener extends EventListener {
    /**
     * Receives the device the user has just selected.
     */
    public void onModelSelected(Device model);
}
