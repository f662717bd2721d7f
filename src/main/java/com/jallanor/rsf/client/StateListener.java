/*
 * Receives a StateEvent from BaseClient whenever the client's connection state changes.
 */
package com.jallanor.rsf.client;

import java.util.EventListener;

public interface StateListener extends EventListener {

    // ================================================================ Methods

    public void onStateChanged(StateEvent event);
}
