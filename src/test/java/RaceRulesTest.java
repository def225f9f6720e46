/*
 * Builds races straight on a GameEngine, skipping the menus: fields are set as the screens would
 * set them, then single steps or finish() are run and speed, place, records and open tracks are
 * checked. One test draws from BoundedRandom on its own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

// The rules the race rests on: leaving the road and hitting things slow the car, a record is beaten or not, tracks open
public class RaceRulesTest {
    // a race set up as DragRacing sets it up, run by the test
    private static GameEngine race(boolean quick, int track, int laps) throws Exception {
        Phone phone = new Phone("memory");
        GameEngine race = phone.midlet.game;
        // The screen fields are set after prepare and before showNotify, the order in which the
        // race is started here.
        race.prepare();
        race.screen.quickRace = quick;
        race.screen.carIndex = 0;
        race.screen.trackIndex = track;
        race.screen.lapCount = laps;
        race.showNotify();
        new Driver(race);
        return race;
    }

    @Test
    public void leavingTheRoadOrHittingATreeSlowsTheCar() throws Exception {
        GameEngine race = race(false, 1, 1);
        new Driver(race).drive(60);
        int top = race.speed;
        race.step();
        assertEquals(top, race.speed);
        // Car coordinates are kept 16 times finer than the obstacle arrays, hence the shifts by 4:
        // moving 100 units off is 1600 here, enough to leave the road, and one step then costs
        // exactly 10 of speed.
        race.carY -= 100 << 4;
        race.step();
        assertEquals(top - 10, race.speed);

        Field trees = GameEngine.class.getDeclaredField("obstacleX");
        trees.setAccessible(true);
        Field treesY = GameEngine.class.getDeclaredField("obstacleY");
        treesY.setAccessible(true);
        race.carX = ((int[]) trees.get(race))[0] << 4;
        race.carY = ((int[]) treesY.get(race))[0] << 4;
        race.step();
        assertTrue(race.speed < top / 3);
    }

    @Test
    public void aSlowerQuickRaceKeepsTheRecordAndCountsTheRivalsAhead() throws Exception {
        GameEngine race = race(true, 2, 3);
        GameData data = race.saveData;
        // 1 << 30 puts rivals 0 and 2 far ahead, so the car finishes third, behind just those two,
        // and 20000 ticks is too slow to set a record.
        race.rivalDistance[0] = 1 << 30;
        race.rivalDistance[2] = 1 << 30;
        race.ticks = 20000;
        race.finish();
        assertEquals(3, race.place);
        assertFalse(race.newRecord);
        assertFalse(race.screen.gameOver);
        assertEquals("Gray", data.playerNames[16]);
        assertEquals(1, data.openTracks);
    }

    @Test
    public void aRecordOnAnEarlierTrackKeepsTheLaterTracksOpen() throws Exception {
        GameEngine race = race(false, 2, 1);
        race.saveData.openTracks = 4;
        // 100 ticks reads back as 5 in the seconds slot of records[1], the slot for track index 2,
        // and the open count of 4 is not lowered to this track's.
        race.ticks = 100;
        race.finish();
        assertTrue(race.newRecord);
        assertEquals(4, race.saveData.openTracks);
        assertEquals(5, race.saveData.records[1][0][1]);
    }

    // the rivals' places and paces come from BoundedRandom, which draws any range, not only 0..255
    @Test(timeout = 10000)
    public void randomDrawsAnyRange() {
        // The timeout turns a draw that never returns into a failure rather than a hung run.
        int drawn = new BoundedRandom().nextInRange(300, 301);
        assertTrue(drawn == 300 || drawn == 301);
    }
}
