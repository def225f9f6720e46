/*
 * Runs a top-down race on a full-screen Canvas, from the car and track chosen in screen to a
 * finish time, a place and possibly a new record saved through saveData. prepare marks a race
 * STARTING; showNotify then calls setUp, which builds the waypoints, scenery, rivals and car
 * stats, switches to RACING and wakes the thread in run. run calls step and repaint every 50 ms
 * while the canvas is visible and racing, and waits on the canvas otherwise. The key handlers only
 * set held flags that step reads, and step calls finish once the last lap closes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The race: the chosen car on the chosen track, seen from above, against the clock and, in Quick Race, rival cars
public final class GameEngine extends Canvas implements Runnable {
    /**
     * The values of state; keyPressed sets 0 after a finished race, which is none of them, so run
     * waits and keys are ignored until prepare sets STARTING again.
     */
    static final int STARTING = 1;
    static final int RACING = 2;
    static final int LEFT = 3;
    static final int FINISHED = 4;

    DragRacing midlet;
    GameData saveData;
    RaceState screen = new RaceState();
    /**
     * run keeps looping only while this field holds its own thread; setting it to anything else
     * and waking the canvas lets the loop end, as Driver does.
     */
    Thread thread;
    int state;
    /**
     * Set by showNotify and cleared by hideNotify; run steps the race only while it is true, but a
     * hidden race stays RACING.
     */
    private boolean visible;

    private int screenWidth = 320;
    private int screenHeight = 240;
    private int roadHalfWidth = 40;
    /**
     * Hundredths of a second counted per tick, matching the 50 ms run waits between steps; the
     * clock is ticks * tickCentis, so shown times count ticks, not the real time a frame takes.
     */
    private int tickCentis = 5;

    // each course: four sections of "x,y," waypoints, the first waypoint on the start line
    private String[][] courses = {
            {"800,650,2300,650,", "2900,1175,2300,1700,2900,2225,", "2300,2750,800,2750,", "1400,2225,800,1700,1400,1175,"},
            {"560,560,1760,560,", "2120,920,2120,1520,", "1760,1880,560,1880,", "200,1520,200,920,"},
            {"590,590,3190,590,", "3580,980,3580,2020,", "3190,2410,590,2410,", "200,2020,200,980,"},
            {"650,650,1850,500,", "2900,800,3500,1550,", "3050,2450,2000,2750,", "950,2450,1100,1700,350,1250,"}};
    // the look of each track: ground, road, and how well the tyres hold (4 = dry, 1 = ice)
    private int[] groundColours = {0x1c5e12, 0xe8f4ff, 0xe0c070, 0x5fa83a, 0x404850};
    private int[] roadColours = {0x6a6a6a, 0xa8d0f0, 0xa07840, 0x787878, 0x282828};
    /**
     * Multiplied into the car's grip in setUp, so on track index 1 the velocity turns toward the
     * heading a quarter as fast as on the others.
     */
    private int[] trackGrip = {4, 1, 4, 4, 4};
    /**
     * sin of directions 0 to 8 of the 32, times 1024: sine[8] = 1024 is a quarter turn and sine[4]
     * = 724 an eighth.
     */
    private static int[] sine = {0, 200, 392, 569, 724, 851, 946, 1004, 1024};

    int[] pointX;
    int[] pointY;
    /**
     * pointDistance[i] is the course length from waypoint 0 to waypoint i; it has one more entry
     * than the waypoints, so its last entry closes the loop back to waypoint 0 and equals
     * lapLength.
     */
    private int[] pointDistance;
    private int lapLength;

    // the player's car, positions in 1/16 pixel
    int carX;
    int carY;
    /**
     * Heading in 256ths of a turn, 0 up and growing clockwise; physics and drawing round it to one
     * of 32 frames.
     */
    int angle;
    /**
     * Wanted speed along the heading in 1/16 pixel per tick, kept between 0 and maxSpeed by step;
     * velocityX and velocityY are the movement actually applied, which trails it according to
     * grip.
     */
    int speed;
    private int velocityX;
    private int velocityY;
    private int acceleration;
    private int steering;
    private int grip;
    private int maxSpeed;
    /**
     * Index of the waypoint to come near next; it starts at 1, so waypoint 0, the start line, is
     * needed only to close a lap.
     */
    int nextPoint;
    int lap;
    int laps;
    int ticks;
    /**
     * Set between a key's press and release by hold, so step steers or brakes on every tick while
     * the key is down.
     */
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean brakeHeld;
    private Image carImage;
    private Image[] rivalImages = new Image[3];
    private Image commandImage;

    // trees and rocks beside the road, pedestrians that cross it
    private int[] obstacleX;
    private int[] obstacleY;
    private int[] walkerX;
    private int[] walkerY;
    private int[] walkerStepX;
    private int[] walkerStepY;
    private int[] walkerTicks;

    // Quick Race rivals: distance run along the course in 1/16 pixel, pace per tick
    int[] rivalDistance = new int[3];
    int[] rivalPace = new int[3];
    private BoundedRandom random = new BoundedRandom();

    /**
     * place is 1 to 4 in Quick Race and 0 until finish; finishCentis and newRecord are also set by
     * finish and shown by paint.
     */
    int place;
    int finishCentis;
    boolean newRecord;

    public GameEngine(DragRacing midlet, GameData saveData) {
        this.midlet = midlet;
        this.saveData = saveData;
        setFullScreenMode(true);
    }

    // a new race comes: its car, track, driver and laps are set after this, and it is set up when it shows
    public void prepare() {
        // STARTING makes the next showNotify run setUp; clearing kept and hasSavedGame drops any
        // left race.
        state = STARTING;
        screen.kept = false;
        saveData.hasSavedGame = false;
    }

    // back to a left race
    public void refreshScreen() {
        // Only a left race goes back to racing; a starting or finished race is untouched.
        if (state == LEFT) {
            state = RACING;
        }
    }

    // the phone pauses the game: the race is left and kept, as with the right soft key
    public void pause() {
        if (state == RACING) {
            leave();
        }
    }

    /**
     * LEFT stops run from stepping while keeping every race value, and both flags let the menus
     * offer the race again.
     */
    private void leave() {
        state = LEFT;
        screen.kept = true;
        screen.hasSavedGame = true;
        saveData.hasSavedGame = true;
        midlet.refreshScreen();
    }

    /**
     * trackIndex is 1 based: indexes 0 to 3 use the built-in courses, any higher one the extra
     * track from the data files.
     */
    private void setUp() {
        int track = screen.trackIndex - 1;
        String[] sections = track < 4 ? courses[track] : extraCourse();
        Vector numbers = new Vector();
        // The four sections' numbers are joined in order: course 0 gives 4 + 6 + 4 + 6 = 20
        // numbers, so 10 waypoints. Empty pieces, as between two commas in a row, are skipped.
        for (int i = 0; i < 4; i++) {
            DelimitedReader reader = new DelimitedReader(sections[i]);
            while (!reader.atEnd) {
                String number = reader.readUntil(',');
                if (!number.equals("")) {
                    numbers.addElement(new Integer(Integer.parseInt(number)));
                }
            }
        }
        // Numbers pair up as x, y; with an odd count the last one is dropped.
        pointX = new int[numbers.size() / 2];
        pointY = new int[numbers.size() / 2];
        for (int i = 0; i < pointX.length; i++) {
            pointX[i] = ((Integer) numbers.elementAt(i * 2)).intValue();
            pointY[i] = ((Integer) numbers.elementAt(i * 2 + 1)).intValue();
        }
        // Running lengths along the course: on course 1, (560,560) to (1760,560) gives
        // pointDistance[1] = 1200, and on to (2120,920) adds 509, the square root of 360² + 360²
        // truncated, for 1709.
        pointDistance = new int[pointX.length + 1];
        for (int i = 0; i < pointX.length; i++) {
            int j = (i + 1) % pointX.length;
            pointDistance[i + 1] = pointDistance[i] + length(pointX[j] - pointX[i], pointY[j] - pointY[i]);
        }
        lapLength = pointDistance[pointX.length];

        MenuCanvas menu = midlet.menuScreen;
        // The car's three menu bars become its acceleration per tick, its steering in angle units
        // per tick and its grip; a top bar of 5 gives maxSpeed 112 + 20 = 132.
        acceleration = menu.barLengthTop[screen.carIndex];
        steering = menu.barLengthMiddle[screen.carIndex];
        grip = menu.barLengthBottom[screen.carIndex] * trackGrip[track];
        maxSpeed = 112 + 4 * acceleration;
        // The car starts on waypoint 0 facing waypoint 1; on course 0 that is dx 1500, dy 0, which
        // direction turns into angle 64, a quarter turn to the right.
        carX = pointX[0] << 4;
        carY = pointY[0] << 4;
        angle = direction(pointX[1] - pointX[0], pointY[1] - pointY[0]);
        speed = 0;
        velocityX = 0;
        velocityY = 0;
        nextPoint = 1;
        lap = 1;
        // Only Quick Race runs several laps; the other mode always races one.
        laps = screen.quickRace ? screen.lapCount : 1;
        ticks = 0;
        leftHeld = false;
        rightHeld = false;
        brakeHeld = false;
        newRecord = false;
        place = 0;

        // forest and countryside have trees beside the road, the desert rocks; the countryside has pedestrians
        int sides = track == 1 || track == 4 ? 0 : pointX.length;
        obstacleX = new int[sides];
        obstacleY = new int[sides];
        for (int i = 0; i < sides; i++) {
            int j = (i + 1) % pointX.length;
            int across = (i % 2 == 0 ? 1 : -1) * (roadHalfWidth + 24);
            int length = pointDistance[i + 1] - pointDistance[i];
            obstacleX[i] = (pointX[i] + pointX[j]) / 2 - (pointY[j] - pointY[i]) * across / length;
            obstacleY[i] = (pointY[i] + pointY[j]) / 2 + (pointX[j] - pointX[i]) * across / length;
        }
        // One pedestrian on every second segment, starting with segment 1, stepping across it in
        // whole pixels per tick: on course 3 segment 1 runs dx 1050, dy 300, length 1092, so the
        // step truncates to (0, 1).
        int walkers = track == 3 ? pointX.length / 2 : 0;
        walkerX = new int[walkers];
        walkerY = new int[walkers];
        walkerStepX = new int[walkers];
        walkerStepY = new int[walkers];
        walkerTicks = new int[walkers];
        for (int i = 0; i < walkers; i++) {
            int a = i * 2 + 1;
            int b = (a + 1) % pointX.length;
            int length = pointDistance[a + 1] - pointDistance[a];
            walkerStepX[i] = -(pointY[b] - pointY[a]) * 2 / length;
            walkerStepY[i] = (pointX[b] - pointX[a]) * 2 / length;
            // A random start tick puts each walker somewhere on its path, which runs 40 steps
            // either side of the segment's middle, matching the turn every 80 ticks in step.
            walkerTicks[i] = random.nextInRange(0, 80);
            walkerX[i] = (pointX[a] + pointX[b]) / 2 - walkerStepX[i] * 40 + walkerStepX[i] * walkerTicks[i];
            walkerY[i] = (pointY[a] + pointY[b]) / 2 - walkerStepY[i] * 40 + walkerStepY[i] * walkerTicks[i];
        }

        // the rivals line up behind the start line, each at its own pace
        for (int i = 0; i < 3; i++) {
            rivalDistance[i] = -random.nextInRange(20 + i * 40, 50 + i * 40) << 4;
            rivalPace[i] = random.nextInRange(100, 124);
        }
        // If an image fails to load the error is printed and the race still starts, with that
        // image left as it was.
        try {
            commandImage = Image.createImage("/command.png");
            if (screen.carIndex < 4) {
                carImage = Image.createImage("/car" + (screen.carIndex + 1) + ".png");
            } else {
                byte[] data = saveData.carImageData.getBytes();
                carImage = Image.createImage(data, 0, data.length);
            }
            // Rivals take the built-in cars other than the player's: with carIndex 1 the loop
            // skips car 1 and loads car1, car3 and car4; with the extra car, index 4, it loads
            // car1 to car3.
            for (int i = 0, car = 0; i < 3; i++, car++) {
                if (car == screen.carIndex) {
                    car++;
                }
                rivalImages[i] = Image.createImage("/car" + (car + 1) + ".png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // RACING is set only after everything above is built, so run starts stepping a complete
        // race.
        state = RACING;
        midlet.playSound(2);
    }

    // the fifth track's course: the first four sections of its data (MenuCanvas reads the same offsets)
    private String[] extraCourse() {
        saveData.parseLevels();
        DelimitedReader reader = new DelimitedReader(saveData.levelData);
        int trackCount = Integer.parseInt(reader.readUntil('#'));
        int[] lengths = new int[trackCount * 6];
        for (int i = 0; i < lengths.length; i++) {
            lengths[i] = Integer.parseInt(reader.readUntil('#'));
        }
        int offset = 1;
        for (int i = 0; i < lengths.length - 6; i++) {
            offset += lengths[i];
        }
        String[] sections = new String[4];
        for (int i = 0; i < 4; i++) {
            int length = lengths[lengths.length - 6 + i];
            sections[i] = saveData.trackText.substring(offset, offset + length);
            offset += length;
        }
        return sections;
    }

    /**
     * Squares are taken in double so large differences cannot overflow an int; the root is
     * truncated toward zero.
     */
    private static int length(int dx, int dy) {
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    // sine of one of the 32 directions, times 1024; direction 0 points up, they turn clockwise
    private static int sin(int frame) {
        // &= 31 wraps any frame, negative ones too (-1 becomes 31); the second half turn is the
        // first negated and 9 to 16 mirror 0 to 8, so sin(20) = -sin(4) = -724 and sin(12) =
        // sine[4] = 724.
        frame &= 31;
        if (frame > 16) {
            return -sin(frame - 16);
        }
        return frame <= 8 ? sine[frame] : sine[16 - frame];
    }

    private static int cos(int frame) {
        // A quarter turn ahead: cos(0) = sin(8) = 1024; with y growing downward the heading of
        // frame f is (sin f, -cos f).
        return sin(frame + 8);
    }

    // the angle (256 a turn) nearest to the direction of dx, dy
    private static int direction(int dx, int dy) {
        // Each of the 32 frames is scored by the dot product of dx, dy with its heading; the
        // strict comparison keeps the lowest frame on a tie, so a zero vector gives 0.
        int best = 0;
        int bestDot = Integer.MIN_VALUE;
        for (int frame = 0; frame < 32; frame++) {
            int dot = dx * sin(frame) - dy * cos(frame);
            if (dot > bestDot) {
                bestDot = dot;
                best = frame;
            }
        }
        return best << 3;
    }

    // how far (in pixels) x, y lies from the middle of the road
    int distanceFromRoad(int x, int y) {
        // Each segment gets the point projected onto it as a fraction t of 1024, clamped to its
        // ends, and the distance to that nearest point is kept if smallest. Example: (1550,700)
        // against (800,650) to (2300,650) gives t = 512, nearest point (1550,650) and distance 50,
        // beyond the half width of 40.
        int nearest = Integer.MAX_VALUE;
        for (int i = 0; i < pointX.length; i++) {
            int j = (i + 1) % pointX.length;
            long sx = pointX[j] - pointX[i];
            long sy = pointY[j] - pointY[i];
            long t = ((x - pointX[i]) * sx + (y - pointY[i]) * sy) * 1024 / (sx * sx + sy * sy);
            if (t < 0) {
                t = 0;
            } else if (t > 1024) {
                t = 1024;
            }
            int d = length(x - pointX[i] - (int) (sx * t / 1024), y - pointY[i] - (int) (sy * t / 1024));
            if (d < nearest) {
                nearest = d;
            }
        }
        return nearest;
    }

    // one tick of the race: 1/20 of a second of race time
    void step() {
        // Steering turns only a moving car, and the angle wraps within 0 to 255.
        ticks++;
        if (speed > 0) {
            if (leftHeld) {
                angle -= steering;
            }
            if (rightHeld) {
                angle += steering;
            }
            angle &= 255;
        }
        // Braking takes 12 a tick, otherwise the car gains its acceleration; the clamp keeps speed
        // within 0 and maxSpeed.
        if (brakeHeld) {
            speed -= 12;
        } else {
            speed += acceleration;
        }
        if (speed < 0) {
            speed = 0;
        } else if (speed > maxSpeed) {
            speed = maxSpeed;
        }

        // the car slides toward where it points as fast as its grip on this track lets it
        int frame = ((angle + 4) >> 3) & 31;
        velocityX += (sin(frame) * speed / 1024 - velocityX) * grip / 32;
        velocityY += (-cos(frame) * speed / 1024 - velocityY) * grip / 32;
        carX += velocityX;
        carY += velocityY;
        // Collisions, the road test and the waypoints all work in whole pixels.
        int x = carX >> 4;
        int y = carY >> 4;

        // Off the road speed drops by 10 a tick, but only while above 40, after acceleration has
        // been added.
        if (distanceFromRoad(x, y) > roadHalfWidth && speed > 40) {
            speed -= 10;
        }
        // Each obstacle hit bounces the car again within the same tick.
        for (int i = 0; i < obstacleX.length; i++) {
            if (hits(x, y, obstacleX[i], obstacleY[i])) {
                bounce();
            }
        }
        for (int i = 0; i < walkerX.length; i++) {
            // Every 80 ticks of its own count a walker turns round, so it paces back and forth
            // across the road.
            walkerTicks[i]++;
            if (walkerTicks[i] % 80 == 0) {
                walkerStepX[i] = -walkerStepX[i];
                walkerStepY[i] = -walkerStepY[i];
            }
            walkerX[i] += walkerStepX[i];
            walkerY[i] += walkerStepY[i];
            if (hits(x, y, walkerX[i], walkerY[i])) {
                bounce();
            }
        }
        // Rivals only move along their distance, their pace plus 0 to 16 minus 8 each tick; the
        // player's car is not tested against them.
        if (screen.quickRace) {
            for (int i = 0; i < 3; i++) {
                rivalDistance[i] += rivalPace[i] + random.nextInRange(0, 16) - 8;
            }
        }

        // the waypoints in turn, the first one closing a lap
        if (length(x - pointX[nextPoint], y - pointY[nextPoint]) < roadHalfWidth * 2) {
            if (nextPoint == 0) {
                lap++;
            }
            nextPoint = (nextPoint + 1) % pointX.length;
            if (lap > laps) {
                finish();
            }
        }
    }

    private boolean hits(int x, int y, int objectX, int objectY) {
        // Strict bounds: the car hits when both its x and y lie within 15 pixels of the object.
        return x - objectX < 16 && objectX - x < 16 && y - objectY < 16 && objectY - y < 16;
    }

    /**
     * Moves the car back by two ticks of movement, stops its drift and quarters its speed, so it
     * comes away from what it hit.
     */
    private void bounce() {
        carX -= velocityX * 2;
        carY -= velocityY * 2;
        velocityX = 0;
        velocityY = 0;
        speed /= 4;
    }

    // the time of records[index] in hundredths of a second
    private int recordCentis(int index) {
        int[] time = saveData.records[index][0];
        return (time[0] * 60 + time[1]) * 100 + time[2];
    }

    void finish() {
        state = FINISHED;
        // lap is one past laps when step calls finish; setting it back keeps the display at
        // laps/laps.
        lap = laps;
        // For example 1306 ticks times 5 gives 6530 hundredths.
        finishCentis = ticks * tickCentis;
        place = 1;
        int record;
        if (screen.quickRace) {
            // A rival counts as ahead once its distance covers every lap, laps * lapLength pixels
            // shifted into 1/16 pixel.
            for (int i = 0; i < 3; i++) {
                if (rivalDistance[i] >= laps * lapLength << 4) {
                    place++;
                }
            }
            // Record slots: the time trial uses 0 to 4 by track, Quick Race lapCount * 5 plus the
            // track, so 3 laps on track 2 use slot 16.
            record = screen.lapCount * 5 + screen.trackIndex - 1;
        } else {
            record = screen.trackIndex - 1;
        }
        // A tie is no record. 6530 splits back into 6530 / 6000 = 1 minute, 65 % 60 = 5 seconds
        // and 30 hundredths.
        newRecord = finishCentis < recordCentis(record);
        if (newRecord) {
            saveData.playerNames[record] = screen.playerName;
            saveData.records[record][0][0] = finishCentis / 6000;
            saveData.records[record][0][1] = finishCentis / 100 % 60;
            saveData.records[record][0][2] = finishCentis % 100;
            // Only a time-trial record opens the next track, and openTracks never goes down;
            // save(false) then overwrites the three existing records.
            if (!screen.quickRace && saveData.openTracks < screen.trackIndex + 1) {
                saveData.openTracks = screen.trackIndex + 1;
            }
            saveData.save(false);
            midlet.playSound(3);
        } else if (screen.quickRace) {
            midlet.playSound(4);
        } else {
            // Not beating the time ends the game in the time trial; in Quick Race it only ends the
            // race.
            screen.gameOver = true;
            midlet.playSound(5);
        }
    }

    /**
     * Racing, it steps about every 50 ms, wait(50) returning early if notified; otherwise it waits
     * with no timeout until showNotify or another notify wakes it.
     */
    public void run() {
        Thread thisThread = Thread.currentThread();
        while (thisThread == thread) {
            if (visible && state == RACING) {
                step();
                repaint();
                sleepOrWake(50);
            } else {
                sleepOrWake(0);
            }
        }
    }

    /**
     * 0 waits until notified, -1 wakes one waiting thread, any other value waits at most that many
     * milliseconds; wait and notify need the canvas's monitor, which the synchronized block holds.
     * An interrupt is printed and the loop goes on.
     */
    private void sleepOrWake(int time) {
        try {
            synchronized (this) {
                if (time == 0) {
                    wait();
                } else if (time == -1) {
                    notify();
                } else {
                    wait(time);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * setUp runs here, before the thread is woken, so the first step sees a built race.
     */
    public void showNotify() {
        visible = true;
        if (state == STARTING) {
            setUp();
        }
        sleepOrWake(-1);
    }

    /**
     * Hiding only stops stepping; the race stays RACING and is left only through pause or the soft
     * key.
     */
    public void hideNotify() {
        visible = false;
    }

    public void keyPressed(int key) {
        // Any key on the result screen ends the race for good: state 0 and kept false, then the
        // midlet changes the screen.
        if (state == FINISHED) {
            state = 0;
            screen.kept = false;
            saveData.hasSavedGame = false;
            midlet.refreshScreen();
            return;
        }
        if (state != RACING) {
            return;
        }
        // Key code -7 leaves the race and keeps it instead of steering.
        if (key == -7) {
            leave();
            return;
        }
        hold(key, true);
    }

    public void keyReleased(int key) {
        // Releases act in any state, so a flag set before the race was left or finished is still
        // cleared.
        hold(key, false);
    }

    // LEFT or 4 and RIGHT or 6 steer, DOWN or 8 brakes, while held
    private void hold(int key, boolean down) {
        // Number keys are checked with game actions in one else-if chain, so one key sets at most
        // one flag.
        int action = getGameAction(key);
        if (key == KEY_NUM4 || action == Canvas.LEFT) {
            leftHeld = down;
        } else if (key == KEY_NUM6 || action == Canvas.RIGHT) {
            rightHeld = down;
        } else if (key == KEY_NUM8 || action == Canvas.DOWN) {
            brakeHeld = down;
        }
    }

    /**
     * Minutes, seconds and hundredths: 6530 gives "01:05:30"; past 99 minutes the first field just
     * grows.
     */
    static String formatTime(int centis) {
        return twoDigits(centis / 6000) + ":" + twoDigits(centis / 100 % 60) + ":" + twoDigits(centis % 100);
    }

    private static String twoDigits(int value) {
        return value < 10 ? "0" + value : "" + value;
    }

    public void paint(Graphics g) {
        // Nothing is drawn before the first setUp has built the waypoints.
        if (pointX == null) {
            return;
        }
        int track = screen.trackIndex - 1;
        // left and top are the world pixel at the screen's corner, which puts the car at the
        // centre.
        int left = (carX >> 4) - screenWidth / 2;
        int top = (carY >> 4) - screenHeight / 2;
        g.setColor(groundColours[track]);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.setColor(roadColours[track]);
        for (int i = 0; i < pointX.length; i++) {
            int j = (i + 1) % pointX.length;
            int length = pointDistance[i + 1] - pointDistance[i];
            // Each segment is a quad of two triangles, its width from the segment's normal scaled
            // to 40 pixels, plus a disc at each waypoint to fill the joints; (800,650) to
            // (2300,650) gives across (0, 40).
            int acrossX = -(pointY[j] - pointY[i]) * roadHalfWidth / length;
            int acrossY = (pointX[j] - pointX[i]) * roadHalfWidth / length;
            int ax = pointX[i] - left;
            int ay = pointY[i] - top;
            int bx = pointX[j] - left;
            int by = pointY[j] - top;
            g.fillTriangle(ax + acrossX, ay + acrossY, ax - acrossX, ay - acrossY, bx + acrossX, by + acrossY);
            g.fillTriangle(ax - acrossX, ay - acrossY, bx - acrossX, by - acrossY, bx + acrossX, by + acrossY);
            g.fillArc(ax - roadHalfWidth, ay - roadHalfWidth, roadHalfWidth * 2, roadHalfWidth * 2, 0, 360);
        }
        g.setColor(0xffffff);
        // The start line crosses waypoint 0 along the first segment's normal.
        int startAcrossX = -(pointY[1] - pointY[0]) * roadHalfWidth / pointDistance[1];
        int startAcrossY = (pointX[1] - pointX[0]) * roadHalfWidth / pointDistance[1];
        g.drawLine(pointX[0] - left + startAcrossX, pointY[0] - top + startAcrossY, pointX[0] - left - startAcrossX, pointY[0] - top - startAcrossY);

        g.setColor(track == 2 ? 0x806040 : 0x0a3a06);
        for (int i = 0; i < obstacleX.length; i++) {
            g.fillArc(obstacleX[i] - left - 12, obstacleY[i] - top - 12, 24, 24, 0, 360);
        }
        g.setColor(0xd02020);
        for (int i = 0; i < walkerX.length; i++) {
            g.fillRect(walkerX[i] - left - 4, walkerY[i] - top - 4, 8, 8);
        }
        if (screen.quickRace) {
            for (int i = 0; i < 3; i++) {
                drawRival(g, i, left, top);
            }
        }
        MenuCanvas.drawClippedImage(g, carImage, 31, 39, screenWidth / 2 - 15, screenHeight / 2 - 20, ((angle + 4) >> 3) & 31);

        // the desert's sand storm
        if (track == 2) {
            g.setColor(0xc8a050);
            for (int i = 0; i < 60; i++) {
                // The specks draw from the same random as setUp and step, so each paint moves on
                // the sequence the rivals' pace comes from.
                g.fillRect(random.nextInRange(0, 255) * screenWidth / 256, random.nextInRange(0, 239), 2, 2);
            }
        }

        g.setColor(0xffffff);
        TextRenderer.drawText(g, formatTime(ticks * tickCentis), 4, 2, Graphics.TOP | Graphics.LEFT);
        TextRenderer.drawText(g, "Lap " + lap + "/" + laps, screenWidth - 4, 2, Graphics.TOP | Graphics.RIGHT);
        MenuCanvas.drawClippedImage(g, commandImage, 18, 14, screenWidth - 19, screenHeight - 14, 2);
        // Game Over takes precedence over New Record, then Stage Clear.
        if (state == FINISHED) {
            String result;
            if (screen.gameOver) {
                result = "Game Over";
            } else if (newRecord) {
                result = "New Record!";
            } else {
                result = "Stage Clear";
            }
            TextRenderer.drawText(g, result, screenWidth / 2, 80, Graphics.TOP | Graphics.HCENTER);
            if (screen.quickRace) {
                TextRenderer.drawText(g, "Place " + place + " of 4", screenWidth / 2, 100, Graphics.TOP | Graphics.HCENTER);
            }
            TextRenderer.drawText(g, "Time " + formatTime(finishCentis), screenWidth / 2, 120, Graphics.TOP | Graphics.HCENTER);
            TextRenderer.drawText(g, "Press any key", screenWidth / 2, 150, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // a rival where its distance puts it on the course, pointing along it
    private void drawRival(Graphics g, int rival, int left, int top) {
        // % keeps a negative sign, so a rival still behind the start wraps to the end of the lap:
        // -30 with lapLength 5000 gives 4970, on the last segment.
        int distance = (rivalDistance[rival] >> 4) % lapLength;
        if (distance < 0) {
            distance += lapLength;
        }
        // Finds the segment with pointDistance[i] ≤ distance < pointDistance[i + 1], which exists
        // since distance is below lapLength.
        int i = 0;
        while (pointDistance[i + 1] <= distance) {
            i++;
        }
        int j = (i + 1) % pointX.length;
        int part = distance - pointDistance[i];
        int length = pointDistance[i + 1] - pointDistance[i];
        // Rivals 0, 1 and 2 are shifted 20 pixels left, not at all and 20 right, so they don't
        // draw on top of each other.
        int x = pointX[i] + (pointX[j] - pointX[i]) * part / length + (rival - 1) * 20;
        int y = pointY[i] + (pointY[j] - pointY[i]) * part / length;
        int frame = direction(pointX[j] - pointX[i], pointY[j] - pointY[i]) >> 3;
        MenuCanvas.drawClippedImage(g, rivalImages[rival], 31, 39, x - left - 15, y - top - 20, frame);
    }
}
