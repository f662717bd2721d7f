package com.jallanor.rsf.client;

public class StateEvent {
    
    // ================================================================== Fields
    // 1 connected, 2 disconnected, 3 channel opened, 4 channel closed,
    // 5 logged in, 6 login refused
    public int state;
    
    // ========================================================== Constructors
    
    public StateEvent( int state ){
        // Event codes are separate from BaseClient.state: event 1 means connected, while state 1
        // means disconnected.
        this.state = state;
    }
}
