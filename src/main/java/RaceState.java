// The race as the menus set it up and ask after it: mode, car, track, driver, laps, and a left race that waits
final class RaceState {
    boolean quickRace;
    int carIndex;
    int trackIndex = 1;
    String playerName = "";
    boolean hasSavedGame;
    boolean gameOver;
    int lapCount = 1;
    // a race was left and waits to be continued, in the mode that quickRace tells
    boolean kept;

    // selects the mode whose menu shows: hasSavedGame tells whether a left race of that mode waits
    void selectMode(boolean quick) {
        // Only a kept race of the asked mode counts as waiting.
        hasSavedGame = kept && quickRace == quick;
    }

    // drops that mode's left race before a new one
    void resetGame(boolean quick) {
        // A kept race of the other mode stays kept.
        if (quickRace == quick) {
            kept = false;
        }
        hasSavedGame = false;
    }
}
