package com.jallanor.imageexpo;

import com.jallanor.rsf.Device;
import com.jallanor.rsf.DeviceRegistry;
import com.jallanor.rsf.client.ClientException;
import com.jallanor.rsf.client.MultiplexerChannel;
import com.jallanor.rsf.client.StateEvent;
import com.jallanor.rsf.client.StateListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

/**
 * Two-step connect wizard: step 1 takes server and login, step 2 lists the server's models. Steps
 * change on connection state events, not directly on button presses.
 */
public class ConnectDialog extends JDialog implements ActionListener,
  StateListener, ModelListener
{
  // Various steps of wizard
  private int step = 0;

  // First step components
  private JTextField hostField;
  private JTextField portField;
  private JPanel serverPanel;

  // Buttons
  private JButton cancelButton;
  private JButton previousButton;
  private JButton nextButton;

  // Second step components
  private JTextField loginField;
  private JPasswordField passwordField;
  private JPanel loginPanel;


  private MultiplexerChannel connection;
  private ImageExpoApp parent;

  // Step 2 components
  private ThumbnailPanel serverList;
  private ModelInfoPane infoPanel;


  /**
   * Creates new connect dialog.
   *
   * @param registry device registry for searching the devices
   */
  private ConnectDialog(DeviceRegistry registry, ImageExpoApp parent)
  {
    super(parent, "Connect to server", true);
    this.parent = parent;

    // Create connection
    connection = new MultiplexerChannel();
    connection.addStateListener(this);
    // Closing the window cancels, as the Cancel button does
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e)
      {
        cancelButton.doClick();
      }
    });

    buildLayout();

    // Select initial step and show it
    showStep(1);

    pack();
    // Focus goes to the first empty field of server and login; as the password is never prefilled,
    // it gets focus when both are set.
    if (hostField.getText().length() == 0) {
      hostField.requestFocus();
    }
    else {
      if (loginField.getText().length() == 0) {
        loginField.requestFocus();
      }
      else {
        passwordField.requestFocus();
      }
    }
  }

  /**
   * Creates and initialises the dialog's layout.
   */
  public final void buildLayout()
  {
    // Build first step components
    loginPanel = new JPanel();

    // Labels
    JLabel lServer = new JLabel("Server name or address:");
    loginPanel.add(lServer);
    // + Server
    hostField = new JTextField(AppConfig.getServerAddress(), 25);
    loginPanel.add(hostField);

    JLabel lPort = new JLabel("Port:");
    loginPanel.add(lPort);
    // + Port
    portField = new JTextField(AppConfig.getServerPort() + "", 4);
    loginPanel.add(portField);

    JLabel lLogin = new JLabel("Login:");
    loginPanel.add(lLogin);
    // + Login
    loginField = new JTextField(AppConfig.getLogin(), 20);
    loginPanel.add(loginField);

    JLabel lPassword = new JLabel("Password:");
    loginPanel.add(lPassword);
    // + Password
    passwordField = new JPasswordField("", 23);
    loginPanel.add(passwordField);

    // Layout for the login panel and its content
    SpringLayout layout = new SpringLayout();
    loginPanel.setLayout(layout);

    // Constraints for the components
    layout.putConstraint(SpringLayout.WEST, lServer,
      20, SpringLayout.WEST, loginPanel);
    layout.putConstraint(SpringLayout.NORTH, lServer,
      20, SpringLayout.NORTH, loginPanel);

    layout.putConstraint(SpringLayout.WEST, hostField,
      5, SpringLayout.EAST, lServer);
    layout.putConstraint(SpringLayout.NORTH, hostField,
      20, SpringLayout.NORTH, loginPanel);

    layout.putConstraint(SpringLayout.WEST, lPort,
      40, SpringLayout.EAST, hostField);
    layout.putConstraint(SpringLayout.NORTH, lPort,
      0, SpringLayout.NORTH, lServer);

    layout.putConstraint(SpringLayout.WEST, portField,
      5, SpringLayout.EAST, lPort);
    layout.putConstraint(SpringLayout.NORTH, portField,
      0, SpringLayout.NORTH, hostField);

    layout.putConstraint(SpringLayout.EAST, lLogin,
      0, SpringLayout.EAST, lServer);
    layout.putConstraint(SpringLayout.NORTH, lLogin,
      35, SpringLayout.SOUTH, lServer);

    layout.putConstraint(SpringLayout.WEST, loginField,
      0, SpringLayout.WEST, hostField);
    layout.putConstraint(SpringLayout.NORTH, loginField,
      0, SpringLayout.NORTH, lLogin);

    layout.putConstraint(SpringLayout.EAST, lPassword,
      0, SpringLayout.EAST, lLogin);
    layout.putConstraint(SpringLayout.NORTH, lPassword,
      15, SpringLayout.SOUTH, lLogin);

    layout.putConstraint(SpringLayout.WEST, passwordField,
      0, SpringLayout.WEST, hostField);
    layout.putConstraint(SpringLayout.NORTH, passwordField,
      15, SpringLayout.SOUTH, lLogin);

    // Setup second step components
    serverPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));

    serverList = new ThumbnailPanel("ImageExpo");
    serverList.addSelectionListener(this);

    JScrollPane sPane = new JScrollPane(serverList);
    // Both panes are 400 high; widths 390 and 210 with the flow gaps fit the fixed 620-wide
    // dialog.
    sPane.setPreferredSize(new Dimension(390, 400));
    serverPanel.add(sPane);

    infoPanel = new ModelInfoPane();
    infoPanel.setBorder(BorderFactory.createLoweredBevelBorder());
    sPane = new JScrollPane(infoPanel);
    // Match the preferredHeight to serverList's preferredSize
    sPane.setPreferredSize(new Dimension(210, 400));
    sPane.setBackground(Color.WHITE);
    serverPanel.add(sPane);

    // Create navigation buttons
    JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 2));

    previousButton = new JButton("< Previous");
    previousButton.addActionListener(this);
    topPanel.add(previousButton);

    // Its text, set by showStep(), is also its action command: "Next >" in step 1, "Connect" in
    // step 2.
    nextButton = new JButton();
    nextButton.addActionListener(this);
    topPanel.add(nextButton);

    cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(this);
    topPanel.add(cancelButton);

    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(topPanel, BorderLayout.SOUTH);

    setResizable(false);
  }

  public Dimension getPreferredSize()
  {
    // Fixed size; together with setResizable(false) the layout above is sized for it.
    return new Dimension(620, 470);
  }

  /**
   * Called when user has pushed some of the dialogs buttons.
   *
   * @param	e	The fired action event
   */
  public void actionPerformed(ActionEvent e)
  {
    try {
      // Commands are the button texts; "< Previous" is matched by its end, the others by their
      // start.
      String action = e.getActionCommand();

      // we can leave the current step and enter the previous one
      if (action.endsWith("Previous") == true) {
        // Return to the previous step
        connection.close();
      }
      else if (action.startsWith("Next") == true) {
        // Store the settings and connect; the next step is shown once
        // the login has succeeded
        String host = hostField.getText();
        int port = Integer.parseInt(portField.getText());
        AppConfig.setLogin(loginField.getText());
        // Settings are stored before connecting, so they are kept even when the connection fails.
        AppConfig.setServer(host, port);

        // This only starts the chain: onStateChanged() logs in once connected and shows step 2
        // once logged in.
        connection.connect(host, port);
      }
      // user has cancelled the connect operation,
      // so we'll close the connection and
      // dispose the dialog
      else if (action.startsWith("Cancel") == true) {
        connection.close();
        dispose();
      }
      else if (action.startsWith("Connect") == true) {
        // Use the model chosen from the server list
        Device model = serverList.getSelectedModel();
        // A model is selected here, since Connect is enabled only while onModelSelected() has a
        // non-null model.
        int canvasId = model.getOutputId("ImageExpo");
        // Removed before the channel is handed to parent, so its later state events no longer
        // switch this dialog's steps.
        connection.removeStateListener(this);

        // Notify MainWindow about new connection and channel
        parent.attach(model, connection);

        // Try to open the right channel
        connection.openChannel(canvasId);

        // Terminate dialog and return from this
        dispose();
      }
    }
    catch (ClientException | NumberFormatException ce) {
      JOptionPane.showMessageDialog(this,
        "Unable to establish connection.", "Error",
        JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Makes sure proper components are shown and hidden according to a new step.
   *
   * @param stepIndex the index of the step to be displayed
   */
  private void showStep(int stepIndex)
  {
    step = stepIndex;
    if (step == 1) {
      previousButton.setEnabled(false);
      nextButton.setEnabled(true);
      nextButton.setText("Next >");
      nextButton.requestFocus();

      // BorderLayout keeps one component per region, so adding this panel to CENTER displaces the
      // other step's panel; the visibility flags hide it too.
      getContentPane().add(loginPanel, BorderLayout.CENTER);
      loginPanel.setVisible(true);
      serverPanel.setVisible(false);
      // Enter triggers Next in step 1; in step 2 a default button is set only once a model is
      // selected.
      getRootPane().setDefaultButton(nextButton);
    }
    else if (step == 2) {
      previousButton.setEnabled(true);
      nextButton.setEnabled(false);
      nextButton.setText("Connect");

      getContentPane().add(serverPanel, BorderLayout.CENTER);
      loginPanel.setVisible(false);
      serverPanel.setVisible(true);
    }
  }

  /**
   * Updates the corresponding information viewer when new model is highlighted.
   *
   * @param model new model to highlight
   */
  public void onModelSelected(Device model)
  {
    if (model != null) {
      nextButton.setEnabled(true);
      nextButton.requestFocus();
      getRootPane().setDefaultButton(nextButton);
    }
    else {
      getRootPane().setDefaultButton(null);
      nextButton.setEnabled(false);
    }

    infoPanel.showModel(model);
  }

  /**
   * Any other state code is ignored; a failed login call shows an error and leaves the step
   * unchanged.
   */
  public void onStateChanged(StateEvent e)
  {
    try {
      switch (e.state) {
        // connected, log in
        case 1:
          connection.login(loginField.getText(),
            String.valueOf(passwordField.getPassword()));
          break;

        // disconnected
        case 2:
          showStep(1);
          break;

        // logged in
        case 5:
          // The model list is filled from the connection before step 2 is shown.
          serverList.setSource(connection.getDevices());
          connection.setListRequested(true);
          showStep(2);
          break;

        // login failed
        case 6:
          JOptionPane.showMessageDialog(this,
            "Login failed, please verify your login name and password", "Error",
            JOptionPane.ERROR_MESSAGE);

          showStep(1);
          break;
      }
    }
    catch (ClientException ce) {
      JOptionPane.showMessageDialog(this,
        "ProxyConnection failed", "Error",
        JOptionPane.ERROR_MESSAGE);
    }
  }


  /**
   * Displays the connect dialog.
   *
   * @param registry device registry for searching the devices
   */
  public static void showDialog(DeviceRegistry registry, ImageExpoApp parent)
  {
    // The dialog is modal, so show() blocks until it is disposed.
    JDialog dialog = new ConnectDialog(registry, parent);
    dialog.pack();
    dialog.setLocationRelativeTo(parent);
    dialog.show();
  }
}
