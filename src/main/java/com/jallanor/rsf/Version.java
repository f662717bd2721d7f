package com.jallanor.rsf;

import java.util.Date;

/**
 * This class defines the current version.
 */
public class Version {

    // ==================================================== Private constants
    private static final Date EPOCH_DATE = new Date(0);

    // ======================================================== Public methods
    /**
     * Return the current version.
     * 
     * @return Current version
     */
    public static String getVersion() {
        // Returned as a constant, so every caller reports this exact string.
        return "3.2.1";
    }

    /**
     * Always false in this class.
     */
    public static boolean isDebug() {
        return false;
    }
}
