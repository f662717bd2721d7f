package com.jallanor.rsf;

import java.util.EventListener;

/**
 * This is an interface to implementing classes that are used to get notifed
 * when a particular event occurs.
 */
public interface NotifyListener extends EventListener {

    // ======================================================== Public methods
    /**
     * This method is called when a particular event occurs.
     */
    public void onNotify();
}
