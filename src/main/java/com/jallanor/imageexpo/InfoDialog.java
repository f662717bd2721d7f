/*
 * Shows a modal dialog that lists the parent application's current model in a scrollable
 * ModelInfoPane, with a Close button that disposes the dialog. The constructor is private, so
 * showRelativeTo is the only way in: it builds the dialog, packs it, places it beside the parent
 * and shows it.
 */
package com.jallanor.imageexpo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class InfoDialog
    extends JDialog
{
    private JButton closeButton;
    private JPanel buttonPanel;
    
    private InfoDialog(ImageExpoApp parent)
    {
        // The true argument makes the dialog modal.
        super(parent, "Information", true);
        ModelInfoPane infoPane = new ModelInfoPane();
        // The pane is filled once, from the model as it is when the dialog is created.
        infoPane.showModel(parent.getModel());
        JScrollPane scroll = new JScrollPane(infoPane);
        
        closeButton = new JButton(new AbstractAction("Close")
        {
            public void actionPerformed(ActionEvent event)
            {
                dispose();
            }
        });
        buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
        buttonPanel.add(closeButton);
        buttonPanel.setBackground(Color.white);
        
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(scroll, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        setBackground(Color.white);
    }
    
    public static void showRelativeTo(ImageExpoApp parent)
    {
        JDialog dlg = new InfoDialog(parent);
        // pack sizes the dialog from getPreferredSize, so it comes out 230 by 500.
        dlg.pack();
        
        Point location = parent.getLocation();
        // Puts the dialog's left edge at the parent's right edge, at the parent's top. If that
        // runs past the right side of the usable screen, the dialog is moved left to end there.
        // For example, a parent at x 100 that is 800 wide, on bounds 0 to 1024, gives 900; 900 +
        // 230 is over 1024, so the dialog moves to 794.
        location.x += parent.getWidth();
        Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        int dialogWidth = dlg.getWidth();
        if ((location.x + dialogWidth) > (bounds.x + bounds.width))
        {
            location.x = (bounds.x + bounds.width) - dialogWidth;
        }
        dlg.setLocation(location);
        // For a modal dialog, show blocks until the dialog is closed.
        dlg.show();
    }
    
    public Dimension getPreferredSize()
    {
        return new Dimension(230, 500);
    }
}
