package com.jallanor.imageexpo;

import com.jallanor.rsf.Log;

import java.awt.Dimension;
import java.awt.Point;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Application configuration manager
 */
class AppConfig {
    /**
     * Created on first use by getInstance.
     */
    private static AppConfig instance; // Singleton instance

    private Properties properties; // Configuration properties object

    /**
     * Starts at 0, so a first setColorMode(0) before any getColorMode is not saved.
     */
    private int colorMode;         // Last read or written color mode

    /**
     * Internal constructor to prevent multiple instances
     */
    private AppConfig() {
        properties = new Properties();

        // Try loading from working directory, then from classpath
        try {
            // A file in the working directory wins, and the classpath copy is read only if that
            // fails. If both fail, the properties stay empty and getters return their defaults.
            try (FileInputStream in = new FileInputStream("config.properties")) {
                properties.load(in);
            }
        } catch (Exception e) {
            try {
                URL url = getClass().getResource("/config/config.properties");
                try (InputStream in = url.openStream()) {
                    properties.load(in);
                }
            } catch (Exception e2) {
                Log.info("Failed to load Config.properties: " + e2.getMessage());
            }
        }
    }

    /**
     * Saves the configuration to file.
     */
    private void save() {
        try {
            // Always writes to the working directory, even when the settings came from the
            // classpath. Every setter saves the whole set at once.
            try (FileOutputStream out = new FileOutputStream("config.properties")) {
                properties.store(out, null);
            }
        } catch (Exception e) {
            Log.info("Failed to save configuration: " + e.getMessage());
        }
    }

    /**
     * Sets server host name and port
     *
     * @param host server host name
     * @param port server port
     */
    static void setServer(String host, int port) {
        Properties props = getInstance().properties;
        props.setProperty("ServerAddress", host);
        props.setProperty("ServerPort", String.valueOf(port));
        getInstance().save();
    }

    /**
     * Retrieves the server host name
     *
     * @return server host name
     */
    static String getServerAddress() {
        return getInstance().properties.getProperty("ServerAddress", "");
    }

    /**
     * Retrieves the server port
     *
     * @return server port
     */
    static int getServerPort() {
        // A stored value that is not a number throws NumberFormatException, and the default is
        // 1200.
        return Integer.parseInt(getInstance().properties.getProperty("ServerPort", "1200"));
    }

    /**
     * Set the username
     *
     * @param login username
     */
    static void setLogin(String login) {
        getInstance().properties.setProperty("Login", login);
        getInstance().save();
    }

    /**
     * Retrieve the username
     *
     * @return username
     */
    static String getLogin() {
        return getInstance().properties.getProperty("Login", "");
    }

    /**
     * Set client installation path.
     *
     * @param path new client path
     */
    static void setInstallPath(String path) {
        getInstance().properties.setProperty("InstallPath", path);
        getInstance().save();
    }

    /**
     * Retrieve client installation path.
     *
     * @return client path
     */
    static String getInstallPath() {
        return getInstance().properties.getProperty("InstallPath", "");
    }

    /**
     * Set capture path.
     *
     * @param path new capture path
     */
    static void setCapturePath(String path) {
        getInstance().properties.setProperty("CapturePath", path);
        getInstance().save();
    }

    /**
     * Retrieve capture path.
     *
     * @return capture path
     */
    static String getCapturePath() {
        return getInstance().properties.getProperty("CapturePath", "");
    }

    /**
     * Retrieves the skin name previously associated with the specified skin size
     *
     * @param sz skin size
     * @return skin name
     */
    static String getSkin(Dimension sz) {
        // The key is built from Dimension.toString(), for example
        // "Skin.java.awt.Dimension[width=176,height=208]".
        return getInstance().properties.getProperty("Skin." + sz, "no skin");
    }

    /**
     * Sets the skin associated to the specified logical size
     *
     * @param sz skin logical size
     * @param skinName skin name
     */
    static void setSkin(Dimension sz, String skinName) {
        getInstance().properties.setProperty("Skin." + sz, skinName);
        getInstance().save();
    }

    /**
     * Sets the smoothing value.
     *
     * @param smoothing true if smoothing
     */
    static void setSmoothing(boolean smoothing) {
        getInstance().properties.setProperty("Smoothing", "" + smoothing);
        getInstance().save();
    }

    /**
     * Checks if display smoothing is currently in use.
     *
     * @return true if smoothing, false otherwise
     */
    static boolean isSmoothing() {
        // Only the exact text "true" counts as on.
        return getInstance().properties.getProperty("Smoothing", "false").equals("true");
    }

    /**
     * Sets the keep aspect ratio value
     *
     * @param keep true if keep aspect
     */
    static void setKeepAspectRatio(boolean keep) {
        getInstance().properties.setProperty("KeepAspectRatio", "" + keep);
        getInstance().save();
    }

    /**
     * Checks whether to keep actual aspect ratio when stretching the image
     *
     * @return true if keeping aspect
     */
    static boolean isKeepAspectRatio() {
        return getInstance().properties.getProperty("KeepAspectRatio", "true").equals("true");
    }

    /**
     * Sets the color mode
     *
     * @param mode color mode
     */
    static void setColorMode(int mode) {
        if (mode != getInstance().colorMode) {
            // Stored as decimal text, and getColorMode parses it back.
            getInstance().properties.setProperty("ColorMode", "" + mode);
            getInstance().save();

            // Remember the mode to skip saving unchanged values
            getInstance().colorMode = mode;
        }
    }

    /**
     * Gets the color mode
     */
    static int getColorMode() {
        // The default is 6. The value read is cached so that setColorMode can skip an unchanged
        // save.
        int mode = Integer.parseInt(getInstance().properties.getProperty("ColorMode", "6"));

        // Remember the mode to skip saving unchanged values
        getInstance().colorMode = mode;
        return mode;
    }

    /**
     * Gets the window location
     *
     * @return window preferred location point
     */
    static Point getWindowLocation() {
        // Stored as "XxY", for example "120x45".
        String storedLocation = getInstance().properties.getProperty("WindowLocation", "30x30");
        int separator = storedLocation.indexOf('x');
        Point result = new Point();
        try {
            result.x = Integer.parseInt(storedLocation.substring(0, separator));
            result.y = Integer.parseInt(storedLocation.substring(separator + 1));
        } catch (NumberFormatException e) {
            // If either part is not a number, both coordinates reset to 30,30.
            result.setLocation(30, 30);
        }
        return result;
    }

    /**
     * Sets the preferred window location.
     *
     * @param location window location
     */
    static void setWindowLocation(Point location) {
        getInstance().properties.setProperty("WindowLocation", location.x + "x" + location.y);
        getInstance().save();
    }

    /**
     * Retrieves the singleton instance
     *
     * @return singleton instance
     */
    private static AppConfig getInstance() {
        if (instance == null)
            instance = new AppConfig();
        return instance;
    }
}
