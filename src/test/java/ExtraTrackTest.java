/*
 * Checks through key presses on a Phone that the fifth car and fifth track come from the game's
 * data files: the car choice wraps at five, the fifth track is refused until openTracks allows it
 * and can then be raced to the finish by Driver, and with no extra track the track menu keeps four
 * tracks and keeps animating.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

// The fifth car and the fifth track, from the game's data files
public class ExtraTrackTest {
    /**
     * Reads a private MenuCanvas field of the phone's menu screen by reflection.
     */
    private static Object menuField(Phone phone, String name) throws Exception {
        Field field = MenuCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(phone.midlet.menuScreen);
    }

    @Test
    public void selectCarCyclesThroughFiveCars() throws Exception {
        Phone phone = new Phone("memory");
        phone.toMainMenu(false);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        // LEFT reaches car index 4 and RIGHT then gives 0, so the choice wraps at five cars; paint
        // checks the fifth car's image draws.
        phone.press(Phone.LEFT);
        assertEquals(4, phone.midlet.menuScreen.carIndex);
        assertNotNull(((Object[]) menuField(phone, "carImages"))[4]);
        phone.paint();
        phone.press(Phone.RIGHT);
        assertEquals(0, phone.midlet.menuScreen.carIndex);
    }

    @Test
    public void fifthTrackShowsLockedUntilOpenedThenRaces() throws Exception {
        Phone phone = RaceTest.timeAchiever(4, 4);
        assertEquals(5, phone.midlet.menuScreen.selectedTrack);
        assertEquals(4, phone.midlet.menuScreen.carIndex);
        // The screen stays at 1010 while the fifth track is locked.
        assertEquals("a locked track refuses", 1010, phone.midlet.screenId);
        assertTrue(((String[]) menuField(phone, "descriptions"))[4].startsWith("Race through the city"));
        assertNotNull(((Object[]) menuField(phone, "trackImages"))[4]);

        // Opening all five tracks lets FIRE go on.
        phone.midlet.gameData.openTracks = 5;
        phone.press(Phone.FIRE);
        assertEquals(10100, phone.midlet.screenId);
        GameEngine race = RaceTest.race(phone, "2");
        // Twelve waypoints, waypoint 7 at x 2400, show extraCourse cut the track out of the data
        // files.
        assertEquals(12, race.pointX.length);
        assertEquals(2400, race.pointX[7]);
        // 100000 ticks caps the drive; the race must finish within it.
        new Driver(race).drive(100000);
        assertEquals(GameEngine.FINISHED, race.state);
        phone.paint();
    }

    @Test
    public void withoutAnExtraTrackSelectTrackKeepsFourTracksAndGoesOn() throws Exception {
        Phone phone = new Phone("memory");
        // "0#" describes no extra tracks.
        phone.midlet.gameData.levelData = "0#";
        phone.toMainMenu(false);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1010, phone.midlet.screenId);
        int frame = ((Integer) menuField(phone, "frameCounter")).intValue();
        phone.press(Phone.LEFT);
        assertEquals(4, phone.midlet.menuScreen.selectedTrack);
        // A rising frameCounter shows the menu still animates after LEFT.
        assertTrue(((Integer) menuField(phone, "frameCounter")).intValue() > frame);
    }
}
