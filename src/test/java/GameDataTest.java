/*
 * Starts the game in MicroEmulator through Phone and checks three things: that the main menu's
 * sound item decides whether playSound starts a new player, that the screens under Info step
 * through their ids, and that a "file" record store hands names, records, open tracks and the
 * sound flag on to the next Phone. Each persistence test leaves by the right soft key on the main
 * menu, which ends the MIDlet, and only then starts a second "file" Phone to read the store back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

// The sound choice, the High Scores screens, and what the record store keeps across starts
public class GameDataTest {
    @Before
    public void newPhone() {
        // Wiping this folder before every test removes whatever an earlier "file" Phone may have
        // stored there, so the defaults asserted below are those of a first start.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    /**
     * Children are deleted before the folder itself, since File.delete fails on a non-empty
     * folder; listFiles gives null for a plain file or a missing path, which ends the loop at once
     * and leaves just the single delete.
     */
    private static void delete(File file) {
        File[] inside = file.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++) {
            delete(inside[i]);
        }
        file.delete();
    }

    /**
     * Sound counts as on when playSound(2) puts a different Player object into players[1]; the
     * check is by reference, so a player reused in place would read as silent.
     */
    private static boolean plays(DragRacing midlet) {
        Player before = midlet.players[1];
        midlet.playSound(2);
        return midlet.players[1] != before;
    }

    @Test
    public void soundChoiceDecidesPlayingAndSurvivesARestart() throws Exception {
        Phone phone = new Phone("file");
        phone.toMainMenu(true);
        assertEquals(true, plays(phone.midlet));
        assertEquals("Time Achiever|Quick Race|Sound-On|Help|Info|Share", phone.menuItems());
        // Two downs move from Time Achiever to the sound item; FIRE switches it and its label
        // follows.
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(false, plays(phone.midlet));
        assertEquals("Time Achiever|Quick Race|Sound-Off|Help|Info|Share", phone.menuItems());
        // The right soft key on the main menu exits, so the next Phone is a fresh start over the
        // same file store.
        phone.press(Phone.RIGHT_SOFT);

        phone = new Phone("file");
        // Off before the menu is even reached: the stored choice is in force from the start.
        assertEquals(false, plays(phone.midlet));
        phone.toMainMenu(true);
        assertEquals(false, plays(phone.midlet));
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(true, plays(phone.midlet));
    }

    @Test
    public void highScoresShowTimeAchieverAndEachLapCount() throws Exception {
        Phone phone = new Phone("memory");
        phone.toMainMenu(false);
        // From the first item, two ups wrap past Share to Info, screen 14; its first item leads to
        // 141 and the next FIRE to 1410, each level adding one digit to the id.
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertEquals(141, phone.midlet.screenId);
        phone.press(Phone.FIRE);
        assertSame(phone.midlet.helpScreen, phone.current());
        assertEquals(1410, phone.midlet.screenId);
        phone.paint();
        phone.press(Phone.LEFT_SOFT);
        assertEquals(141, phone.midlet.screenId);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(1411, phone.midlet.screenId);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(14111, phone.midlet.screenId);
        // Three rights from 14111 pass 14112 and 14113 and wrap to 14110, and one left wraps back
        // to 14113, so these pages cycle through four ids.
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        assertEquals(14110, phone.midlet.screenId);
        phone.press(Phone.LEFT);
        assertEquals(14113, phone.midlet.screenId);
        phone.paint();
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1411, phone.midlet.screenId);
    }

    @Test
    public void firstStartDefaultsAndWhatChangedAreReadBackLater() throws Exception {
        Phone phone = new Phone("file");
        GameData data = phone.midlet.gameData;
        assertEquals("Alex", data.playerNames[0]);
        // Seconds sit in the middle slot, as the (minutes * 60 + seconds) * 100 + centiseconds
        // conversion in RaceTest shows.
        assertEquals(30, data.records[0][0][1]);
        assertEquals("Eden", data.playerNames[24]);
        assertEquals(1, data.openTracks);
        phone.toMainMenu(false);
        // Changes go straight into the midlet's GameData object; only the exit below can write
        // them out before the second Phone reads them.
        data.playerNames[7] = "JAM";
        data.records[7][0][2] = 5;
        data.openTracks = 3;
        phone.press(Phone.RIGHT_SOFT);

        data = new Phone("file").midlet.gameData;
        assertEquals("Alex", data.playerNames[0]);
        assertEquals(30, data.records[0][0][1]);
        assertEquals("JAM", data.playerNames[7]);
        assertEquals(5, data.records[7][0][2]);
        assertEquals(3, data.openTracks);
        assertEquals(true, data.soundEnabled);
    }
}
