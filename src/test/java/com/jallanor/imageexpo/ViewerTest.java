/*
 * Drives the real viewer window against a server on port 1200 and Phone processes that log what
 * they receive. Each test acts through Swing calls or a Robot, then waits on those logs with
 * Phone.until or await, or on the window's components. One window, one phone named ViewPhone and
 * one receive folder are shared by every test. detach runs after each test and returns the window
 * to idle, so the next test starts from the same state. AppConfig keeps settings between tests, so
 * tests that change skin or aspect set them back.
 */
package com.jallanor.imageexpo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jallanor.Phone;
import com.jallanor.Viewer;
import com.jallanor.imageexpo.protocol.ImageExpoClient;
import com.jallanor.rsf.Device;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The viewer's window under Xvfb, with the server it starts on port 1200 and a phone stand-in.
 */
public class ViewerTest
{
  private static ImageExpoApp app;
  private static Phone phone;
  /**
   * Folder the shared phone writes installed files into; the install test reads the delivered file
   * back from it.
   */
  private static File received;
  /**
   * Sends real mouse and key events and takes screen captures of the canvas.
   */
  private static Robot robot;

  @BeforeClass
  public static void start() throws Exception
  {
    received = Files.createTempDirectory("received").toFile();
    robot = new Robot();
    // The window is built and shown on the event thread, and the wait ensures app is set before
    // the phone starts or any test runs.
    SwingUtilities.invokeAndWait(() -> {
      app = new ImageExpoApp();
      app.setVisible(true);
    });
    phone = new Phone("--name", "ViewPhone", "--dir", received.getPath());
  }

  @AfterClass
  public static void stop() throws Exception
  {
    phone.close();
    SwingUtilities.invokeAndWait(app::dispose);
  }

  @After
  public void detach() throws Exception
  {
    // Disconnect is enabled only while a phone is attached. The detach count is read before the
    // click, so the wait looks for a new log line rather than one left by an earlier test.
    if (menuItem("Disconnect").isEnabled()) {
      int detached = phone.count("Viewer detached");
      SwingUtilities.invokeAndWait(menuItem("Disconnect")::doClick);
      Phone.until("phone detached", () -> phone.count("Viewer detached") > detached);
    }
    // The window is idle again once no SkinCanvas is left in its content pane.
    Phone.until("idle panel", () -> canvas() == null);
  }

  /**
   * Connects as ConnectDialog's Connect does: the window takes the logged-in channel, which then
   * opens the phone's ImageExpo output.
   */
  private static void attach(String name) throws Exception
  {
    Viewer viewer = Viewer.listing(1200, name);
    Device device = viewer.device(name);
    SwingUtilities.invokeAndWait(() -> {
      // The window takes the channel before the ImageExpo output is opened on it, and both steps
      // run in one event-thread task.
      app.attach(device, viewer.channel);
      try {
        viewer.channel.openChannel(device.getOutputId("ImageExpo"));
      } catch (Exception e) {
        // A Runnable cannot throw checked exceptions, so a failure is wrapped; invokeAndWait then
        // rethrows it as an InvocationTargetException on the test thread.
        throw new AssertionError(e);
      }
    });
    Phone.until("phone screen", () -> canvas() != null && canvas().isShowing());
  }

  /**
   * Depth-first search that returns the first component, in pre-order, that is of the type and
   * passes the test, or null when none does.
   */
  private static <T extends Component> T find(Component root, Class<T> type, Predicate<T> test)
  {
    if (type.isInstance(root) && test.test(type.cast(root))) {
      return type.cast(root);
    }
    // A JMenu's items are reached through getMenuComponents, because they live in its popup rather
    // than among its own components. A component that is not a container has no children.
    Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents()
        : root instanceof Container ? ((Container) root).getComponents() : new Component[0];
    for (Component child : children) {
      T found = find(child, type, test);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  private static <T extends Component> T find(Component root, Class<T> type)
  {
    return find(root, type, c -> true);
  }

  private static SkinCanvas canvas()
  {
    return find(app.getContentPane(), SkinCanvas.class);
  }

  private static AbstractButton button(Component root, String text)
  {
    return find(root, AbstractButton.class, b -> text.equals(b.getText()));
  }

  private static JMenuItem menuItem(String text)
  {
    return (JMenuItem) button(app.getJMenuBar(), text);
  }

  /**
   * Clicks later, for items that open a modal dialog.
   */
  private static void clickLater(AbstractButton button)
  {
    // doClick on an item that opens a modal dialog does not return until the dialog closes.
    // invokeAndWait would therefore block the test, while invokeLater lets it go on to find the
    // dialog.
    SwingUtilities.invokeLater(button::doClick);
  }

  private static JDialog dialog(String title)
  {
    AtomicReference<JDialog> found = new AtomicReference<JDialog>();
    // Matches on the title's start. If several showing dialogs match, the last one found is kept.
    Phone.until("dialog " + title, () -> {
      for (Window window : Window.getWindows()) {
        if (window instanceof JDialog && window.isShowing()
            && ((JDialog) window).getTitle().startsWith(title)) {
          found.set((JDialog) window);
        }
      }
      return found.get() != null;
    });
    return found.get();
  }

  /**
   * Enters the code in Phone > Activate... and presses Activate.
   */
  private static void activate(String code) throws Exception
  {
    clickLater(menuItem("Activate..."));
    JDialog query = dialog("Activation code query");
    SwingUtilities.invokeAndWait(() -> {
      // The query's code field is taken to be its first editable text field.
      find(query, JTextField.class, JTextField::isEditable).setText(code);
      button(query, "Activate").doClick();
    });
  }

  private static String status()
  {
    StringBuilder text = new StringBuilder();
    // Joins the texts of the panel's components, each assumed to be a JLabel, with a space after
    // each. A test can then check a prefix such as "disconnected" or a part such as "kbps".
    for (Component label : find(app.getContentPane(), ThroughputPanel.class).getComponents()) {
      text.append(((JLabel) label).getText()).append(' ');
    }
    return text.toString();
  }

  private static int[] screen() throws Exception
  {
    AtomicReference<Rectangle> bounds = new AtomicReference<Rectangle>();
    // The canvas's screen position and size are read on the event thread before the capture.
    SwingUtilities.invokeAndWait(() -> bounds.set(
        new Rectangle(canvas().getLocationOnScreen(), canvas().getSize())));
    BufferedImage shot = robot.createScreenCapture(bounds.get());
    // Returns packed ARGB ints, row by row, for the whole capture.
    return shot.getRGB(0, 0, shot.getWidth(), shot.getHeight(), null, 0, shot.getWidth());
  }

  private static boolean allGrey(int[] pixels)
  {
    // A pixel counts as grey when its red, green and blue bytes are equal, with alpha ignored. For
    // example, 0xFF808080 passes and 0xFF808081 fails.
    return Arrays.stream(pixels).allMatch(p -> (p >> 16 & 0xff) == (p & 0xff)
        && (p >> 8 & 0xff) == (p & 0xff));
  }

  @Test
  public void windowStartsIdleAndItsMenusOpenWhatTheyName() throws Exception
  {
    assertNotNull(find(app.getContentPane(), IdlePanel.class));
    assertNull(canvas());
    assertFalse(menuItem("Information").isEnabled());
    assertTrue(status().startsWith("disconnected"));

    clickLater(menuItem("About"));
    JDialog about = dialog("About - ImageExpo 3.2.1");
    SwingUtilities.invokeAndWait(button(about, "Close")::doClick);

    clickLater(menuItem("Connect..."));
    JDialog connect = dialog("Connect to server");
    assertNotNull(button(connect, "Next >"));
    SwingUtilities.invokeAndWait(button(connect, "Cancel")::doClick);
  }

  @Test
  public void phoneScreenShowsLiveAndTakesInput() throws Exception
  {
    attach("ViewPhone");
    Phone.until("PIN and rate in the status line",
        () -> status().contains("ViewPhone PIN ") && status().contains("kbps"));
    // The phone's screen changes over time, so the test polls new captures until one differs from
    // the first.
    int[] first = screen();
    Phone.until("the clock to change the screen", () -> {
      try {
        return !Arrays.equals(first, screen());
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });

    Point centre = canvas().getLocationOnScreen();
    // Clicks the middle of the canvas; the phone logs the press and the release separately.
    robot.mouseMove(centre.x + canvas().getWidth() / 2, centre.y + canvas().getHeight() / 2);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    phone.await("Input: press");
    phone.await("Input: release");
    robot.keyPress(KeyEvent.VK_LEFT);
    robot.keyRelease(KeyEvent.VK_LEFT);
    // The phone logs the key code it receives for the left arrow key.
    phone.await("Input: key 14 down");

    clickLater(menuItem("Information"));
    JDialog info = dialog("Information");
    assertTrue(find(info, ModelInfoPane.class).getText().contains("ViewPhone"));
    SwingUtilities.invokeAndWait(button(info, "Close")::doClick);
  }

  @Test
  public void aSkinKeyReleasedOffTheKeyIsReleased() throws Exception
  {
    attach("ViewPhone");
    SwingUtilities.invokeAndWait(menuItem("Phone 176x208")::doClick);
    Point origin = canvas().getLocationOnScreen();
    Dimension size = canvas().getSize();
    // Repeats the canvas's fit by hand: the 236x440 skin is scaled by the smaller ratio and
    // centred in both directions.
    double scale = Math.min(size.width / 236.0, size.height / 440.0);
    int left = origin.x + (int) ((size.width - 236 * scale) / 2);
    int top = origin.y + (int) ((size.height - 440 * scale) / 2);
    // from the middle of key 5 onto the display
    robot.mouseMove(left + (int) (118 * scale), top + (int) (391 * scale));
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    phone.await("Input: key 53 down");
    robot.mouseMove(left + (int) (118 * scale), top + (int) (150 * scale));
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    phone.await("Input: key 53 up");
    // Returning to no skin stores that choice in AppConfig again, so later tests start without a
    // skin.
    SwingUtilities.invokeAndWait(menuItem("no skin")::doClick);
  }

  @Test
  public void colourModeGoesToThePhoneAndIsKept() throws Exception
  {
    attach("ViewPhone");
    SwingUtilities.invokeAndWait(menuItem("16 greys")::doClick);
    // The menu choice reaches the phone as a mode number, and the same number is stored in
    // AppConfig.
    phone.await("Colour mode 3");
    assertEquals(3, AppConfig.getColorMode());
    // Polls captures until every pixel of the canvas is grey, since frames already on the way may
    // still be in colour.
    Phone.until("a grey screen", () -> {
      try {
        return allGrey(screen());
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });
    SwingUtilities.invokeAndWait(menuItem("256 colours")::doClick);
    Phone.until("colour again", () -> {
      try {
        return !allGrey(screen());
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });
    assertEquals(6, AppConfig.getColorMode());
  }

  @Test
  public void skinSmoothingAndAspectChangeTheCanvasAndAreKept() throws Exception
  {
    attach("ViewPhone");
    Dimension display = new Dimension(176, 208);
    SwingUtilities.invokeAndWait(menuItem("Phone 176x208")::doClick);
    assertEquals(new Dimension(236, 440), canvas().getPreferredSize());
    assertEquals("Phone 176x208", AppConfig.getSkin(display));
    SwingUtilities.invokeAndWait(menuItem("no skin")::doClick);
    assertEquals(display, canvas().getPreferredSize());
    assertEquals("no skin", AppConfig.getSkin(display));

    // Each setting is toggled twice, so the value AppConfig keeps ends as it started.
    boolean smoothing = AppConfig.isSmoothing();
    SwingUtilities.invokeAndWait(menuItem("Smoothing")::doClick);
    assertEquals(!smoothing, AppConfig.isSmoothing());
    SwingUtilities.invokeAndWait(menuItem("Smoothing")::doClick);
    SwingUtilities.invokeAndWait(menuItem("Keep aspect ratio")::doClick);
    assertFalse(AppConfig.isKeepAspectRatio());
    SwingUtilities.invokeAndWait(menuItem("Keep aspect ratio")::doClick);
    assertTrue(AppConfig.isKeepAspectRatio());
  }

  @Test
  public void installOnPhoneDeliversTheFileInChunks() throws Exception
  {
    attach("ViewPhone");
    byte[] content = new byte[10000];
    // The fixed seed makes the 10000 bytes the same on every run; the phone logs them as arriving
    // in three chunks.
    new Random(7).nextBytes(content);
    File file = new File(Files.createTempDirectory("install").toFile(), "app.bin");
    Files.write(file.toPath(), content);

    clickLater(menuItem("Install on phone..."));
    // The chooser opened by the menu item is found inside the dialog titled "Open", and a file is
    // selected and approved as a user would.
    JFileChooser chooser = find(dialog("Open"), JFileChooser.class);
    SwingUtilities.invokeAndWait(() -> {
      chooser.setSelectedFile(file);
      chooser.approveSelection();
    });
    phone.await(file.getName() + " received, 10000 bytes");
    assertEquals(1, phone.count(file.getName() + ": chunk 3 of 3"));
    assertArrayEquals(content, Files.readAllBytes(new File(received, file.getName()).toPath()));
    // The folder of the installed file is kept as the next install path.
    assertEquals(file.getParent(), AppConfig.getInstallPath());
  }

  @Test
  public void activationCodeGoesToThePhoneWhichRefusesIt() throws Exception
  {
    attach("ViewPhone");
    activate("24680");
    phone.await("Activation code 24680 refused");

    clickLater(menuItem("Activate..."));
    JDialog cancelled = dialog("Activation code query");
    SwingUtilities.invokeAndWait(button(cancelled, "Cancel")::doClick);
    // The pause gives a cancelled query time to send anything. The count still being 1 shows that
    // Cancel sent nothing to the phone.
    Thread.sleep(500);
    assertEquals(1, phone.count("Activation code"));
  }

  @Test
  public void codeOfTheWrongLengthLeavesThePhoneFreeToAttachAgain() throws Exception
  {
    attach("ViewPhone");
    int detached = phone.count("Viewer detached");
    // After a three-digit code the window goes idle and the phone logs a detach. Attaching again
    // shows that the phone was left free to take a new viewer.
    activate("123");
    Phone.until("idle panel", () -> canvas() == null);
    Phone.until("phone detached", () -> phone.count("Viewer detached") > detached);
    attach("ViewPhone");
  }

  @Test
  public void phoneLeavingReturnsTheWindowToIdle() throws Exception
  {
    // A phone of its own, so closing it leaves the shared phone attached to nothing and still
    // running.
    Phone leaving = new Phone("--name", "ByePhone");
    attach("ByePhone");
    leaving.close();
    Phone.until("idle panel", () -> find(app.getContentPane(), IdlePanel.class) != null);
    assertFalse(menuItem("Disconnect").isEnabled());
    assertTrue(status().startsWith("disconnected"));
  }

  @Test
  public void attachingAnotherPhoneReleasesTheFirstAndShowsTheSecond() throws Exception
  {
    Phone other = new Phone("--name", "OtherPhone");
    try {
      attach("ViewPhone");
      int detached = phone.count("Viewer detached");
      // The second attach comes with no Disconnect, so releasing the first phone is the window's
      // own doing.
      attach("OtherPhone");
      Phone.until("first phone detached", () -> phone.count("Viewer detached") > detached);
      Phone.until("second phone's name", () -> status().contains("OtherPhone PIN "));
      SwingUtilities.invokeAndWait(menuItem("Disconnect")::doClick);
      other.await("Viewer detached");
    } finally {
      other.close();
    }
  }

  @Test
  public void clientConnectsByHostWithTheLoginSetAndOpensAChannelById() throws Exception
  {
    // Writes a users file into the config folder under the test classpath root. It turns
    // authentication on and adds a login with an empty password and one with a password; the
    // client's login comes from the two system properties.
    File users = new File(new File(ViewerTest.class.getResource("/").toURI()),
        "config/users.properties");
    users.getParentFile().mkdirs();
    Files.write(users.toPath(), "RequireAuthentication=true\nviewer=\ncarol=secret\n".getBytes());
    System.setProperty("imageexpo.login", "carol");
    System.setProperty("imageexpo.password", "secret");
    try {
      AtomicReference<String> pin = new AtomicReference<String>();
      AtomicReference<ImageExpoClient> client = new AtomicReference<ImageExpoClient>();
      // The overridden showPin records the display size and PIN instead of showing them. The app
      // is created on the event thread because it is a Swing window.
      SwingUtilities.invokeAndWait(() -> client.set(new ImageExpoClient(new ImageExpoApp() {
        public void showPin(Dimension size, int y, int x, String screenPin)
        {
          pin.set(size.width + "x" + size.height + " " + screenPin);
        }
      })));
      client.get().connect("localhost");
      // A separate listing channel is used only to look up the phone's output id for the client to
      // open.
      Viewer listing = Viewer.listing(1200, "ViewPhone");
      Phone.until("phone in the client's list", () -> client.get().getDevices().deviceCount() > 0);
      int detached = phone.count("Viewer detached");
      client.get().openChannel(listing.device("ViewPhone").getOutputId("ImageExpo"));
      Phone.until("the phone's screen to open", () -> pin.get() != null);
      // Expects the 176x208 display size followed by a five-digit PIN.
      assertTrue(pin.get().matches("176x208 [0-9]{5}"));
      client.get().disconnect();
      listing.channel.close();
      Phone.until("phone detached", () -> phone.count("Viewer detached") > detached);
    } finally {
      // Removing the file and properties lets the other tests connect without authentication.
      users.delete();
      System.clearProperty("imageexpo.login");
      System.clearProperty("imageexpo.password");
    }
  }
}
