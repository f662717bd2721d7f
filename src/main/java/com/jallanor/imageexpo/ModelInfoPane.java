/*
 * Read-only HTML pane that loads an HTML template once when it is built. showModel copies that
 * template and fills its comment placeholders with a device's image, name, code, description,
 * display name and outputs. Its size overrides make it grow to at least the viewport's size
 * without being squeezed to fit, so it scrolls in both directions.
 */
package com.jallanor.imageexpo;

import com.jallanor.rsf.Device;
import com.jallanor.rsf.Output;

import java.awt.Container;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JViewport;

/**
 * JEditorPane subclass which implements scrollability.
 */
public class ModelInfoPane extends JEditorPane {

    // HTML template
    private String htmlTemplate = "";

    // Constructor
    public ModelInfoPane() {
        // Load up the HTML template
        try {
            URL url = getClass().getResource("/data/common/infotemplate.html");
            // The lines are joined with their line terminators dropped, so the template is held as
            // a single string.
            try (BufferedReader r = new BufferedReader(new InputStreamReader((InputStream)url.getContent()))) {
                String line = r.readLine();
                while (line != null) {
                    htmlTemplate = htmlTemplate + line;
                    line = r.readLine();
                }
            }
        } catch(IOException e) {
            // On failure this plain message becomes the template; it has no placeholders, so
            // showModel displays it unchanged.
            htmlTemplate = "Failed to load HTML resource.";
        }

        // Initialize object
        setEditable(false);
        setBorder(null);
        setContentType("text/html");
    }

    // Update the info
    public void showModel(Device model) {
        // Works on a copy of the template so that each call starts from unfilled placeholders; a
        // null model shows an empty pane.
        String buffer = htmlTemplate;

        // Prefill with replaced data
        if (model == null)
            buffer = "";
        else {

            // The image is looked up by the model's hex code and falls back to unknown.jpg when no
            // such file exists.
            URL imgConf = getClass().getResource("/data/common/models/" + model.getCodeHex() + ".jpg");
            if (imgConf == null)
                imgConf = getClass().getResource("/data/common/models/unknown.jpg");

            buffer = replace(buffer, "<!--IMAGE-->", imgConf.toString());
            buffer = replace(buffer, "<!--NAME-->", model.getName());
            buffer = replace(buffer, "<!--MODEL-->", model.getCodeLabel());
            // Every newline becomes <br> before insertion.
            buffer = replace(buffer, "<!--VERSION-->", model.getDescription().replace("\n", "<br>"));
            buffer = replace(buffer, "<!--IMEI-->", model.getDisplayName());

            // Builds one line per output as "name type<br>".
            String cl = "";
            for (int i = 0; i < model.getOutputCount(); i++) {
                Output control = model.getOutput(i);
                cl = cl + control.getName() + " " + control.getType() + "<br>";
            }
            buffer = replace(buffer, "<!--SERVICES-->", cl);
        }
        setText(buffer);
    }

    // Free-scrolling behavior
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        Container parent = getParent();
        if (parent != null && parent instanceof JViewport) {
            JViewport port = (JViewport)parent;
            Dimension extentSize = port.getExtentSize();
            // For example, a 400x300 viewport and 250x500 content give 400x500, so the pane fills
            // the width and scrolls vertically.
            return new Dimension(Math.max(extentSize.width, size.width),
                                 Math.max(extentSize.height, size.height));
        } else
            return size;
    }

    public boolean getScrollableTracksViewportHeight() {
        // Returning false in both methods stops the viewport from forcing its own size on the
        // pane, which is what allows scrolling.
        return false;
    }

    public boolean getScrollableTracksViewportWidth() {
        return false;
    }

    // Replace mechanism (first occurrence only)
    private String replace(String stream, String search, String replace) {
        int pos = stream.indexOf(search);
        if (pos == -1)
            return stream;

        // For example, replace("a<!--X-->b", "<!--X-->", "1") gives "a1b"; only the first match is
        // changed, and the input is returned unchanged when there is no match.
        return stream.substring(0, pos) + replace + stream.substring(pos + search.length());
    }
}
