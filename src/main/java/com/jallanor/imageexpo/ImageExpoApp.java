/*
 * Swing main window that puts a phone's screen on the desktop. Menus drive the ImageExpoClient,
 * and attach, showPin, showImage and connectionClosed are the entry points for a connection's
 * life. attach stores the chosen phone and hands the channel to the client. showPin builds a
 * DeltaFrameRenderer sized to the display, swaps the idle panel for the skin canvas and enables
 * the phone menu items. showImage decompresses each frame, decodes it onto the renderer's image
 * and repaints, and connectionClosed tears this down and goes back to the idle panel. A non-null
 * renderer is what marks that a phone screen is showing.
 */
package com.jallanor.imageexpo;

import com.jallanor.deltacodec.DeltaFrameRenderer;
import com.jallanor.imageexpo.lzo.LzoDecoder;
import com.jallanor.imageexpo.lzo.MutableInt;
import com.jallanor.imageexpo.protocol.ImageExpoClient;
import com.jallanor.imageexpo.video.VideoException;
import com.jallanor.imageexpo.video.VideoRecorder;
import com.jallanor.rsf.Device;
import com.jallanor.rsf.Log;
import com.jallanor.rsf.client.MultiplexerChannel;
import com.jallanor.rsf.client.ServerLauncher;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

/**
 * Main window: the idle panel while no phone screen shows, the skin canvas while one does, and a
 * throughput status line.
 */
public class ImageExpoApp extends JFrame
{
    /**
     * Parallel to COLOR_MODE_NAMES by index; the chosen number is stored in AppConfig and sent to
     * the phone as is.
     */
    private static final int[] COLOR_MODES = { 3, 4, 6, 7, 8, 10 };
    private static final String[] COLOR_MODE_NAMES = {
        "16 greys", "256 greys", "256 colours", "65536 colours", "16M colours", "4096 colours" };

    /**
     * Owns the connection; menu actions and the entry points below all talk to the phone through
     * it.
     */
    private ImageExpoClient client;
    private InputHandler inputHandler;
    private SkinCanvas canvas = new SkinCanvas();
    private IdlePanel idlePanel = new IdlePanel();
    private ThroughputPanel status = new ThroughputPanel();
    private SkinChooser skinChooser = new SkinChooser();
    /**
     * Set only by showPin and cleared by attach and connectionClosed, so the colour menu and
     * connectionClosed use it to tell whether a phone screen is up.
     */
    private DeltaFrameRenderer renderer;
    /**
     * Display size from the last showPin, handed to VideoRecorder as the frame size.
     */
    private Dimension displaySize;
    private Device model;
    /**
     * Non-null exactly while a recording runs; toggleRecording and stopRecording switch on it.
     */
    private VideoRecorder recorder;

    private JMenu skinMenu = new JMenu("Skin");
    private JMenuItem disconnectItem;
    private JMenuItem installItem;
    private JMenuItem recordItem;
    private JMenuItem activateItem;
    private JMenuItem infoItem;

    public ImageExpoApp()
    {
        super(ImageExpoConfig.getNameWithVersion());
        // Runs before the client is built, so the client has a local server to reach.
        ServerLauncher.ensureServerRunning();

        client = new ImageExpoClient(this);
        inputHandler = new InputHandler(this, client);
        // The canvas feeds mouse and key events to the input handler; it must be focusable to get
        // key events at all.
        canvas.addMouseListener(inputHandler);
        canvas.addMouseMotionListener(inputHandler);
        canvas.addKeyListener(inputHandler);
        canvas.setFocusable(true);
        canvas.setRenderQuality(AppConfig.isSmoothing());
        canvas.setKeepAspect(AppConfig.isKeepAspectRatio());

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(idlePanel, BorderLayout.CENTER);
        getContentPane().add(status, BorderLayout.SOUTH);
        status.setStatus("disconnected");
        setJMenuBar(buildMenus());
        // Phone actions stay disabled until showPin, because they rely on model, renderer and
        // displaySize being set.
        setPhoneItemsEnabled(false);

        // The close button goes through exit() instead of closing directly, so the window location
        // is saved and the phone is disconnected first.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e)
            {
                exit();
            }
        });
        // Wide enough for the status line with its PIN and rate, also beside a small display.
        setMinimumSize(new Dimension(300, 0));
        // pack() sizes the window to the idle panel before the saved location is applied.
        pack();
        setLocation(AppConfig.getWindowLocation());
    }

    /**
     * Fills the item fields from the return of JMenu.add, so it must run before
     * setPhoneItemsEnabled touches them.
     */
    private JMenuBar buildMenus()
    {
        JMenuBar bar = new JMenuBar();

        JMenu file = new JMenu("File");
        file.add(item("Connect...", () -> ConnectDialog.showDialog(client.getDevices(), this)));
        disconnectItem = file.add(item("Disconnect", () -> client.disconnect()));
        file.addSeparator();
        installItem = file.add(item("Install on phone...", this::install));
        recordItem = file.add(item("Record video...", this::toggleRecording));
        file.addSeparator();
        file.add(item("Exit", this::exit));
        bar.add(file);

        JMenu view = new JMenu("View");
        view.add(skinMenu);
        JCheckBoxMenuItem smoothing = new JCheckBoxMenuItem("Smoothing", AppConfig.isSmoothing());
        smoothing.addActionListener(e -> {
            AppConfig.setSmoothing(smoothing.isSelected());
            canvas.setRenderQuality(smoothing.isSelected());
            canvas.repaint();
        });
        view.add(smoothing);
        JCheckBoxMenuItem aspect = new JCheckBoxMenuItem("Keep aspect ratio",
            AppConfig.isKeepAspectRatio());
        aspect.addActionListener(e -> {
            AppConfig.setKeepAspectRatio(aspect.isSelected());
            canvas.setKeepAspect(aspect.isSelected());
        });
        view.add(aspect);
        JMenu colors = new JMenu("Colour mode");
        ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < COLOR_MODES.length; i++) {
            final int mode = COLOR_MODES[i];
            JRadioButtonMenuItem modeItem = new JRadioButtonMenuItem(COLOR_MODE_NAMES[i],
                mode == AppConfig.getColorMode());
            // The choice is always saved, but sent at once only while a screen shows; otherwise
            // showPin sends the saved mode when the next phone opens.
            modeItem.addActionListener(e -> {
                AppConfig.setColorMode(mode);
                if (renderer != null) {
                    client.sendValue(mode);
                }
            });
            group.add(modeItem);
            colors.add(modeItem);
        }
        view.add(colors);
        bar.add(view);

        JMenu phone = new JMenu("Phone");
        // An empty code from the dialog sends nothing; model is set here, since the item is
        // enabled only after a phone has shown.
        activateItem = phone.add(item("Activate...", () -> {
            String code = ActivationDialog.query(this, model.getDisplayName());
            if (code.length() > 0) {
                client.sendPin(code);
            }
        }));
        infoItem = phone.add(item("Information", () -> InfoDialog.showRelativeTo(this)));
        bar.add(phone);

        JMenu help = new JMenu("Help");
        help.add(item("About", () -> AboutDialog.showAbout(this,
            ImageExpoConfig.getPath() + "/about.html")));
        bar.add(help);
        return bar;
    }

    /**
     * Wraps a Runnable as a named action so each menu entry is a one-liner.
     */
    private static JMenuItem item(String name, Runnable action)
    {
        return new JMenuItem(new AbstractAction(name) {
            public void actionPerformed(ActionEvent e)
            {
                action.run();
            }
        });
    }

    /**
     * One switch for every item that needs a live phone, including the whole skin submenu.
     */
    private void setPhoneItemsEnabled(boolean enabled)
    {
        disconnectItem.setEnabled(enabled);
        installItem.setEnabled(enabled);
        recordItem.setEnabled(enabled);
        activateItem.setEnabled(enabled);
        infoItem.setEnabled(enabled);
        skinMenu.setEnabled(enabled);
    }

    /**
     * Location is saved and the client disconnected before System.exit ends the process.
     */
    private void exit()
    {
        AppConfig.setWindowLocation(getLocation());
        client.disconnect();
        System.exit(0);
    }

    /**
     * The folder is remembered only when sendFile returns without an IOException; a failure shows
     * a dialog and keeps the old folder.
     */
    private void install()
    {
        JFileChooser chooser = new JFileChooser(AppConfig.getInstallPath());
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            try {
                client.sendFile(file.getPath(), file.getName());
                AppConfig.setInstallPath(file.getParent());
            } catch (IOException e) {
                JOptionPane.showMessageDialog(this,
                    "Failed to send " + file + ": " + e.getMessage(), "Error",
                    JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * One menu item both starts and stops: with a recorder it stops, otherwise it asks for a file
     * and starts one.
     */
    private void toggleRecording()
    {
        if (recorder != null) {
            stopRecording();
            return;
        }
        JFileChooser chooser = new JFileChooser(AppConfig.getCapturePath());
        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            // Appends the extension unless the name already ends in it in any case: "clip" becomes
            // "clip.mov", while "A.MOV" is kept.
            if (!file.getName().toLowerCase().endsWith(".mov")) {
                file = new File(file.getPath() + ".mov");
            }
            // The folder is saved before the recorder is built, so it is remembered even if
            // recording then fails.
            AppConfig.setCapturePath(file.getParent());
            try {
                // The recorder reads the renderer's image, the same one showImage draws into, on
                // each frame it is told about.
                recorder = new VideoRecorder(file, displaySize, renderer.getImage());
                recordItem.setText("Stop recording");
            } catch (VideoException e) {
                JOptionPane.showMessageDialog(this, e.getMessage(), "Recording failed",
                    JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * The recorder is dropped and the label reset even when stop reports an error, so a failed
     * stop never leaves recording stuck on.
     */
    private void stopRecording()
    {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (VideoException e) {
                JOptionPane.showMessageDialog(this, e.getMessage(), "Recording failed",
                    JOptionPane.ERROR_MESSAGE);
            }
            recorder = null;
            recordItem.setText("Record video...");
        }
    }

    /**
     * Removes both possible centre components before adding the new one, so the centre never holds
     * two; pack() then resizes the window to the new content.
     */
    private void setContent(Component content)
    {
        getContentPane().remove(canvas);
        getContentPane().remove(idlePanel);
        getContentPane().add(content, BorderLayout.CENTER);
        pack();
        repaint();
    }

    /**
     * One radio item per skin name, with the current skin preselected; the canvas and window size
     * change only when selectSkin returns true.
     */
    private void rebuildSkinMenu()
    {
        skinMenu.removeAll();
        ButtonGroup group = new ButtonGroup();
        for (String name : skinChooser.getSkinNames()) {
            JRadioButtonMenuItem skinItem = new JRadioButtonMenuItem(name,
                name.equals(skinChooser.getSkin().getName()));
            skinItem.addActionListener(e -> {
                if (skinChooser.selectSkin(name)) {
                    canvas.setSkin(skinChooser.getSkin());
                    canvas.updatePreferredSize(skinChooser.getSkin());
                    pack();
                }
            });
            group.add(skinItem);
            skinMenu.add(skinItem);
        }
    }

    /**
     * Called by ConnectDialog with the chosen phone and the logged-in channel, before the channel
     * opens.
     */
    public void attach(Device model, MultiplexerChannel connection)
    {
        // Stored before the channel is handed over, so getModel and the keymap see the new phone.
        this.model = model;
        // A phone shows again only once this channel opens, so a connectionClosed still coming
        // from the connection replaced here does not release this one. For the same reason that
        // call leaves the model alone.
        renderer = null;
        client.setConnection(connection);
        inputHandler.loadKeymap(model.getCodeHex());
        status.setStatus("connecting");
    }

    public Device getModel()
    {
        return model;
    }

    /**
     * Maps a canvas point to a key code via the skin; used by the input handler.
     */
    public int hitTest(Point point)
    {
        return canvas.hitKey(point);
    }

    /**
     * The phone opened its screen: set the window up for its display.
     */
    public void showPin(Dimension size, int y, int x, String pin)
    {
        // invokeAndWait throws if called on the event thread, so showPin must be called from
        // another thread; it returns only once the renderer exists, so frames that follow find it.
        try {
            SwingUtilities.invokeAndWait(() -> {
                skinChooser.load(size);
                rebuildSkinMenu();
                displaySize = size;
                // A fresh renderer per screen, sized to this display; showImage draws into its
                // image.
                renderer = new DeltaFrameRenderer(size);
                canvas.setSkin(skinChooser.getSkin());
                canvas.updatePreferredSize(skinChooser.getSkin());
                canvas.setDisplay(size, renderer.getImage());
                canvas.setHidePlaceholder(false);
                setContent(canvas);
                canvas.requestFocusInWindow();
                setPhoneItemsEnabled(true);
                // Shows the phone's name, or nothing if no model was attached, then the PIN.
                status.setStatus((model == null ? "" : model.getName()) + " PIN " + pin);
                status.start();
            });
        } catch (Exception e) {
            // A failure while building the view is only logged, and the colour mode below is still
            // sent.
            Log.error("Failed to show the phone screen", e);
        }
        // Sent after the view is ready, so the phone starts in the mode the menu shows.
        client.sendValue(AppConfig.getColorMode());
    }

    /**
     * A frame from the phone: LZO-compressed delta runs in the colour mode given by flags.
     */
    public void showImage(Dimension size, int x, int y, byte[] data, int flags)
    {
        // Read once, so the null check and the later uses see the same renderer even if
        // connectionClosed clears the field meanwhile; frames before showPin are dropped.
        DeltaFrameRenderer frameRenderer = renderer;
        if (frameRenderer == null) {
            return;
        }
        // A run command and a 24-bit value take at most five bytes a pixel, plus the end command.
        byte[] frame = new byte[size.width * size.height * 5 + 2];
        MutableInt length = new MutableInt();
        int result = LzoDecoder.decompress(data, 0, data.length, frame, 0, length);
        // A non-zero result drops the frame: nothing is drawn and no bytes are counted.
        if (result != 0) {
            Log.severe("LZO decompression failed: " + result);
            return;
        }
        // Trimmed to the decompressed length so the decoder sees no trailing zeros from the spare
        // buffer.
        frameRenderer.decodeFrame(size, Arrays.copyOf(frame, length.intValue()), flags);
        canvas.setDisplay(size, frameRenderer.getImage());
        // From the first drawn frame on, the canvas hides its placeholder.
        canvas.setHidePlaceholder(true);
        canvas.repaint();
        // The throughput figure counts compressed bytes, as received.
        status.addBytes(data.length);
        // Local copy for the same reason as the renderer: toggleRecording or connectionClosed may
        // clear the field.
        VideoRecorder frameRecorder = recorder;
        if (frameRecorder != null) {
            frameRecorder.frame();
        }
    }

    /**
     * The channel or the connection has closed; may come more than once, from any thread. The
     * first call after a phone showed also releases the connection, so that the phone is told.
     */
    public void connectionClosed()
    {
        // Runs on the event thread whatever thread calls, so it never races the menu actions or
        // showPin's Swing work.
        SwingUtilities.invokeLater(() -> {
            // Since renderer is cleared below, only the first call after a showPin disconnects;
            // later calls skip it.
            if (renderer != null) {
                // Released before the window goes idle, so the window can attach again at once.
                client.disconnect();
            }
            stopRecording();
            status.stop();
            status.setStatus("disconnected");
            renderer = null;
            setPhoneItemsEnabled(false);
            // Goes back to the idle panel only if the canvas is showing, so a repeat call does not
            // repack the window.
            if (canvas.getParent() != null) {
                setContent(idlePanel);
            }
        });
    }
}
