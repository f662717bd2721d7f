/*
 * Starts the application. It checks the Java runtime version and exits after an error dialog if
 * the version is older than 1.4.1. Otherwise it shows a splash image while the main ImageExpoApp
 * window is built and shown, then disposes the splash.
 */
package com.jallanor.imageexpo;

import java.awt.Frame;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class Main
{
    private Main()
    {
    }
    public static boolean checkJavaVersion()
    {
        boolean ok = true;
        String version = System.getProperty("java.version");
        
        // Reads the leading numbers, so "1.4.2_05" gives 1, 4, 2 and "17.0.15" gives 17, 0, 15; a
        // missing part counts as 0, so "9" gives 9, 0, 0.
        String[] parts = version.split("[^0-9]+");
        // A version string that starts with a non-digit gives an empty first part, and parseInt
        // then throws NumberFormatException.
        int major = Integer.parseInt(parts[0]);
        int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        int patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
        
        // Accepts 1.4.1, every later 1.x release and any major version above 1; for example, 1.4.0
        // and 1.3.1 fail.
        if ( ((major == 1) && (minor > 4)) ||
             ((major == 1) && (minor == 4) && (patch >= 1)) ||
             (major > 1))
        {
            // ok
        }
        else
        {
            JOptionPane.showMessageDialog(
                null, 
                ImageExpoConfig.getName() + " requires Java runtime v1.4.1 or newer. Detected v" +
                version + ", please upgrade.",
                "Insufficient Java version",
                JOptionPane.ERROR_MESSAGE);
            ok = false;
        }
        return ok;
    }
    
    public static void main(String[] args)
    {
        if (!checkJavaVersion())
        {
            // Exits with status 0 even though the version was rejected.
            System.exit(0);
        }
        // The splash image is loaded as splash.png from the configured resource path.
        ImageIcon splash = new ImageIcon(Main.class.getResource(
            ImageExpoConfig.getPath() + "/splash.png"));
        
        // The splash appears before ImageExpoApp is constructed, so it stays up while the window
        // is built.
        Frame splashWindow = SplashWindow.showSplash(splash.getImage());

        new ImageExpoApp().show();
        splashWindow.dispose();
    }
}
