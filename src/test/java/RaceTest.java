/*
 * Drives whole races with the keys a player would press: the helpers walk the menus to the Player
 * Name box, type a name on the keypad and hand back the GameEngine, which Driver then runs to the
 * end. The tests check what a finished race writes to GameData in each mode, that a Time Achiever
 * run over the record ends the game, and that a left race resumes with its position and time while
 * a new game starts over on the same engine object.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The race in both modes, leaving and continuing it
public class RaceTest {
    // main menu to the Player Name screen of Time Achiever, car and track as chosen
    static Phone timeAchiever(int carSteps, int trackSteps) throws Exception {
        // Two FIREs from the main menu reach car choice, screen 101; each RIGHT moves one car on
        // and LEFT_SOFT confirms, leading to track choice, 1010.
        Phone phone = new Phone("memory");
        phone.toMainMenu(false);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertEquals(101, phone.midlet.screenId);
        for (int i = 0; i < carSteps; i++) {
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1010, phone.midlet.screenId);
        for (int i = 0; i < trackSteps; i++) {
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.FIRE);
        return phone;
    }

    /**
     * Names are typed on the keypad, one press giving the first letter of each key: "526" becomes
     * "JAM", as the assertions further down read back.
     */
    static GameEngine race(Phone phone, String keys) throws Exception {
        phone.press(Phone.LEFT_SOFT);
        phone.type(keys);
        phone.press(Phone.LEFT_SOFT);
        assertSame(phone.midlet.game, phone.current());
        return phone.midlet.game;
    }

    @Test
    public void timeAchieverUnderTheRecordOpensTheNextTrack() throws Exception {
        Phone phone = timeAchiever(1, 1);
        // One RIGHT lands on track 2 while only one track is open, so FIRE leaves the id at 1010;
        // LEFT goes back to the open track.
        assertEquals("a locked track refuses", 1010, phone.midlet.screenId);
        phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        assertEquals(10100, phone.midlet.screenId);
        GameEngine race = race(phone, "526");
        assertEquals(1, race.screen.carIndex);
        new Driver(race).drive(100000);
        assertEquals(GameEngine.FINISHED, race.state);
        assertFalse(race.screen.gameOver);
        GameData data = phone.midlet.gameData;
        assertEquals("JAM", data.playerNames[0]);
        // The stored record turns into centiseconds: 1 min 25.40 s would give (60 + 25) * 100 + 40
        // = 8540, which must equal the finish time exactly.
        assertEquals(race.finishCentis, (data.records[0][0][0] * 60 + data.records[0][0][1]) * 100 + data.records[0][0][2]);
        // 9008 centiseconds is 1:30.08, the time this run has to beat.
        assertTrue(race.finishCentis < 9008);
        assertEquals(2, data.openTracks);
        phone.press(Phone.FIRE);
        assertEquals(10, phone.midlet.screenId);
        // After a finished race the menu holds one item, where a left race gives two.
        assertEquals(0, phone.midlet.menuScreen.itemCount - 1);
    }

    @Test
    public void timeAchieverOverTheRecordIsGameOver() throws Exception {
        Phone phone = timeAchiever(0, 0);
        GameData data = phone.midlet.gameData;
        // A 0:10 record on the first track cannot be reached, so the run ends in game over and
        // nothing it did is stored.
        data.records[0][0][0] = 0;
        data.records[0][0][1] = 10;
        GameEngine race = race(phone, "2");
        new Driver(race).drive(100000);
        assertTrue(race.screen.gameOver);
        assertEquals("Alex", data.playerNames[0]);
        assertEquals(10, data.records[0][0][1]);
        assertEquals(1, data.openTracks);
    }

    @Test
    public void quickRaceRunsItsLapsAgainstTheRivals() throws Exception {
        Phone phone = new Phone("memory");
        phone.toMainMenu(false);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertEquals(111, phone.midlet.screenId);
        // From 111 one RIGHT changes the choice there and three LEFT_SOFTs confirm three screens,
        // each adding a 0 to the id; the race then has 2 laps.
        phone.press(Phone.RIGHT);
        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(111000, phone.midlet.screenId);
        GameEngine race = race(phone, "526");
        assertEquals(2, race.laps);
        Driver driver = new Driver(race);
        driver.drive(600);
        assertEquals(1, race.lap);
        driver.drive(100000);
        assertEquals(GameEngine.FINISHED, race.state);
        assertTrue(race.place >= 1 && race.place <= 4);
        GameData data = phone.midlet.gameData;
        assertEquals("JAM", data.playerNames[10]);
        // 6000 centiseconds make a minute, so a finish of 7512 stores 1 in the minutes slot.
        assertEquals(race.finishCentis / 6000, data.records[10][0][0]);
    }

    @Test
    public void aLeftRaceContinuesAndNewGameStartsAfresh() throws Exception {
        Phone phone = timeAchiever(0, 0);
        GameEngine race = race(phone, "2");
        Driver driver = new Driver(race);
        driver.drive(200);
        int x = race.carX;
        int ticks = race.ticks;
        // Leaving keeps the race: the menu offers two items, and FIRE on the first returns the
        // same engine with position and clock unchanged.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(10, phone.midlet.screenId);
        assertEquals(2, phone.midlet.menuScreen.itemCount);
        phone.press(Phone.FIRE);
        assertSame(race, phone.current());
        assertEquals(GameEngine.RACING, race.state);
        assertEquals(x, race.carX);
        assertEquals(ticks, race.ticks);

        // The second item leads through 1111 back to car choice; the new race runs on the same
        // GameEngine object, so its smaller tick count and the cleared saved-game flag show a
        // restart.
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(1111, phone.midlet.screenId);
        phone.press(Phone.FIRE);
        assertEquals(101, phone.midlet.screenId);
        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.FIRE);
        race(phone, "2");
        assertTrue(race.ticks < ticks);
        assertFalse(race.screen.hasSavedGame);
    }

    // the Player Name box types letters; one made for digits types the digits
    @Test
    public void aBoxForDigitsTypesDigits() throws Exception {
        // A Phone is started only so the emulator is running before the canvas is made outside any
        // screen.
        new Phone("memory");
        TextBoxCanvas box = new TextBoxCanvas(32, 122, 90, 20, 8, 2);
        // handleKey is fed the characters directly, with no emulator key event in between.
        box.handleKey('5');
        box.handleKey('2');
        assertEquals("52", box.getText());
    }
}
