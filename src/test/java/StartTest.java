/*
 * Checks the way from start to main menu, the texts behind Help and Info, and Exit. helpText reads
 * the text screen's private lines by reflection up to the first null, and textColumns scans a
 * painted 320 by 240 image for the text colour, so a test can tell where a one-line text lands;
 * the centre of the outermost text columns must fall within 8 pixels of the screen's middle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

// The start, Help and Info texts, Exit
public class StartTest {
    private static String helpText(RaceMenuCanvas help) throws Exception {
        Field field = RaceMenuCanvas.class.getDeclaredField("lines");
        field.setAccessible(true);
        String[] lines = (String[]) field.get(help);
        StringBuffer text = new StringBuffer();
        // Stops at the first null, because the array may hold more slots than lines.
        for (int i = 0; i < lines.length && lines[i] != null; i++) {
            text.append(lines[i]);
        }
        return text.toString();
    }

    // the first and last columns that hold the help text's colour
    private static int[] textColumns(Image screen) {
        // Starts with first at 320 and last at -1, so an image without the colour gives last below
        // first, which the caller's span[1] > span[0] check rejects.
        int[] span = {320, -1};
        int[] row = new int[320];
        for (int y = 0; y < 240; y++) {
            // Reads one row at a time into a 320-pixel buffer; the alpha byte is masked off before
            // comparing.
            screen.getRGB(row, 0, 320, 0, y, 320, 1);
            for (int x = 0; x < 320; x++) {
                if ((row[x] & 0xffffff) == 0xebcdcd) {
                    span[0] = Math.min(span[0], x);
                    span[1] = Math.max(span[1], x);
                }
            }
        }
        return span;
    }

    @Test
    public void startsToTheMainMenu() throws Exception {
        Phone phone = new Phone("memory");
        // MicroEmulator makes the start screen current through its own event queue
        while (phone.current() == null) {
            Phone.settle();
        }
        assertSame(phone.midlet.startScreen, phone.current());
        // Kept as shown, the sound stays on, hence Sound-On in the list.
        phone.toMainMenu(true);
        assertSame(phone.midlet.menuScreen, phone.current());
        assertEquals(1, phone.midlet.screenId);
        assertEquals("Time Achiever|Quick Race|Sound-On|Help|Info|Share", phone.menuItems());
        phone.press(Phone.DOWN);
        assertEquals(1, phone.midlet.menuScreen.selectedIndex);
        // Removing index 2 drops the sound item, and the later ones move up.
        phone.midlet.menuScreen.removeItem(2);
        assertEquals("Time Achiever|Quick Race|Help|Info|Share", phone.menuItems());
    }

    @Test
    public void helpShowsItsTextsAndReturns() throws Exception {
        Phone phone = new Phone("memory");
        phone.toMainMenu(true);
        // Three ups from the first of six items wrap to Help, the fourth.
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals(13, phone.midlet.screenId);
        assertEquals("Controls|Environments|Modes", phone.menuItems());
        phone.press(Phone.FIRE);
        assertSame(phone.midlet.helpScreen, phone.current());
        assertTrue(helpText(phone.midlet.helpScreen).startsWith("LEFT : Left or 4 key"));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(13, phone.midlet.screenId);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue(helpText(phone.midlet.helpScreen).startsWith("Forest: race through the forest"));
        // left alone, the text scrolls to its end and Help returns
        for (int i = 0; i < 60 && phone.midlet.screenId != 13; i++) {
            Phone.settle();
        }
        // One more settle after the id changes gives the menu time to become current.
        Phone.settle();
        assertSame(phone.midlet.menuScreen, phone.current());
        assertEquals(13, phone.midlet.screenId);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, phone.midlet.screenId);
    }

    @Test
    public void infoShowsAboutUsAndDisclaimer() throws Exception {
        Phone phone = new Phone("memory");
        phone.toMainMenu(true);
        // Two ups wrap to Info, screen 14.
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals(14, phone.midlet.screenId);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue(helpText(phone.midlet.helpScreen).startsWith("Sizzling Cars"));
        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue(helpText(phone.midlet.helpScreen).startsWith("Sizzling Cars is a game."));
        // a text of one line is drawn whole, across the middle of the screen
        phone.midlet.helpScreen.wrapText("Drive safely.");
        Image screen = Image.createImage(320, 240);
        phone.midlet.helpScreen.paint(screen.getGraphics());
        int[] span = textColumns(screen);
        assertTrue(span[1] > span[0]);
        assertEquals(160, (span[0] + span[1]) / 2, 8);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone phone = new Phone("memory");
        phone.toMainMenu(true);
        // The right soft key on the main menu is Exit: afterwards the emulator no longer reports
        // this midlet as current.
        phone.press(Phone.RIGHT_SOFT);
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
