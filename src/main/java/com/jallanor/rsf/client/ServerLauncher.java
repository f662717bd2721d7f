package com.jallanor.rsf.client;

import com.jallanor.rsf.server.Main;

import java.io.IOException;
import java.net.Socket;

/**
 * Utility class for launching the server.
 * The class can start the server if it is not already running.
 */
public class ServerLauncher {
	private ServerLauncher() {
		// Utility class.
	}
	
	public static boolean isServerReachable() {
		boolean isReachable = false;
		try {
			// Reachable means a TCP connect to localhost port 1200 succeeds. The probe socket is
			// closed at once.
			new Socket("localhost", 1200).close();
			isReachable = true;
		} catch (IOException x) {
			// Ignore.
		}
		return isReachable;
	}
	
	public static boolean ensureServerRunning() {
		boolean success = false;				
		
        if (!isServerReachable()) { 
            Main.startServer(1200);
            
            // Wait for server to start.
            int retryCount = 0;
            boolean isStarting = true;
            // Polls up to 20 times, 500 ms apart, so startup gets about 10 seconds before false is
            // returned.
            while (isStarting && retryCount < 20) {
                if (isServerReachable()) {
                    success = true;
                    isStarting = false;
                } else {
                	// Wait and try again.
                    try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						// An interrupt stops the wait and reports failure, even if the server may
						// still come up.
						isStarting = false;
						success = false;
					}
                	retryCount++;
                }
            }           
        } else {
        	// Server was already started.
        	success = true;
        }

		return success;
	}
}
