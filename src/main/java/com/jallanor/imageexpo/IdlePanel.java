/*
 * White panel whose BorderLayout centre holds a label showing idle_bg.png, loaded from the
 * classpath folder that ImageExpoConfig.getPath() returns.
 */
package com.jallanor.imageexpo;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Idle panel showing a background image
 */
public class IdlePanel extends JPanel {
    public IdlePanel() {
        setBackground(Color.white);
        setLayout(new BorderLayout());
        ImageIcon image = new ImageIcon(getClass().getResource(ImageExpoConfig.getPath() + "/idle_bg.png"));
        add(new JLabel(image));
    }
}
