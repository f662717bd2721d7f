package com.jallanor.imageexpo;

import java.awt.Frame;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * Undecorated window showing the splash picture in the centre of the screen.
 */
public class SplashWindow
{
    private SplashWindow()
    {
    }

    public static Frame showSplash(Image image)
    {
        Frame frame = new Frame();
        frame.setUndecorated(true);
        frame.add(new JLabel(new ImageIcon(image)));
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        return frame;
    }
}
