import java.awt.event.KeyEvent;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.swing.JPanel;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

// Starts DragRacing in MicroEmulator without a display, as the README's start command does in a window,
// and works its keyboard as the emulator's window does
final class Phone {
    /**
     * Negative, so none of these can be mistaken for a character code such as '5' handed to press.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    final DragRacing midlet;
    private final DisplayAccess display;
    private final J2SEInputMethod keyboard;

    // rms: "memory" for a new phone, "file" for one that keeps its record stores across starts
    Phone(String rms) {
        // The MIDlet is fetched straight after this call, so it must be running once Headless.main
        // returns. The 320 by 240 device matches the image that paint draws on.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", rms, "--resizableDevice", "320", "240",
                "--propertiesjad", "DragRacing.jad", "DragRacing"});
        midlet = (DragRacing) MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        keyboard = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    Displayable current() {
        return display.getCurrent();
    }

    // the items of the menu shown, between bars
    String menuItems() throws Exception {
        Field field = MenuCanvas.class.getDeclaredField("items");
        field.setAccessible(true);
        // Only the first itemCount entries are shown; the array can hold more.
        String[] items = (String[]) field.get(midlet.menuScreen);
        StringBuffer shown = new StringBuffer(items[0]);
        for (int i = 1; i < midlet.menuScreen.itemCount; i++) {
            shown.append('|').append(items[i]);
        }
        return shown.toString();
    }

    // a key of the emulator's keyboard pressed and let go, as in its window: arrows, Enter = FIRE,
    // F1 and F2 = the soft keys, digits = the keypad; then time for the menus to slide in
    void press(int key) {
        int code;
        switch (key) {
            case UP: code = KeyEvent.VK_UP; break;
            case DOWN: code = KeyEvent.VK_DOWN; break;
            case LEFT: code = KeyEvent.VK_LEFT; break;
            case RIGHT: code = KeyEvent.VK_RIGHT; break;
            case FIRE: code = KeyEvent.VK_ENTER; break;
            case LEFT_SOFT: code = KeyEvent.VK_F1; break;
            case RIGHT_SOFT: code = KeyEvent.VK_F2; break;
            // Any other key passes as its own code. VK_0 to VK_9 equal '0' to '9', so '5' is the
            // keypad's 5.
            default: code = key;
        }
        // Only digits carry a character; every other key gives 0.
        char c = key >= '0' && key <= '9' ? (char) key : 0;
        // The panel serves only as the event's source.
        J2SEButton button = keyboard.getButton(new KeyEvent(new JPanel(), KeyEvent.KEY_PRESSED, 0, 0, code, c));
        keyboard.buttonPressed(button, c);
        keyboard.buttonReleased(button, c);
        settle();
    }

    void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            press(digits.charAt(i));
        }
    }

    static void settle() {
        try {
            // Every press waits half a second, so ten presses take five seconds.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // the current screen drawn once, as the phone's display would
    void paint() {
        Graphics g = Image.createImage(320, 240).getGraphics();
        display.paint(g);
    }

    // from the start to the main menu: the splash, the sound choice (kept as it shows, or switched), the key to continue
    void toMainMenu(boolean keepSoundChoice) {
        // Waits with no limit until the start screen's menu is open.
        while (!isSoundChoice()) {
            settle();
        }
        if (!keepSoundChoice) {
            press(DOWN);
        }
        // The first FIRE takes the sound choice, and the second continues.
        press(FIRE);
        press(FIRE);
    }

    private boolean isSoundChoice() {
        try {
            Field open = MenuScreen.class.getDeclaredField("menuOpen");
            open.setAccessible(true);
            return open.getBoolean(midlet.startScreen);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
