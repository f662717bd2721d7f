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
        
        // Reads single digits at offsets 0, 2 and 4, so "1.4.2_05" gives 1, 4, 2; a string shorter
        // than five characters throws.
        int major = Integer.parseInt(version.substring(0, 1));
        int minor = Integer.parseInt(version.substring(2, 3));
        int patch = Integer.parseInt(version.substring(4, 5));
        
        if ( ((major == 1) && (minor > 4)) ||
             ((major == 1) && (minor == 4) && (patch >= 1)) ||
             (major > 1))
        {
            // ok
        }
        else
        {
            // The dialog is modal, so the program exits only after the user closes it.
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
            System.exit(0);
        }
        ImageIcon splash = new ImageIcon(Main.class.getResource(
            ImageExpoConfig.getPath() + "/splash.png"));
        
        Frame splashWindow = SplashWindow.showSplash(splash.getImage());

        new ImageExpoApp().show();
        // The splash stays up until the application's show() returns.
        splashWindow.dispose();
    }
}
