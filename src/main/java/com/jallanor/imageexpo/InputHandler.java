package com.jallanor.imageexpo;

import com.jallanor.imageexpo.protocol.ImageExpoClient;
import com.jallanor.rsf.Log;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Mouse and keyboard event handler.
 */
public class InputHandler extends MouseAdapter implements MouseMotionListener, KeyListener {
    private ImageExpoApp view;      // Main view
    private ImageExpoClient sender; // Protocol client

    private Map keyMap;             // Key map for current key set
    private Map pressedKeys;        // Currently pressed keys
    /**
     * -1 means no button is held.
     */
    private int pressedIndex = -1;  // Current pressed item for mouse interaction

    public InputHandler(ImageExpoApp view, ImageExpoClient sender) {
        this.view = view;
        this.sender = sender;
        keyMap = new HashMap();
        pressedKeys = new HashMap();
    }

    /**
     * Loads the named keymap on top of the common key mappings.
     *
     * @param keymapName keymap name to load
     */
    public void loadKeymap(String keymapName) {
        // Clear current map
        keyMap.clear();

        // System common maps
        mapKey(KeyEvent.VK_LEFT, 14);
        mapKey(KeyEvent.VK_RIGHT, 15);
        mapKey(KeyEvent.VK_UP, 16);
        mapKey(KeyEvent.VK_DOWN, 17);
        mapKey(KeyEvent.VK_ESCAPE, 4);
        mapKey(KeyEvent.VK_TAB, 2);
        mapKey(KeyEvent.VK_PAGE_UP, 10);
        mapKey(KeyEvent.VK_PAGE_DOWN, 11);
        mapKey(KeyEvent.VK_BACK_SPACE, 1);
        mapKey(KeyEvent.VK_DELETE, 13);
        // Digits map to their character codes 48-57; keyTyped leaves them out for that reason.
        mapKey(KeyEvent.VK_0, 48);
        mapKey(KeyEvent.VK_1, 49);
        mapKey(KeyEvent.VK_2, 50);
        mapKey(KeyEvent.VK_3, 51);
        mapKey(KeyEvent.VK_4, 52);
        mapKey(KeyEvent.VK_5, 53);
        mapKey(KeyEvent.VK_6, 54);
        mapKey(KeyEvent.VK_7, 55);
        mapKey(KeyEvent.VK_8, 56);
        mapKey(KeyEvent.VK_9, 57);

        // Load the keymap
        Properties keymapPreferences  = new Properties();
        // File entries are put over the common maps, so they can override them. Any failure, such
        // as a name missing from the index or a non-numeric entry, falls to the defaults below.
        // Entries read before the failure stay mapped.
        try {
            // Read index file
            try (InputStream in = getClass().getResource("/data/common/keymaps/index.properties").openStream()) {
                keymapPreferences.load(in);
            }

            // Read keymap properties
            String keymap = "/data/common/keymaps/" +
                            keymapPreferences.getProperty(keymapName);
            // Clear so that the index names are not read as key codes.
            keymapPreferences.clear();

            try (InputStream in = getClass().getResource(keymap).openStream()) {
                keymapPreferences.load(in);
            }

            // Load the keymap data based on the file
            Enumeration keys = keymapPreferences.propertyNames();

            while (keys.hasMoreElements()) {
                String keyString = (String)keys.nextElement();
                String symbolString = keymapPreferences.getProperty(keyString);

                // Both the key and the value are decimal: an AWT key code and a symbol code.
                int key = Integer.parseInt(keyString);
                int symbol = Integer.parseInt(symbolString);

                mapKey(key, symbol);
            }
        } catch (Exception e) {
            // Apply S60 defaults
            Log.severe("Failed to load keymap, using S60 default");
            mapKey(KeyEvent.VK_F1, 164);
            mapKey(KeyEvent.VK_F2, 165);
            mapKey(KeyEvent.VK_F3, 180);
            mapKey(KeyEvent.VK_ENTER, 167);
            mapKey(KeyEvent.VK_HOME, 196);
            mapKey(KeyEvent.VK_END, 197);
            mapKey(KeyEvent.VK_CONTROL, 18);
        }
    }

    /**
     * Maps an AWT key code onto a symbol code
     * to be sent to the server.
     *
     * @param awtKey AWT key code
     * @param symbol symbol code
     */
    private void mapKey(int awtKey, int symbol) {
        keyMap.put(new Integer(awtKey), new Integer(symbol));
    }

    public void mouseExited(MouseEvent e) {
        // Nothing
    }

    // Hit test results: -1 is the display area, -2 is nothing, others are button indexes
    public void mouseDragged(MouseEvent e) {
        Point point = e.getPoint();
        int hit = view.hitTest(point);
        // Dragging only sends points while over the display area, and drags over buttons are
        // dropped.
        if (hit == -1)
            sender.sendSettingPoint(1, point);
    }

    public void mouseMoved(MouseEvent e) {
        // Nothing
    }

    public void mousePressed(MouseEvent e) {
        Point point = e.getPoint();
        int hit = view.hitTest(point);
        if (hit == -1)
            sender.sendSettingPoint(10, point);
        else if (hit != -2) {
            // Button pressed
            pressedIndex = hit;
            // Code 3 is press and 4 is release, the same codes used for keys.
            sender.sendSettingValue(3, hit);
        }
    }

    public void mouseReleased(MouseEvent e) {
        Point point = e.getPoint();
        int hit = view.hitTest(point);
        if (hit == -1 && pressedIndex == -1)
            sender.sendSettingPoint(11, point);
        else if (pressedIndex != -1) {
            // Button released, wherever the pointer is now
            sender.sendSettingValue(4, pressedIndex);
            pressedIndex = -1;
        }
    }

    public void keyPressed(KeyEvent e) {
        int symbolCode = translateKey(e.getKeyCode());
        if (symbolCode > 0) {
            Integer symbol = new Integer(symbolCode);
            Integer pressTime = (Integer)pressedKeys.get(symbol);
            // Truncating to int can wrap, but the int subtraction in keyReleased still gives the
            // right gap for short holds.
            int currentTime = (int)System.currentTimeMillis();
            // Auto-repeat presses are dropped because the key is already recorded, and a third key
            // is ignored while two are held.
            if (pressTime == null && pressedKeys.size() < 2) {
                // Ignore number keys pressed with modifiers
                if (e.getModifiers() != 0 && e.getKeyCode() >= KeyEvent.VK_0 &&
                    e.getKeyCode() <= KeyEvent.VK_9)
                    return;

                // Allow up to two keys to be pressed
                pressedKeys.put(symbol, new Integer(currentTime));
                sender.sendSettingValue(3, symbolCode);
            }
        }
    }

    public void keyReleased(KeyEvent e) {
        int symbolCode = translateKey(e.getKeyCode());
        if (symbolCode > 0) {
            Integer symbol = new Integer(symbolCode);
            Integer pressTime = (Integer)pressedKeys.get(symbol);
            if (pressTime != null) {
                pressedKeys.remove(symbol);
                int currentTime = (int)System.currentTimeMillis();
                // Pressed at 1000 and released at 1050 gives delta 75, so the release is delayed
                // 75 ms. The sleep blocks the calling thread.
                int delta = 125 - (currentTime - pressTime.intValue());

                // Keep the key pressed for at least 125 ms
                if (delta > 0) {
                    try {
                        Thread.sleep(delta);
                    } catch (InterruptedException err) {
                        // Nothing for now
                    }
                }

                sender.sendSettingValue(4, symbolCode);
            }
        }
    }

    public void keyTyped(KeyEvent e) {
        char symbolChar = e.getKeyChar();
        // Printable ASCII apart from digits, plus Latin-1 161-255, is sent as a character with
        // code 0.
        if ((symbolChar >= ' ' && symbolChar < '0') ||
            (symbolChar > '9' && symbolChar <= '~') ||
            (symbolChar >= 161 && symbolChar <= 255))
            sender.sendSettingValue(0, symbolChar);
    }

    /**
     * Translate an AWT key code into a symbol code
     *
     * @param code AWT key code
     * @return symbol code, or 0 if unmapped
     */
    private int translateKey(int code) {
        // 0 stands for unmapped, so callers test for > 0.
        Integer symbol = (Integer)keyMap.get(new Integer(code));
        int result = 0;
        if (symbol != null)
            result = symbol.intValue();
        return result;
    }
}
