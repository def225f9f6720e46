/*
 * Runs a J2ME racing game: it loads settings and high scores from a record store, builds the
 * screens, and sends every soft-key command through one menu state machine keyed by screenId.
 * Screen ids encode the menu path in decimal digits: picking option k on screen n moves to n*10+k,
 * and Back or Ok returns to n/10, so 1 is the main menu, 13 its Help entry and 131 the Controls
 * page under it. showScreen applies an id, calling populateScreen to refill the shared MenuCanvas
 * for list-like ids and switching to the game canvas, the text canvas, the phone-number form or
 * the start screen for the others. Two chains of setup screens end at ids that load the chosen
 * car, track and name into the GameEngine and start its thread once. gameData is shared with the
 * engine and saved on exit, while the MIDI players are created up front and swapped by playSound.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class DragRacing extends MIDlet implements CommandListener {
    public Display display;
    public GameEngine game;
    MenuScreen startScreen;
    GameData gameData;
    private SmsMessenger smsSender;
    int smsPort = 50000;
    /**
     * Replaced by the phone field's text just before the SMS is queued from screen 16.
     */
    String phoneNumber = "+5550000";
    Form smsForm = new Form("SMS Module");
    private TextField phoneField;
    private Form phoneForm;
    private Command cancelCommand;
    private Command goCommand;
    /**
     * Current menu state. populateScreen can overwrite it with 1111 or 11111 while a saved game
     * exists, and the race-start cases store 100 or 110, so dividing by ten leads back to the mode
     * menu.
     */
    public int screenId;
    /**
     * Whether a Continue item is shown on the current mode menu; commandAction uses it to shift
     * list indices, because Continue sits at index 0 only when this is true.
     */
    private boolean hasSavedGame;

    /**
     * One list canvas reused by every menu id; populateScreen empties and refills it on each
     * visit.
     */
    MenuCanvas menuScreen;
    private TextReader textReader;

    private Command okCommand;
    private Command backCommand;
    private Command exitCommand;
    private Command selectCommand;
    private Command nextCommand;

    /**
     * Text canvas reused for help pages and high-score tables; okCommand is added again on each
     * visit because commandAction removes it when pressed.
     */
    RaceMenuCanvas helpScreen;

    /**
     * playSound takes a 1-based index into this array, so 1 plays welcome.mid and 5 plays
     * game_over.mid.
     */
    private String[] soundFiles = {"welcome.mid", "background.mid", "congratulations.mid", "stage_clear.mid", "game_over.mid"};
    /**
     * One player per entry of soundFiles, at the same index.
     */
    Player players[];
    private boolean loaded;

    /**
     * Construction order matters: gameData is loaded before GameEngine receives it, and the start
     * screen is shown before the menu canvases exist.
     */
    public DragRacing() {
        new Command("Send", Command.OK, 0);
        cancelCommand = new Command("Cancel", Command.OK, 2);
        goCommand = new Command("Go", Command.OK, 1);
        hasSavedGame = false;
        okCommand = new Command("Ok", Command.OK, 2);
        backCommand = new Command("Back", Command.CANCEL, 1);
        exitCommand = new Command("Exit", Command.CANCEL, 2);
        selectCommand = new Command("Select", Command.OK, 1);
        nextCommand = new Command("Next", Command.OK, 1);
        new Command("Proceed", Command.OK, 1);
        new Command("No", Command.CANCEL, 2);
        new Command("Yes", Command.OK, 1);
        // Sized from soundFiles so the two arrays stay index-aligned.
        players = new Player[soundFiles.length];
        loaded = false;

        // Fetched before any showScreen call, since every case calls display.setCurrent.
        display = Display.getDisplay(this);

        gameData = new GameData();
        // Fills gameData from the record store, or writes defaults, before any screen reads the
        // sound flag or scores.
        loadData(gameData);
        startScreen = new MenuScreen(this);
        loadSounds();
        // Id 0 touches only display and startScreen, so it is safe this early; any list id here
        // would reach menuScreen while it is still null.
        showScreen(0);
        game = new GameEngine(this, gameData);
        menuScreen = new MenuCanvas("Menu", this);
        menuScreen.setCommandListener(this);
        helpScreen = new RaceMenuCanvas(this, " ");
        helpScreen.setCommandListener(this);
    }

    /**
     * Jumps straight to the root menu, id 1.
     */
    public void showMainMenu() {
        showScreen(1);
    }

    /**
     * Re-reads the saved-game flag from gameData and returns to the parent of the current id, e.g.
     * from a race stored as 100 back to the Time Achiever menu at 10.
     */
    public void refreshScreen() {
        if (gameData.hasSavedGame) {
            hasSavedGame = true;
        } else if (gameData.hasSavedGame == false) {
            hasSavedGame = false;
        }
        showScreen(screenId / 10);
    }

    /**
     * Makes the screen for displayTo current. An id with no case falls to default and changes
     * nothing, not even screenId, so a menu step whose appended digit has no case is silently
     * ignored.
     */
    public void showScreen(int displayTo) {
        System.out.println(" in show wind ScreenID " + displayTo);
        switch (displayTo) {
            case 0:
                display.setCurrent(startScreen);
                screenId = 0;
                break;

            // Ids that are drawn by the shared menuScreen after populateScreen refills it.
            case 1:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 101:
            case 111:
            case 121:
            case 122:
            case 141:
            case 1010:
            case 1110:
            case 1411:
            case 10100:
            case 11100:
            case 101000:
            case 111000:
            case 1110000:
                // Set before populateScreen because that method may replace it with 1111 or 11111.
                screenId = displayTo;
                populateScreen(displayTo);

                if (displayTo == 1) {
                    display.setCurrent(menuScreen);
                    menuScreen.selectedIndex = 0;
                } else if (displayTo != 13 && displayTo / 100 == 0) {
                    display.setCurrent(menuScreen);
                    menuScreen.selectedIndex = 0;
                } else {
                    display.setCurrent(menuScreen);
                }
                // Id 12 only toggles sound and redraws the main menu, so storing 1 makes the next
                // Select or Back act on the main menu.
                if (screenId == 12) {
                    screenId = 1;
                }
                break;

            // The form is rebuilt on every visit, so an earlier number is discarded; the field
            // accepts up to 13 characters in phone-number mode.
            case 15:
                noOp();
                phoneField = new TextField("Enter " + "Mobile Number : ", "", 13, TextField.PHONENUMBER);
                phoneForm = new Form("Mobile Number");
                phoneForm.addCommand(okCommand);
                phoneForm.addCommand(cancelCommand);
                phoneForm.setCommandListener(this);
                phoneForm.append(phoneField);
                display.setCurrent(phoneForm);
                screenId = 15;
                break;

            case 16:
                noOp();
                screenId = 16;
                // a full-screen canvas gets the soft keys itself: Back and Go need the device's own soft keys
                startScreen.setFullScreenMode(false);
                // On this screen Back queues the SMS in commandAction, and Go opens the SHARE_URL
                // property without leaving the screen.
                startScreen.addCommand(backCommand);
                startScreen.addCommand(goCommand);
                startScreen.setCommandListener(this);
                display.setCurrent(startScreen);
                break;

            // Resumes the saved Time Achiever game on the engine canvas; unlike 1010000, this case
            // does not create the engine thread.
            case 100:
                noOp();
                game.refreshScreen();
                display.setCurrent(game);
                screenId = 100;
                break;

            case 110:
                noOp();
                game.refreshScreen();
                display.setCurrent(game);
                screenId = 110;
                break;

            // Each help page loads the named section from /Game.txt, wraps it onto helpScreen and
            // drops the reader straight after use.
            case 131:
                helpScreen.setTitle("Controls");
                textReader = new TextReader("/Game.txt");
                helpScreen.wrapText(textReader.readSection("Controls"));
                textReader = null;
                helpScreen.addCommand(okCommand);
                display.setCurrent(helpScreen);
                screenId = 131;
                break;

            case 132:
                helpScreen.setTitle("Environments");
                textReader = new TextReader("/Game.txt");
                helpScreen.wrapText(textReader.readSection("Environments"));
                textReader = null;
                helpScreen.addCommand(okCommand);
                display.setCurrent(helpScreen);
                screenId = 132;
                break;

            case 133:
                helpScreen.setTitle("Modes");
                textReader = new TextReader("/Game.txt");
                helpScreen.wrapText(textReader.readSection("Modes"));
                textReader = null;
                helpScreen.addCommand(okCommand);
                display.setCurrent(helpScreen);
                screenId = 133;
                break;

            case 142:
                helpScreen.setTitle("About Us");
                textReader = new TextReader("/Game.txt");
                helpScreen.wrapText(textReader.readSection("About Us"));
                textReader = null;
                helpScreen.addCommand(okCommand);
                display.setCurrent(helpScreen);
                screenId = 142;
                break;

            case 143:
                helpScreen.setTitle("Disclaimer");
                textReader = new TextReader("/Game.txt");
                helpScreen.wrapText(textReader.readSection("Disclaimer"));
                textReader = null;
                helpScreen.addCommand(okCommand);
                display.setCurrent(helpScreen);
                screenId = 143;
                break;

            // Time Achiever high scores; selectMode(false) is the call made on every Time Achiever
            // path, e.g. case 10. helpScreen gets no new text here.
            case 1410:
                game.screen.selectMode(false);
                helpScreen.setTitle("High Scores");
                helpScreen.addCommand(okCommand);
                display.setCurrent(helpScreen);
                screenId = 1410;
                break;

            // Quick Race high scores for Lap 1 to Lap 4 (ids 14110 to 14113). selectMode(true)
            // matches case 11, and the chosen lap exists only as the last digit of screenId.
            case 14110:
            case 14111:
            case 14112:
            case 14113:
                game.screen.selectMode(true);
                helpScreen.setTitle("High Scores");
                helpScreen.addCommand(okCommand);
                screenId = displayTo;
                display.setCurrent(helpScreen);
                break;

            // Starts a new Time Achiever race by copying the car, track and player name chosen on
            // menuScreen into the engine's screen and clearing its saved-game and game-over flags.
            case 1010000:
                noOp();
                game.prepare();
                game.screen.quickRace = false;
                game.screen.carIndex = game.midlet.menuScreen.carIndex;
                game.screen.trackIndex = game.midlet.menuScreen.selectedTrack;
                game.screen.playerName = game.midlet.menuScreen.textBox.getText();
                game.screen.hasSavedGame = false;
                game.screen.gameOver = false;
                // The engine thread is created only on the first race; later races reuse the
                // running thread.
                if (game.thread == null) {
                    game.thread = new Thread(game);
                    game.thread.start();
                }
                display.setCurrent(game);
                // Stored as 100, not 1010000, so Back or refreshScreen divides down to the Time
                // Achiever menu at 10.
                screenId = 100;
                break;

            // Quick Race start: the same setup as 1010000 plus the chosen lap count, with screenId
            // 110 so the parent is 11.
            case 11100000:
                noOp();
                game.prepare();
                game.screen.quickRace = true;
                game.screen.carIndex = game.midlet.menuScreen.carIndex;
                game.screen.trackIndex = game.midlet.menuScreen.selectedTrack;
                game.screen.playerName = game.midlet.menuScreen.textBox.getText();
                game.screen.hasSavedGame = false;
                game.screen.gameOver = false;
                // Only Quick Race copies selectedLap; Time Achiever races leave lapCount as it
                // was.
                game.screen.lapCount = game.midlet.menuScreen.selectedLap;
                if (game.thread == null) {
                    game.thread = new Thread(game);
                    game.thread.start();
                }
                display.setCurrent(game);
                screenId = 110;
                break;

            default:
                break;
        }
    }

    /**
     * Refills menuScreen for one id. Each case first removes every item from the front, then adds
     * the new title, items and commands. The case for 12 recurses into case 1.
     */
    private void populateScreen(int displayTO) {
        switch (displayTO) {
            case 1:
                // The item count is captured in i before the loop starts, so removals inside the
                // loop don't shorten it.
                for (int i = menuScreen.itemCount, j = 0; j < i; j++) {
                    menuScreen.removeItem(0);
                }
                menuScreen.setTitle("MENU");
                try {
                    menuScreen.addItem("Time Achiever");
                    menuScreen.addItem("Quick Race");
                    // A failure adding the sound item is caught here, so Help, Info and Share are
                    // still added after it.
                    try {
                        // "Sound-On" is shown while soundEnabled is false, which is also the state
                        // in which playSound plays music.
                        if (gameData.soundEnabled == false) {
                            menuScreen.addItem("Sound-On");
                        } else {
                            menuScreen.addItem("Sound-Off");
                        }
                    } catch (Exception e) {
                    }
                    menuScreen.addItem("Help");
                    menuScreen.addItem("Info");
                    menuScreen.addItem("Share");
                } catch (Exception e) {
                }
                // The root menu offers Exit in place of Back, since there is no parent to return
                // to.
                menuScreen.removeCommand(backCommand);
                menuScreen.addCommand(selectCommand);
                menuScreen.addCommand(exitCommand);
                break;

            // Time Achiever menu: resets selectedTrack to 1 and copies the engine's saved-game
            // flag, read after selectMode(false).
            case 10:
                int size = menuScreen.itemCount;
                game.screen.selectMode(false);
                menuScreen.selectedTrack = 1;
                if (game.screen.hasSavedGame == true) {
                    hasSavedGame = true;
                } else if (game.screen.hasSavedGame == false) {
                    hasSavedGame = false;
                }
                for (int i = size; i > 0; i--) {
                    menuScreen.removeItem(0);
                }
                menuScreen.setTitle("Time Achiever");
                // With a saved game, Continue is index 0 and New Game is index 1; without one, New
                // Game is index 0, and commandAction shifts it to 1 so both lead to 101.
                if (hasSavedGame) {
                    menuScreen.addItem("Continue");
                }
                menuScreen.addItem("New Game");
                menuScreen.removeCommand(exitCommand);
                menuScreen.addCommand(selectCommand);
                menuScreen.addCommand(backCommand);
                break;

            // Quick Race menu, built like case 10 but after selectMode(true), and selectedTrack is
            // not reset.
            case 11:
                size = menuScreen.itemCount;
                game.screen.selectMode(true);
                if (game.screen.hasSavedGame == true) {
                    hasSavedGame = true;
                } else if (game.screen.hasSavedGame == false) {
                    hasSavedGame = false;
                }
                for (int i = size; i > 0; i--) {
                    menuScreen.removeItem(0);
                }
                menuScreen.setTitle("Quick Race");
                if (hasSavedGame) {
                    menuScreen.addItem("Continue");
                }
                menuScreen.addItem("New Game");
                menuScreen.removeCommand(exitCommand);
                menuScreen.addCommand(selectCommand);
                menuScreen.addCommand(backCommand);
                break;

            // Flips soundEnabled, then rebuilds the main menu so the sound item shows the new
            // label.
            case 12:
                System.out.println("param.soundoff 11 " + gameData.soundEnabled);
                if (gameData.soundEnabled == false) {
                    gameData.soundEnabled = true;
                } else if (gameData.soundEnabled == true) {
                    gameData.soundEnabled = false;
                }
                System.out.println("param.soundoff 22 " + gameData.soundEnabled);
                populateScreen(1);
                break;

            // Clearing hasSavedGame forces commandAction's +1 shift, so Controls at index 0 maps
            // to 131 and Modes at index 2 maps to 133.
            case 13:
                hasSavedGame = false;
                size = menuScreen.itemCount;
                for (int i = size; i > 0; i--) {
                    menuScreen.removeItem(0);
                }
                menuScreen.setTitle("Help");
                try {
                    menuScreen.addItem("Controls");
                    menuScreen.addItem("Environments");
                    menuScreen.addItem("Modes");
                } catch (Exception e) {
                }
                menuScreen.removeCommand(exitCommand);
                menuScreen.addCommand(selectCommand);
                menuScreen.addCommand(backCommand);
                break;

            // Info menu; with the same forced shift, High Scores goes to 141 and Disclaimer (index
            // 2) goes to 143.
            case 14:
                hasSavedGame = false;
                size = menuScreen.itemCount;
                for (int i = size; i > 0; i--) {
                    menuScreen.removeItem(0);
                }
                menuScreen.setTitle("Info");
                try {
                    menuScreen.addItem("High Scores");
                    menuScreen.addItem("About Us");
                    menuScreen.addItem("Disclaimer");
                } catch (Exception e) {
                }
                menuScreen.removeCommand(exitCommand);
                menuScreen.addCommand(selectCommand);
                menuScreen.addCommand(backCommand);
                break;

            // Car selection, with no list items. If a saved game exists, the id becomes 1111, a
            // pending-reset state: Select resets the saved game and reopens 101, and Back returns
            // to 10.
            case 101:
            case 1110:
                size = menuScreen.itemCount;
                for (int i = size; i > 0; i--) {
                    menuScreen.removeItem(0);
                }
                // The title is left unchanged in the pending-reset state.
                if (hasSavedGame) {
                    screenId = 1111;
                } else {
                    menuScreen.setTitle("Select Car");
                }
                menuScreen.removeCommand(exitCommand);
                menuScreen.addCommand(nextCommand);
                menuScreen.addCommand(backCommand);
                break;

            // Lap selection for Quick Race. With a saved game it becomes 11111, where Select calls
            // resetGame(true) and reopens 111, and Back returns to 11.
            case 111:
                size = menuScreen.itemCount;
                for (int i = size; i > 0; i--) {
                    menuScreen.removeItem(0);
                }
                if (hasSavedGame) {
                    screenId = 11111;
                } else {
                    menuScreen.setTitle("Select Lap");
                }
                menuScreen.removeCommand(exitCommand);
                menuScreen.addCommand(nextCommand);
                menuScreen.addCommand(backCommand);
                break;

            // Chooses which mode's scores to view: index 0 goes to 1410 and index 1 goes to 1411.
            case 141:
                size = menuScreen.itemCount;
                for (int i = size; i > 0; i--) {
                    menuScreen.removeItem(0);
                }
                menuScreen.setTitle("High Scores");
                try {
                    menuScreen.addItem("Time Achiever");
                    menuScreen.addItem("Quick Race");
                } catch (Exception e) {
                }
                menuScreen.removeCommand(exitCommand);
                menuScreen.addCommand(selectCommand);
                menuScreen.addCommand(backCommand);
                break;

            // Track selection for both race modes; the track restarts at 1 on each visit.
            case 1010:
            case 11100:
                size = menuScreen.itemCount;
                for (int i = size; i > 0; i--) {
                    menuScreen.removeItem(0);
                }
                menuScreen.setTitle("Select Track");
                menuScreen.selectedTrack = 1;
                menuScreen.removeCommand(exitCommand);
                menuScreen.addCommand(nextCommand);
                menuScreen.addCommand(backCommand);
                break;

            case 1410:
                size = menuScreen.itemCount;
                for (int i = size; i > 0; i--) {
                    menuScreen.removeItem(0);
                }
                menuScreen.setTitle("High Scores");
                try {
                    menuScreen.addItem("Track 1");
                    menuScreen.addItem("Track 2");
                    menuScreen.addItem("Track 3");
                    menuScreen.addItem("Track 4");
                    menuScreen.addItem("Track 5");
                } catch (Exception e) {
                }
                menuScreen.removeCommand(exitCommand);
                menuScreen.addCommand(backCommand);
                break;

            // Lap list for Quick Race scores; Lap 1 to Lap 4 map to 14110 to 14113.
            case 1411:
                size = menuScreen.itemCount;
                for (int i = size; i > 0; i--) {
                    menuScreen.removeItem(0);
                }
                menuScreen.setTitle("High Scores");
                try {
                    menuScreen.addItem("Lap 1");
                    menuScreen.addItem("Lap 2");
                    menuScreen.addItem("Lap 3");
                    menuScreen.addItem("Lap 4");
                } catch (Exception e) {
                }
                menuScreen.removeCommand(exitCommand);
                menuScreen.addCommand(selectCommand);
                menuScreen.addCommand(backCommand);
                break;

            // Key Controls step shared by both setup chains; Next goes on to the Player Name step.
            case 10100:
            case 111000:
                size = menuScreen.itemCount;
                for (int i = size; i > 0; i--) {
                    menuScreen.removeItem(0);
                }
                menuScreen.setTitle("Key Controls");
                menuScreen.removeCommand(exitCommand);
                menuScreen.addCommand(nextCommand);
                menuScreen.addCommand(backCommand);
                break;

            // Player Name step. Back is removed, so Next is the only way forward, and it leads to
            // the race-start id (1010000 or 11100000).
            case 101000:
            case 1110000:
                size = menuScreen.itemCount;
                for (int i = size; i > 0; i--) {
                    menuScreen.removeItem(0);
                }
                menuScreen.setTitle("Player Name");
                menuScreen.removeCommand(exitCommand);
                menuScreen.addCommand(nextCommand);
                menuScreen.removeCommand(backCommand);
                break;

            default:
                break;
        }
    }

    /**
     * Shutdown: sets the shuttingDown flag that pauseApp checks, waits 50 ms, saves gameData and
     * tells the platform the MIDlet is finished.
     */
    protected void destroyApp(boolean destroyAll) {
        if (gameData.shuttingDown == false) {
            gameData.shuttingDown = true;
        }
        // An interrupted sleep is ignored, so the save below still runs.
        try {
            Thread.sleep(50);
        } catch (Exception e) {
        }
        gameData.save(false);

        notifyDestroyed();
    }

    /**
     * Handles every command in two passes: the first removes the pressed command from its screen
     * or runs a side action, and the second moves to a new screen id.
     */
    public void commandAction(Command command, Displayable d) {
        System.out.println("APPSTATE=in cmd act====  " + screenId);

        // Removing Select here means screens that populateScreen gives Next instead of Select
        // don't keep a stale Select; menus that need it add it again.
        if (command == selectCommand) {
            menuScreen.removeCommand(selectCommand);
        } else if (command == okCommand) {
            helpScreen.removeCommand(okCommand);
        } else if (command == cancelCommand) {
            phoneForm.removeCommand(cancelCommand);
            showScreen(screenId / 10);
        } else if (command == goCommand) {
            try {
                platformRequest(getAppProperty("SHARE_URL"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Select on an implicit List, the Select command and Next all advance by appending the
        // chosen index as a new digit.
        if ((command == List.SELECT_COMMAND || command == selectCommand || command == nextCommand)) {

            int optionCapture = 0;
            // Ids 10 to 19 shift the index by one when there is no Continue item. For example, on
            // 10 without a saved game, New Game at index 0 becomes 1, giving 101, the same id
            // reached from index 1 when Continue is present.
            if ((screenId / 10) == 1) {
                optionCapture = menuScreen.selectedIndex;
                if (hasSavedGame) {
                } else if (hasSavedGame == false) {
                    optionCapture++;
                }
                // A computed option of 3 also saves gameData before moving on, e.g. Help then
                // Modes (index 2 shifted to 3).
                if (optionCapture == 3) {
                    gameData.save(false);
                }
            } else {
                optionCapture = screenId / 100;

                // Deeper ids use the raw highlighted index with no shift.
                optionCapture = menuScreen.selectedIndex;
            }

            // Pending-reset states set by populateScreen: Select clears the saved game on both
            // sides, resets the engine's game for that mode and reopens the car or lap screen,
            // this time without the reset step.
            if (hasSavedGame && screenId == 1111) {
                hasSavedGame = false;
                game.screen.hasSavedGame = false;
                game.screen.resetGame(false);
                showScreen(101);
            } else if (hasSavedGame && screenId == 11111) {
                hasSavedGame = false;
                game.screen.hasSavedGame = false;
                game.screen.resetGame(true);
                showScreen(111);
            } else {
                // Each selection appends the chosen index as a digit to the screen id
                showScreen((screenId * 10) + optionCapture);
            }
        } else if (command == okCommand || command == backCommand) {
            // Back from a pending-reset state returns to that mode's menu rather than to 111 or
            // 1111.
            if (screenId == 1111) {
                showScreen(10);
            } else if (screenId == 11111) {
                showScreen(11);
            } else if (screenId == 15) {
                showScreen(16);
            } else if (screenId == 16) {
                smsSender = new SmsMessenger(this);
                phoneNumber = phoneField.getString();
                String url = getAppProperty("SHARE_URL");
                //Sending message to phone
                smsSender.queueSms(phoneNumber, "Play the thrilling game Sizzling Cars on your mobile. Compete with the racing cars and enjoy the exhilaration." + " Log on to " + url);
                showScreen(screenId / 10);
            } else {
                showScreen(screenId / 10);
            }
        } else if (command == exitCommand) {
            destroyApp(true);
        }
    }

    /**
     * Pauses the race unless destroyApp has already started shutting down.
     */
    protected void pauseApp() {
        if (!gameData.shuttingDown) {
            game.pause();
        }
    }

    /**
     * All setup happens in the constructor, so nothing runs on start or on resume after a pause.
     */
    protected void startApp() {
    }

    /**
     * Empty; called at the start of several showScreen cases.
     */
    public static void noOp() {
    }

    /**
     * Reads settings from the "Sizzling" record store: record 1 holds the sound byte, record 2 the
     * vibration byte and record 3 the scores, which readScores parses. Any exception is swallowed,
     * leaving gameData with whatever was set before the failure.
     */
    private void loadData(GameData g) {
        RecordStore rmsProfile;
        int numRec;
        try {
            // true creates the store if it does not exist, so a first run finds 0 records.
            rmsProfile = RecordStore.openRecordStore("Sizzling", true);

            numRec = rmsProfile.getNumRecords();
            // Any store with fewer than the three expected records is treated as new and filled
            // with default data.
            if (numRec < 3) {
                // The store is closed before the defaults are built and saved through
                // gameData.save(true).
                rmsProfile.closeRecordStore();

                g.shuttingDown = true;
                g.hasSavedGame = false;
                g.selectedSlot = 0;
                g.soundEnabled = false;
                g.vibrationEnabled = false;
                // 25 default names pair by index with the 25 rows of records, and each row holds
                // one entry of three ints.
                g.playerNames = new String[25];
                g.records = new int[25][1][3];

                g.currentCar = 1;
                g.currentTrack = 1;

                g.playerNames[0] = "Alex";
                g.playerNames[1] = "Blake";
                g.playerNames[2] = "Casey";
                g.playerNames[3] = "Dana";
                g.playerNames[4] = "Eden";
                g.playerNames[5] = "Finn";
                g.playerNames[6] = "Gray";
                g.playerNames[7] = "Harper";
                g.playerNames[8] = "Indy";
                g.playerNames[9] = "Jules";
                g.playerNames[10] = "Alex";
                g.playerNames[11] = "Blake";
                g.playerNames[12] = "Casey";
                g.playerNames[13] = "Dana";
                g.playerNames[14] = "Eden";
                g.playerNames[15] = "Finn";
                g.playerNames[16] = "Gray";
                g.playerNames[17] = "Harper";
                g.playerNames[18] = "Indy";
                g.playerNames[19] = "Jules";
                g.playerNames[20] = "Alex";
                g.playerNames[21] = "Blake";
                g.playerNames[22] = "Casey";
                g.playerNames[23] = "Dana";
                g.playerNames[24] = "Eden";

                // Default score rows; row 0 holds 1, 30 and 8 for the name at index 0.
                g.records[0][0][0] = 1;
                g.records[0][0][1] = 30;
                g.records[0][0][2] = 8;

                g.records[1][0][0] = 1;
                g.records[1][0][1] = 0;
                g.records[1][0][2] = 40;

                g.records[2][0][0] = 1;
                g.records[2][0][1] = 30;
                g.records[2][0][2] = 30;

                g.records[3][0][0] = 1;
                g.records[3][0][1] = 30;
                g.records[3][0][2] = 52;

                g.records[4][0][0] = 1;
                g.records[4][0][1] = 40;
                g.records[4][0][2] = 10;

                g.records[5][0][0] = 1;
                g.records[5][0][1] = 30;
                g.records[5][0][2] = 13;

                g.records[6][0][0] = 1;
                g.records[6][0][1] = 0;
                g.records[6][0][2] = 43;

                g.records[7][0][0] = 1;
                g.records[7][0][1] = 30;
                g.records[7][0][2] = 30;

                g.records[8][0][0] = 1;
                g.records[8][0][1] = 30;
                g.records[8][0][2] = 20;

                g.records[9][0][0] = 1;
                g.records[9][0][1] = 30;
                g.records[9][0][2] = 10;

                g.records[10][0][0] = 2;
                g.records[10][0][1] = 31;
                g.records[10][0][2] = 8;

                g.records[11][0][0] = 1;
                g.records[11][0][1] = 35;
                g.records[11][0][2] = 40;

                g.records[12][0][0] = 2;
                g.records[12][0][1] = 30;
                g.records[12][0][2] = 30;

                g.records[13][0][0] = 3;
                g.records[13][0][1] = 5;
                g.records[13][0][2] = 20;

                g.records[14][0][0] = 3;
                g.records[14][0][1] = 30;
                g.records[14][0][2] = 10;

                g.records[15][0][0] = 3;
                g.records[15][0][1] = 30;
                g.records[15][0][2] = 50;

                g.records[16][0][0] = 2;
                g.records[16][0][1] = 30;
                g.records[16][0][2] = 40;

                g.records[17][0][0] = 3;
                g.records[17][0][1] = 30;
                g.records[17][0][2] = 30;

                g.records[18][0][0] = 4;
                g.records[18][0][1] = 1;
                g.records[18][0][2] = 20;

                g.records[19][0][0] = 4;
                g.records[19][0][1] = 30;
                g.records[19][0][2] = 10;

                g.records[20][0][0] = 4;
                g.records[20][0][1] = 30;
                g.records[20][0][2] = 8;

                g.records[21][0][0] = 3;
                g.records[21][0][1] = 30;
                g.records[21][0][2] = 40;

                g.records[22][0][0] = 4;
                g.records[22][0][1] = 30;
                g.records[22][0][2] = 30;

                g.records[23][0][0] = 5;
                g.records[23][0][1] = 0;
                g.records[23][0][2] = 20;

                g.records[24][0][0] = 5;
                g.records[24][0][1] = 6;
                g.records[24][0][2] = 10;

                g.save(true);
            } else {
                byte[] data;
                // Each settings record holds its flag in byte 0.
                data = rmsProfile.getRecord(1);

                // A stored 1 maps to soundEnabled false and any other byte maps to true; playSound
                // plays only while the flag is false.
                if (data[0] == 1) {
                    g.soundEnabled = false;
                } else {
                    g.soundEnabled = true;
                }

                data = rmsProfile.getRecord(2);

                if (data[0] == 1) {
                    g.vibrationEnabled = false;
                } else {
                    g.vibrationEnabled = true;
                }
                // The scores record is parsed only on this branch; the default branch sets the
                // arrays directly.
                g.readScores(rmsProfile.getRecord(3));
                rmsProfile.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Creates one MIDI player per file from the /sound/ folder. An exception ends the loop,
     * leaving later slots null, which playSound tolerates through its own catch.
     */
    private void loadSounds() {
        try {
            for (int i = 0; i < players.length; i++) {
                players[i] = Manager.createPlayer(new DataInputStream(getClass().getResourceAsStream("/sound/" + soundFiles[i])), "audio/midi");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Plays the 1-based track soundIndex and silences the others. For example, playSound(2)
     * targets players[1] (background.mid) and deallocates and stops slots 0, 2, 3 and 4. An index
     * outside 1 to 5 or a null slot throws, the catch swallows it, and nothing plays.
     */
    public void playSound(int soundIndex) {
        // Music plays only while soundEnabled is false, the same state in which the menu shows
        // "Sound-On".
        if (gameData.soundEnabled == false) {
            try {
                for (int i = 0; i < players.length; i++) {
                    // The target track is skipped here so that, if it is already playing, it keeps
                    // playing.
                    if ((soundIndex - 1) != i) {
                        if ((players[i]) != null) {
                            (players[i]).deallocate();
                            (players[i]).stop();
                        }
                    }
                }
                // A track that is not running is closed and rebuilt from its resource, then
                // realized and started; a track already in STARTED state is left alone, so
                // repeated calls don't restart it.
                if ((players[soundIndex - 1]).getState() != Player.STARTED) {
                    (players[soundIndex - 1]).close();
                    (players[soundIndex - 1]) = Manager.createPlayer(new DataInputStream(getClass().getResourceAsStream("/sound/" + soundFiles[soundIndex - 1])), "audio/midi");
                    (players[soundIndex - 1]).realize();
                    (players[soundIndex - 1]).start();
                }
            } catch (Exception e) {
            }
        }
    }
}
