/*
 * Modal dialog that shows the phone's IMEI read-only and asks the user to type an activation code.
 * The static query method builds the dialog, sizes it, centres it over the parent and shows it,
 * which blocks until a button disposes the dialog. The code field's document events drive the
 * Activate button's enabled state. The text left in the code field after closing is what query
 * returns: Cancel empties it first, while Activate leaves it as typed.
 */
package com.jallanor.imageexpo;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Asks the user for the product activation code
 */
public class ActivationDialog extends JDialog implements DocumentListener {

    private JButton cancelButton;
    private JButton activateButton;
    private JTextField imeiField;
    private JTextField codeField;

    // Hidden constructor
    private ActivationDialog(JFrame owner, String imei) {
        // The modal flag makes show() in query wait here until clearAndClose or closeDialog
        // disposes the dialog.
        super(owner, "Activation code query", true);

        Container content = getContentPane();

        SpringLayout layout = new SpringLayout();
        JPanel panel = new JPanel(layout);

        JLabel topLabel = new JLabel("Please enter the product activation code for this phone.");
        panel.add(topLabel);
        JLabel imeiLabel = new JLabel("Your phone's IMEI is:");
        panel.add(imeiLabel);
        JLabel codeLabel = new JLabel("Activation code:");
        panel.add(codeLabel);

        // The IMEI field is 13 columns wide and not editable, so the user can read and copy the
        // IMEI but cannot change it.
        imeiField = new JTextField(13);
        imeiField.setEditable(false);
        imeiField.setText(imei);
        panel.add(imeiField);
        codeField = new JTextField(13);
        // Every insert or remove in the code field now calls back into this dialog, which
        // re-evaluates whether Activate may be pressed.
        codeField.getDocument().addDocumentListener(this);
        panel.add(codeField);

        // The top label is pinned 10 px from the left and 15 px from the top; both fields share a
        // left edge 150 px in, and each field's top lines up with its label's top.
        layout.putConstraint(SpringLayout.WEST, topLabel, 10, SpringLayout.WEST, content);
        layout.putConstraint(SpringLayout.NORTH, topLabel, 15, SpringLayout.NORTH, content);
        layout.putConstraint(SpringLayout.WEST, imeiField, 150, SpringLayout.WEST, content);
        layout.putConstraint(SpringLayout.NORTH, imeiField, 0, SpringLayout.NORTH, imeiLabel);
        layout.putConstraint(SpringLayout.WEST, codeField, 0, SpringLayout.WEST, imeiField);
        layout.putConstraint(SpringLayout.NORTH, codeField, 0, SpringLayout.NORTH, codeLabel);

        // Labels are right-aligned 10 px left of the fields; the IMEI row sits 25 px below the top
        // label and the code row 20 px below that.
        layout.putConstraint(SpringLayout.EAST, imeiLabel, -10, SpringLayout.WEST, imeiField);
        layout.putConstraint(SpringLayout.NORTH, imeiLabel, 25, SpringLayout.SOUTH, topLabel);
        layout.putConstraint(SpringLayout.EAST, codeLabel, 0, SpringLayout.EAST, imeiLabel);
        layout.putConstraint(SpringLayout.NORTH, codeLabel, 20, SpringLayout.SOUTH, imeiLabel);

        // Buttons
        cancelButton = new JButton(new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent e) {
                // The code is cleared before disposing, so query sees an empty string and treats
                // the dialog as cancelled.
                clearAndClose();
            }
        });
        activateButton = new JButton(new AbstractAction("Activate") {
            public void actionPerformed(ActionEvent e) {
                // Only disposes, so the typed code survives for query to read.
                closeDialog();
            }
        });

        JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
        // Activate starts disabled because the code field starts empty.
        activateButton.setEnabled(false);
        buttonPane.add(activateButton);
        buttonPane.add(cancelButton);

        // The layout is switched to BorderLayout so the form fills the centre and the buttons sit
        // right-aligned along the bottom.
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(panel, BorderLayout.CENTER);
        getContentPane().add(buttonPane, BorderLayout.SOUTH);
    }

    /**
     * Preferred size
     *
     * @return preferred size for this dialog
     */
    public Dimension getPreferredSize() {
        // pack() uses this, so the dialog always opens at 340 by 200 regardless of its contents.
        return new Dimension(340, 200);
    }

    /**
     * Dispose the dialog and reset code
     */
    private void clearAndClose() {
        codeField.setText("");
        dispose();
    }

    /**
     * Shutdown dialog, keep code
     */
    private void closeDialog() {
        dispose();
    }

    /**
     * Retrieve the currently entered code
     *
     * @return user-entered code
     */
    private String getCode() {
        return codeField.getText();
    }

    public void changedUpdate(DocumentEvent e) {
        // The button is enabled only for two or more characters, for example "7" keeps it disabled
        // and "71" enables it.
        boolean enabled = (codeField.getText() != null &&
                           codeField.getText().length() > 1);
        activateButton.setEnabled(enabled);
    }

    public void insertUpdate(DocumentEvent e) {
        // Insertions and removals share the same check, so both typing and deleting refresh the
        // button.
        changedUpdate(e);
    }

    public void removeUpdate(DocumentEvent e) {
        changedUpdate(e);
    }

    /**
     * Query for activation code
     *
     * @param parent parent frame of the dialog
     * @param imei IMEI to show
     * @return entered code, empty if cancelled
     */
    static public String query(JFrame parent, String imei) {
        // Sizing and centring must happen before show, because show blocks until the dialog is
        // disposed.
        ActivationDialog dialog = new ActivationDialog(parent, imei);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.show();

        // Reads the field after the modal wait ends, returning the typed code after Activate, or
        // "" after Cancel.
        return dialog.getCode();
    }
}
