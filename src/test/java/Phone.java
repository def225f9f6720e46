import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts DragRacing in MicroEmulator without a display, as the README's start command does in a window,
// and works its keypad through the emulator's display
final class Phone {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    final DragRacing midlet;
    private final DisplayAccess display;

    // rms: "memory" for a new phone, "file" for one that keeps its record stores across starts
    Phone(String rms) {
        Headless.main(new String[] {"--appclassloader", "system", "--rms", rms, "--resizableDevice", "320", "240",
                "--propertiesjad", "DragRacing.jad", "DragRacing"});
        midlet = (DragRacing) MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    Displayable current() {
        return display.getCurrent();
    }

    // the items of the menu shown, between bars
    String menuItems() throws Exception {
        Field field = MenuCanvas.class.getDeclaredField("items");
        field.setAccessible(true);
        String[] items = (String[]) field.get(midlet.menuScreen);
        StringBuffer shown = new StringBuffer(items[0]);
        for (int i = 1; i < midlet.menuScreen.itemCount; i++) {
            shown.append('|').append(items[i]);
        }
        return shown.toString();
    }

    // a key pressed and let go, then time for the menus to slide in
    void press(int key) {
        display.keyPressed(key);
        display.keyReleased(key);
        settle();
    }

    void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            display.keyPressed(keys.charAt(i));
            display.keyReleased(keys.charAt(i));
        }
        settle();
    }

    static void settle() {
        try {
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

    // the command of that label on the current screen, chosen as its soft key does
    void command(String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector all = (Vector) commands.invoke(current());
        for (int i = 0; i < all.size(); i++) {
            Command command = (Command) all.elementAt(i);
            if (command.getLabel().equals(label)) {
                display.commandAction(command, current());
                settle();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + current());
    }

    // from the start to the main menu: the splash, the sound choice (kept as it shows, or switched), the key to continue
    void toMainMenu(boolean keepSoundChoice) {
        while (!isSoundChoice()) {
            settle();
        }
        if (!keepSoundChoice) {
            press(DOWN);
        }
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
