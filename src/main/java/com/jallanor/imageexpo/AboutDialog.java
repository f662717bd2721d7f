/*
 * Shows a modal About dialog whose body is a page loaded from a classpath resource into a
 * read-only JEditorPane, with a Close button underneath. showAbout builds the dialog, sizes it
 * with pack(), centres it on the parent and shows it. The dialog listens to its own editor pane,
 * so clicking a link in the page hands the URL to the Windows URL handler.
 */
package com.jallanor.imageexpo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class AboutDialog extends JDialog implements HyperlinkListener
{
  /**
   * Disposing the dialog ends the modal show() call in showAbout.
   */
  private JButton closeButton = new JButton(new AbstractAction("Close") {
    public void actionPerformed(ActionEvent e)
    {
      dispose();
    }
  });
  private JPanel buttonPanel;
  private JEditorPane editorPane;

  private AboutDialog(JFrame parent, String aboutTxt)
  {
    super(parent, "About - "+ImageExpoConfig.getNameWithVersion(), true);

    closeButton.setBackground(Color.white);

    buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
    buttonPanel.add(closeButton);
    buttonPanel.setBackground(Color.white);

    try {
      // getResource resolves aboutTxt relative to this class's package unless the name starts with
      // a slash.
      URL url = getClass().getResource(aboutTxt);
      editorPane = new JEditorPane(url);
      // JEditorPane fires hyperlink events only when it is not editable, so hyperlinkUpdate
      // depends on this line.
      editorPane.setEditable(false);
      editorPane.setBorder(null);
      editorPane.addHyperlinkListener(this);
    }
    catch (IOException e) {
      e.printStackTrace();
    }

    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(editorPane, BorderLayout.CENTER);
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    setBackground(Color.white);
    setResizable(false);
  }

  public Dimension getPreferredSize()
  {
    // A fixed size means pack() always yields 404x345, whatever the page content.
    return new Dimension(404, 345);
  }

  public static void showAbout(JFrame parent, String aboutTxt)
  {
    JDialog dialog = new AboutDialog(parent, aboutTxt);

    dialog.pack();
    dialog.setLocationRelativeTo(parent);
    // Because the dialog is modal, this call blocks until Close disposes it.
    dialog.show();
  }

  // Tries to show the link in the browser through the Windows URL handler
  public void hyperlinkUpdate(HyperlinkEvent e)
  {
    // Only clicks count; hover ENTERED and EXITED events are ignored.
    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
      try {
        // Any exec failure, for example where rundll32 does not exist, is swallowed, so the click
        // then does nothing.
        Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " +
          e.getURL());
      }
      catch (Exception ioe) {
      }
    }
  }
}
