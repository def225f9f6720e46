// Drives a race the way a player would, through the race's own keys: steers for the next waypoint,
// brakes in sharp turns. The race's thread is stopped the way the game stops its threads, and
// the race is stepped here tick by tick, so that a minute of race time takes a moment.
final class Driver {
    private final GameEngine race;
    private int held;

    Driver(GameEngine race) throws InterruptedException {
        this.race = race;
        Thread thread = race.thread;
        // The race's loop ends once thread no longer matches. notify wakes its wait so it sees
        // this, and join waits for it to end before ticks are stepped here.
        race.thread = null;
        synchronized (race) {
            race.notify();
        }
        if (thread != null) {
            thread.join();
        }
    }

    /**
     * Only one key is held at a time, and the previous key is released first.
     */
    private void hold(int key) {
        if (held != key) {
            if (held != 0) {
                race.keyReleased(held);
            }
            if (key != 0) {
                race.keyPressed(key);
            }
            held = key;
        }
    }

    // drives for so many ticks, or to the end of the race
    void drive(int ticks) {
        for (int i = 0; i < ticks && race.state == GameEngine.RACING; i++) {
            int dx = race.pointX[race.nextPoint] - (race.carX >> 4);
            int dy = race.pointY[race.nextPoint] - (race.carY >> 4);
            // atan2(dx, -dy) measures from up, clockwise, as the game does, and *128/PI maps it to
            // 256 a turn.
            int want = (int) Math.round(Math.atan2(dx, -dy) * 128 / Math.PI) & 255;
            // This wraps turn into -128 to 127.
            int turn = ((want - race.angle + 128) & 255) - 128;
            // Beyond 48, about 67 degrees, the driver brakes above speed 60 and otherwise steers.
            // Within 3 it goes straight.
            if (turn > 48 || turn < -48) {
                hold(race.speed > 60 ? GameEngine.KEY_NUM8 : turn < 0 ? GameEngine.KEY_NUM4 : GameEngine.KEY_NUM6);
            } else if (turn < -3) {
                hold(GameEngine.KEY_NUM4);
            } else if (turn > 3) {
                hold(GameEngine.KEY_NUM6);
            } else {
                hold(0);
            }
            race.step();
        }
        hold(0);
    }
}
