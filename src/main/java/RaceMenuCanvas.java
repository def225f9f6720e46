/*
 * Drives a full-screen menu screen: two tiled panels slide in from opposite sides, headlight and
 * reflection sprites bounce through frames, and either wrapped text scrolls upward or a per-track
 * record table is shown. A background thread started in the constructor owns the animation and
 * scroll state, advancing it about every 30 ms and repainting. The thread runs only while active
 * is true and otherwise blocks on this object's monitor. showNotify loads the images and wakes it
 * with notify, and hideNotify clears active and drops the images. Key handlers only set held and
 * latched flags, which the thread turns into scroll speed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceMenuCanvas extends Canvas implements Runnable
{
    private DragRacing game;
    /**
     * Render thread; run keeps looping only while this field still refers to the thread executing
     * it.
     */
    private Thread thread;
    private String title;
    /**
     * Anchor used for text in list mode; paint resets it to TOP|LEFT on every non-list frame.
     */
    int textAnchor;
    /**
     * Running y position for text: set at the start of a frame, then moved down by one step per
     * drawn line.
     */
    int textY;
    /**
     * Horizontal offset for list-mode text, drawn at baseX + 65.
     */
    int baseX;
    /**
     * Row spacing set to font height + baseLineHeight - 3; with a 14 px font that is 14 + 6 - 3 =
     * 17.
     */
    private byte lineHeight;

    /**
     * Upward scroll in pixels; paint starts text at 317 - scrollOffset, and run trades lineHeight
     * of it for one step of firstItem.
     */
    private int scrollOffset;

    /**
     * Wrapped text lines, indices 0..numItems-1; growItemArray enlarges it five slots at a time.
     */
    private String lines[] = {null, null, null, null, null};

    /**
     * Number of wrapped lines stored in lines.
     */
    private byte numItems;

    /**
     * Index of the first line drawn; run moves it as scrollOffset crosses its thresholds.
     */
    private byte firstItem;

    /**
     * Line count recorded at the end of wrapText and compared with visibleEnd to finish the
     * screen.
     */
    private byte maxItems;

    /**
     * One past the last line index drawn in the latest frame; run reads it to decide scrolling and
     * exit.
     */
    private byte visibleEnd;

    /**
     * Enables the scroll and speed logic in run; set by showNotify and cleared by hideNotify.
     */
    private boolean running;

    private int screenWidth = 320;

    private int screenHeight = 240;

    private Font font;

    private Command leftCommand;

    private Command rightCommand;

    private CommandListener commandListener;

    /**
     * While true the thread animates every 30 ms; while false it blocks in pause(0) until
     * showNotify wakes it.
     */
    private boolean active;

    /**
     * Set while the canvas is off screen; keyPressed then ignores soft keys unless the title is
     * "High Scores".
     */
    private boolean hidden;

    private boolean button1Pressed;

    private boolean button2Pressed;

    private Image upArrowImage;

    private Image displayImage;

    /**
     * Becomes true once text has scrolled forward a line, which unlocks fast scrolling back with
     * the up key.
     */
    private boolean advanced;

    /**
     * Scroll speed added to the base 2 px per frame; the down key pushes it up to 3, the up key
     * down to -8.
     */
    private byte speed;

    private boolean ready;

    private boolean started;

    /**
     * X offsets of the upper panel (index 0) and the lower panel (index 1); they start at +320 and
     * -320 and slide toward 0.
     */
    private int slideOffsets[];

    private int tileWidth;

    private int tileHeight;

    /**
     * Current frame, 0 to 3, of the headlight and reflection strips; bounceDown records whether it
     * is counting back.
     */
    private byte bounceFrame;

    private boolean bounceDown;

    private Image downArrowImage;

    private Image backgroundImage;

    private Image commandBarImage;

    private Image rightArrowImage;

    private Image leftArrowImage;

    private Image reflectionImage;

    private Image blockImage;

    private Image headlightImage;

    private Image titleImage;

    /**
     * Frames run so far; the bounce frame steps only when this is a multiple of 3.
     */
    private int frameCount;

    /**
     * Pixels subtracted from the wrap width in wrapText.
     */
    private int textMargin;

    /**
     * When true, paint draws only the text lines and skips background, panels and arrows.
     */
    boolean listMode;
    /**
     * True while the down key is held; keyReleased clears it on any key release.
     */
    private boolean downHeld;
    private boolean upHeld;
    /**
     * Set on down press and kept after release so run can bring speed back to 0 before clearing
     * it.
     */
    private boolean downLatched;
    private boolean upLatched;
    /**
     * Extra spacing added to the font height when computing lineHeight.
     */
    private byte baseLineHeight = 6;

    public final void setTitle(String t)
    {
        title = t;
    }

    // Draws frame number clipX of a horizontal strip of w-wide frames
    private static void drawClippedImage(Graphics g, Image img, int w, int h,
                                         int x, int y, int clipX)
    {
        // The clip is h + 2 tall, and it is reset to the full 320x240 screen afterward so later
        // drawing is not cut to this frame.
        g.setClip(x, y, w, h + 2);
        g.drawImage(img, x - clipX * w, y, 0);
        g.setClip(0, 0, 320, 240);
    }

    public RaceMenuCanvas(DragRacing game, String title)
    {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        thread = null;
        bounceFrame = 0;
        bounceDown = false;

        scrollOffset = 0;
        active = false;
        ready = false;
        backgroundImage = null;
        leftArrowImage = null;
        // Both panels start a full screen width off screen, one on each side; run slides them in
        // 16 px per frame.
        slideOffsets = (new int[]
                  {screenWidth, -screenWidth});

        tileWidth = 16;
        tileHeight = 16;

        listMode = false;
        baseX = 0;

        frameCount = 0;
        textMargin = 125;

        textY = 2;
        textAnchor = Graphics.TOP | Graphics.LEFT;
        advanced = false;
        started = false;
        // Cast to byte, so the font height plus 3 must stay below 128.
        lineHeight = (byte)(font.getHeight() + baseLineHeight -
                            3);

        this.title = title;
        this.game = game;
        // Full-screen mode hides the system command bar; soft keys are handled in keyPressed
        // instead.
        setFullScreenMode(true);

        // The thread starts at once but finds active false and waits in pause(0) until showNotify
        // calls notify.
        if(thread == null)
        {
            thread = new Thread(this);
            thread.start();
        }
    }

    public final void paint(Graphics g)
    {
        DragRacing.noOp();
        try
        {
            // List mode draws the lines at baseX + 65 on top of whatever the frame already holds,
            // five pixels tighter than lineHeight, and returns before the panels and arrows.
            if(listMode)
            {
                // textY is not reset on this path, so every list-mode frame starts 40 px below
                // where the previous one ended.
                textY += 40;
                int i;
                for(i = firstItem; i < numItems; i++)
                {
                    TextRenderer.drawText(g, lines[i], baseX + 65, textY, textAnchor);
                    textY += lineHeight - 5;
                }

                visibleEnd = (byte) i;
                return;
            }
            // Resets the text cursor and anchor that list mode may have changed.
            textY = 2;
            textAnchor = Graphics.TOP | Graphics.LEFT;
            if(backgroundImage != null)
            {
                g.drawImage(backgroundImage, 0, 0, textAnchor);
            }
            // Both sprite strips show frame bounceFrame, so the headlight and its reflection
            // animate in step.
            drawClippedImage(g, headlightImage, 66, 40, 67, 165, bounceFrame);
            drawClippedImage(g, reflectionImage, 41, 21, 83, 258, bounceFrame);
            g.setColor(38, 142, 1);
            // Three nested outlines in bright, dark and mid green frame the upper panel; the outer
            // one has 20 px corners, the inner two 2 px.
            g.drawRoundRect(slideOffsets[0] + (1 * tileWidth) - 1 + 36, (4 *
                                                                   tileHeight) - 1 - 10, (13 * tileWidth) + 2 + 40, (2 *
                    tileHeight) + 2, 20, 20);
            g.setColor(18, 64, 1);
            g.drawRoundRect(slideOffsets[0] + (1 * tileWidth) + 36, (4 * tileHeight)
                            - 10, (13 * tileWidth) + 40, (2 * tileHeight), 2, 2);
            g.setColor(45, 217, 1);
            g.drawRoundRect(slideOffsets[0] + (1 * tileWidth) + 1 + 36, (4 *
                    tileHeight) + 1 - 10, (13 * tileWidth) - 2 + 40, (2 *
                    tileHeight) - 2, 2, 2);
            // Fills rows 4 and 5 with 16x16 tiles at x = offset + column*16 + 32 for columns 1 to
            // 16, and y = row*16 - 10, giving y = 54 and 70.
            for(int row = 4; row < 6; row++)
            {
                for(int column = 1; column < 16 + 1; column++)
                {
                    g.drawImage(blockImage, slideOffsets[0] + (column << 4) + 32, (row <<
                                4) - 10, 0);
                }
            }
            g.setColor(38, 142, 1);
            // The lower panel is framed the same way; it is 12*16 - 66 = 126 px tall starting at y
            // = 7*16 - 10 = 102.
            g.drawRoundRect(slideOffsets[1] + (1 * tileWidth) - 1 + 37, (7 *
                                                                   tileHeight) - 1 - 10, (13 * tileWidth) + 2 + 40, (12 *
                    tileHeight) + 2 - 66, 20, 20);
            g.setColor(18, 64, 1);
            g.drawRoundRect(slideOffsets[1] + (1 * tileWidth) + 37, (7 * tileHeight)
                            - 10, (13 * tileWidth) + 40, (12 * tileHeight) - 66, 2, 2);
            g.setColor(45, 217, 1);
            g.drawRoundRect(slideOffsets[1] + (1 * tileWidth) + 1 + 37, (7 *
                    tileHeight) + 1 - 10, (13 * tileWidth) - 2 + 40, (12 *
                    tileHeight) - 2 - 66, 2, 2);
            // Tiles rows 7 to 14 of the lower panel, 2 px further right than the upper panel's
            // tiles.
            for(int row = 7; row < 15; row++)
            {
                for(int column = 1; column < 16 + 1; column++)
                {
                    g.drawImage(blockImage, slideOffsets[1] + (column << 4) + 34, (row <<
                                4) - 10, 0);
                }

            }

            g.setFont(font);
            if(title != null)
            {
                // The title is compared with == (reference identity), so only a title that is the
                // same String object as the literal selects an image.
                if(title == "High Scores")
                {
                    titleImage = Image.createImage("/highscores.png");
                }
                else if(title == "Controls")
                {
                    titleImage = Image.createImage("/controls.png");
                }
                else if(title == "Environments")
                {
                    titleImage = Image.createImage("/environments.png");
                }
                else if(title == "Modes")
                {
                    titleImage = Image.createImage("/modes.png");
                }
                else if(title == "About Us")
                {
                    titleImage = Image.createImage("/aboutus.png");
                }
                else if(title == "Disclaimer")
                {
                    titleImage = Image.createImage("/disclaimer.png");
                }
                // The title image is centered on the upper panel, so it slides in together with
                // that panel.
                g.drawImage(titleImage, (slideOffsets[0] + screenWidth / 2), textY +
                            55, Graphics.TOP | Graphics.HCENTER);
            }

            g.setColor(235, 205, 205);

            if(title == "High Scores")
            {

                // Switching to bold replaces the font field, so later frames and wrapText keep
                // using the bold font.
                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
                g.setFont(font);

                g.setColor(217, 232, 0);
                // Screen 1410 shows one table from records rows 0 to 4; screens 14110 to 14113
                // show per-lap tables.
                if(game.screenId == 1410)
                {

                    TextRenderer.drawText(g, "Time Achiever", slideOffsets[1] + (screenWidth / 2), 106, Graphics.HCENTER | Graphics.TOP);
                    for(int i = 0; i < 5; i++)
                    {

                        TextRenderer.drawText(g, "Track " + (i + 1), (slideOffsets[1] + 17) + 42, (145 + (i * 24)) - 30, Graphics.TOP | Graphics.LEFT);

                        TextRenderer.drawText(g, game.gameData.playerNames[i], (slideOffsets[1] + (screenWidth / 4) + 11) + 51, 145 + (i * 24) - 30, Graphics.TOP | Graphics.LEFT);

                        // Each record has three numeric fields drawn 25 px apart; fields 0 and 1
                        // get a trailing colon and field 2 does not.
                        for(int j = 0; j < 3; j++)
                        {
                            if(j < 2)
                            {
                                // Values of 9 or less get a leading "0": for 7 the "0" goes at x -
                                // 4 and "7:" at x + 4, while 12 is drawn as "12:" at x - 4. With
                                // the panel at 0, x for field 0 is 213 + 20 = 233.
                                if(game.gameData.records[i][0][j] <= 9)
                                {

                                    TextRenderer.drawText(g, "0", ((slideOffsets[1] + ((screenWidth * 2) / 3)) - 4) + (j * 25) + 20, (145 + (i * 24)) - 29, Graphics.TOP | Graphics.LEFT);

                                    TextRenderer.drawText(g, game.gameData.records[i][0][j] + ":", ((slideOffsets[1] + ((screenWidth * 2) / 3)) + 4) + (j * 25) + 20, (145 + (i * 24)) - 29, Graphics.TOP | Graphics.LEFT);
                                }
                                else
                                {
                                    TextRenderer.drawText(g, game.gameData.records[i][0][j] + ":", (slideOffsets[1] + ((screenWidth * 2) / 3) - 4) + (j * 25) + 20, (145 + (i * 24)) - 29, Graphics.TOP | Graphics.LEFT);
                                }

                            }
                            else if(game.gameData.records[i][0][j] <= 9)
                            {
                                TextRenderer.drawText(g, "0", ((slideOffsets[1] + ((screenWidth * 2) / 3)) - 4) + (j * 25) + 20, (145 + (i * 24)) - 29, Graphics.TOP | Graphics.LEFT);

                                TextRenderer.drawText(g, String.valueOf(game.gameData.records[i][0][j]), (slideOffsets[1] + ((screenWidth * 2) / 3) + 4) + (j * 25) + 20, (145 + (i * 24)) - 29, Graphics.TOP | Graphics.LEFT);
                            }
                            else
                            {
                                TextRenderer.drawText(g, String.valueOf(game.gameData.records[i][0][j]), (slideOffsets[1] + ((screenWidth * 2) / 3)) - 4 + (j * 25) + 20, (145 + (i * 24)) - 29, Graphics.TOP | Graphics.LEFT);
                            }
                        }

                    }

                }
                else if(game.screenId == 14110 || game.screenId == 14111 ||
                        game.screenId == 14112 || game.screenId == 14113)
                {
                    // The left and right arrows show that left and right keys cycle the lap
                    // tables.
                    g.drawImage(leftArrowImage, (slideOffsets[1] + 2 * tileWidth) + 170, (9 * tileHeight) - 44, 0);

                    g.drawImage(rightArrowImage, (slideOffsets[1] + 12 * tileWidth) + 70, (9 * tileHeight) - 44, 0);
                    // The last digit of the screen id picks the lap: 14110 gives 1 and 14113 gives
                    // 4.
                    int laps = game.screenId % 10 + 1;

                    TextRenderer.drawText(g, "Quick Race", slideOffsets[1] + (screenWidth / 2), 105, Graphics.TOP | Graphics.HCENTER);

                    TextRenderer.drawText(g, "Lap " + laps, slideOffsets[1] + (screenWidth / 2) + 80, 105, Graphics.TOP | Graphics.HCENTER);

                    for(int i = 0; i < 5; i++)
                    {

                        TextRenderer.drawText(g, "Track " + (i + 1), slideOffsets[1] + 60, (160 + (i * 24)) - 45, Graphics.TOP | Graphics.LEFT);
                        // Lap tables read rows laps*5 + i, so lap 1 uses rows 5 to 9 and lap 4
                        // uses rows 20 to 24.
                        TextRenderer.drawText(g, game.gameData.playerNames[i + (laps * 5)], slideOffsets[1] + (screenWidth / 4) + 51, (160 + (i * 24)) - 45, Graphics.TOP | Graphics.LEFT);

                        for(int j = 0; j < 3; j++)
                        {
                            if(j < 2)
                            {
                                if(game.gameData.records[i + (laps * 5)][0][j] <= 9)
                                {
                                    TextRenderer.drawText(g, "0", ((slideOffsets[1] + ((screenWidth * 2) / 3)) - 4) + (j * 25) + 20, (160 + (i * 24)) - 44, Graphics.TOP | Graphics.LEFT);

                                    TextRenderer.drawText(g, game.gameData.records[i + (laps * 5)][0][j] + ":", ((slideOffsets[1] + ((screenWidth * 2) / 3)) + 4) + (j * 25) + 20, (160 + (i * 24)) - 44, Graphics.TOP | Graphics.LEFT);
                                }
                                else
                                {
                                    TextRenderer.drawText(g, game.gameData.records[i + (laps * 5)][0][j] + ":", (slideOffsets[1] + ((screenWidth * 2) / 3) - 4) + (j * 25) + 20, (160 + (i * 24)) - 44, Graphics.TOP | Graphics.LEFT);
                                }

                            }
                            else if(game.gameData.records[i + (laps * 5)][0][j] <= 9)
                            {
                                TextRenderer.drawText(g, "0", ((slideOffsets[1] + ((screenWidth * 2) / 3)) - 4) + (j * 25) + 20, (160 + (i * 24)) - 44, Graphics.TOP | Graphics.LEFT);

                                TextRenderer.drawText(g, String.valueOf(game.gameData.records[i + (laps * 5)][0][j]), (slideOffsets[1] + ((screenWidth * 2) / 3) + 4) + (j * 25) + 20, (160 + (i * 24)) - 44, Graphics.TOP | Graphics.LEFT);
                            }
                            else
                            {
                                TextRenderer.drawText(g, String.valueOf(game.gameData.records[i + (laps * 5)][0][j]), (slideOffsets[1] + ((screenWidth * 2) / 3)) - 4 + (j * 25) + 20, (160 + (i * 24)) - 44, Graphics.TOP | Graphics.LEFT);
                            }

                        }

                    }

                }

            }
            else
            {
                // A single line is drawn centered at y = 160 with the Graphics font, and it does
                // not scroll.
                if(numItems == 1)
                {
                    textY = 160;
                    g.drawString(lines[0], screenWidth / 2, textY, Graphics.HCENTER | Graphics.TOP);
                }
                else
                {
                    // Text starts at 2 + 315 - scrollOffset; with scrollOffset at -40 that is 357,
                    // below the screen, so lines rise into view as run increases scrollOffset.
                    textY += 315;
                    textY -= scrollOffset;

                    int i;
                    // Drawing stops at the first line whose bottom would reach within 5 px of the
                    // screen's bottom edge.
                    for(i = firstItem; i < numItems && textY + lineHeight <
                            screenHeight - 5; i++)
                    {
                        TextRenderer.drawText(g, lines[i], 60, textY, Graphics.TOP | Graphics.LEFT);
                        textY += lineHeight;
                    }

                    visibleEnd = (byte) i;
                }

                g.setClip(0, 0, screenWidth, screenHeight);
                // The down arrow shows while lines remain below the visible ones.
                if(visibleEnd < numItems)
                {
                    g.drawImage(downArrowImage, slideOffsets[1] + getWidth() - 30, 225, Graphics.TOP | Graphics.LEFT);
                }

                // The up arrow shows once more than seven lines have been passed or when the last
                // line is visible.
                if(visibleEnd > 7 || visibleEnd == numItems)
                {
                    g.drawImage(upArrowImage, getWidth() - 30, 100, Graphics.TOP | Graphics.LEFT);
                }
            }

            g.setColor(0, 255, 0);
            // Frame 3 of the command bar strip marks the left soft key only when a left command is
            // set.
            if(leftCommand != null)
            {
                drawClippedImage(g, commandBarImage, 18, 14, 0, screenHeight -
                                 14, 3);
            }

        }

        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public final void run()
    {
        try
        {
            Thread thisThread = Thread.currentThread();

            // Clearing or replacing the thread field ends this loop after the current pass.
            while(thisThread == thread)
            {
                if(active)
                {

                    // Every third frame the bounce steps 0, 1, 2, 3, 2, 1, 0 and repeats;
                    // bounceDown stays true on the way down and is cleared at 0.
                    if(frameCount % 3 == 0)
                    {
                        if(bounceFrame < 3 && bounceDown == false)
                        {
                            bounceFrame++;
                        }
                        else if(bounceFrame > 0)
                        {
                            bounceFrame--;
                            bounceDown = true;
                        }
                        if(bounceFrame == 0)
                        {
                            bounceDown = false;
                        }
                    }

                    // The upper panel steps 320, 304, … 16, 0 and stops once below tileWidth; the
                    // lower panel mirrors this from -320 to 0.
                    if(slideOffsets[0] >= tileWidth)
                    {
                        slideOffsets[0] -= 16;
                    }
                    if(slideOffsets[1] < 0)
                    {
                        slideOffsets[1] += 16;
                    }
                    if(running)
                    {
                        // Holding down raises speed to at most 3 (5 px per frame). After release
                        // the latch lets speed fall back by one per frame, and the latch clears
                        // once speed reaches 0.
                        if(downHeld)
                        {

                            if(speed < 3)
                            {
                                speed++;
                            }
                        }
                        else if(speed > 0 && downLatched)
                        {
                            speed--;
                        }
                        else
                        {
                            downLatched = false;
                        }

                        // Fast scroll back, down to speed -8 (-6 px per frame), works only after a
                        // forward line step and while firstItem is above 0.
                        if(upHeld && advanced &&
                                firstItem != 0)
                        {
                            if(speed > -8)
                            {
                                speed--;
                            }
                        }
                        else
                        {
                            // Otherwise, with the up key held before a latch is set and no more
                            // than eight lines visible, speed jumps to -2, which stops the 2 px
                            // drift.
                            if(upLatched == false && visibleEnd <= 8 &&
                                    upHeld)
                            {
                                speed = -2;
                            }
                            else
                            {

                                if(upLatched == false && visibleEnd <= 8 &&
                                        downHeld == false &&
                                        upHeld == false)
                                {
                                    speed = 0;
                                }
                            }

                            // A negative speed left from an up press climbs back by one per frame
                            // while the latch holds; the latch is cleared once speed is no longer
                            // negative.
                            if(speed < 0 && upLatched)
                            {
                                speed++;

                            }
                            else
                            {
                                upLatched = false;
                            }
                        }

                        // The base +2 px keeps text creeping upward even with no key held.
                        scrollOffset += 2 + speed;
                        // With up held, scrollOffset at or below lineHeight + 150 and firstItem
                        // above 0, one earlier line is brought back and scrollOffset grows by
                        // lineHeight so text does not jump. With lineHeight 17 the threshold is
                        // 167.
                        if(!(scrollOffset > lineHeight + 150 || firstItem <=
                                0))
                        {
                            if(upHeld)
                            {
                                firstItem--;
                                scrollOffset += lineHeight;
                            }
                        }
                        else
                        {
                            // At lineHeight + 185 (202 when lineHeight is 17), the top line is
                            // dropped and scrollOffset shrinks by lineHeight, so text keeps its
                            // position on screen.
                            if(scrollOffset >= lineHeight + 185)
                            {
                                advanced = true;
                                firstItem++;
                                scrollOffset -= lineHeight;
                            }
                        }
                        // When visibleEnd - 1 reaches maxItems the animation stops and
                        // game.showScreen gets screenId / 10, so 1410 leads to 141.
                        if(maxItems <= visibleEnd - 1)
                        {

                            active = false;
                            game.showScreen(game.screenId / 10);

                        }
                    }
                    frameCount++;
                    // A 30 ms timed wait sets the frame pace; repaint followed by serviceRepaints
                    // makes paint run before the next step.
                    pause(30);
                    repaint();
                    serviceRepaints();
                }
                else
                {
                    // While inactive the arrow images are dropped and the thread blocks until
                    // notified.
                    upArrowImage = null;
                    downArrowImage = null;
                    pause(0);
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void pause(int time)
    {
        try
        {
            synchronized(this)
            {
                // 0 waits until notified, -1 wakes one waiting thread, and any other value waits
                // at most that many milliseconds. All three run inside synchronized(this), as wait
                // and notify require.
                if(time == 0)
                {
                    wait();
                }
                else
                {
                    if(time == -1)
                    {
                        notify();
                    }
                    else
                    {
                        wait(time);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Clears the slot only when cmd is the same object as the stored left or right command.
     */
    public final void removeCommand(Command cmd)
    {
        if(cmd == leftCommand)
        {
            leftCommand = null;
        }
        else if(cmd == rightCommand)
        {
            rightCommand = null;
        }
    }

    /**
     * BACK, CANCEL and EXIT commands go to the right soft key slot and all other types to the
     * left, replacing the slot's earlier command. They are kept here and not passed to the
     * superclass.
     */
    public final void addCommand(Command cmd)
    {
        int type;
        if((type = cmd.getCommandType()) == Command.BACK ||
                type == Command.CANCEL || type == Command.EXIT)
        {
            rightCommand = cmd;
        }
        else
        {
            leftCommand = cmd;
        }
    }

    public final void setCommandListener(CommandListener l)
    {
        commandListener = l;
    }

    /**
     * Splits text into lines no wider than screenWidth - width("M") - textMargin - 30 px, breaking
     * at spaces, and starts a new line at each '\r' or '\n'. A word too long for an empty line is
     * split at the character that overflows.
     */
    public final void wrapText(String text)
    {
        int beginIndex = 0;
        int lineWidth = 0;

        int wordWidth = 0;

        // With a 7 px "M" the limit is 320 - 7 - 125 = 188, and the overflow test allows 158 px.
        int lineLimit = screenWidth - font.stringWidth("M") - textMargin;

        firstItem = 0;
        numItems = 0;
        lines[numItems] = "";
        // A null text becomes the word "null"; the trailing space makes the loop flush the final
        // word.
        char chars[] = (String.valueOf(text) + " ").toCharArray();
        boolean wordOnLine = false;
        for(int i = 0; i < chars.length; i++)
        {
            wordWidth += font.charWidth(chars[i]);
            // A line break closes the current line with the pending text, so "\r\n" also yields an
            // empty line between them.
            if(chars[i] == '\r' || chars[i] == '\n')
            {

                lines[numItems] = (new StringBuffer()).append(lines[numItems]).
                              append(new String(chars, beginIndex, i - beginIndex)).
                              toString();

                numItems++;
                growItemArray(numItems);

                lines[numItems] = "";
                lineWidth = 0;
                wordWidth = 0;
                beginIndex = i + 1;
                continue;
            }
            // A space commits the pending word plus the space to the current line, and the line
            // width is then measured from the stored string.
            if(chars[i] == ' ')
            {

                lines[numItems] = (new StringBuffer()).append(lines[numItems]).
                              append(new String(chars, beginIndex, i - beginIndex)).
                              append(" ").toString();
                wordWidth = 0;
                lineWidth = font.stringWidth(lines[numItems]);
                beginIndex = i + 1;
                wordOnLine = true;
                continue;
            }
            // The pending word still fits, so keep scanning.
            if(lineWidth + wordWidth <= lineLimit - 30)
            {
                continue;
            }
            // When the line already holds a word, the pending word up to the current character
            // starts a new line; otherwise the overlong word is cut here.
            if(wordOnLine)
            {
                numItems++;
                growItemArray(numItems);

                lines[numItems] = new String(chars, beginIndex, i -
                                         beginIndex);
                wordOnLine = false;

            }
            else
            {
                // The overlong word's part so far closes this line, and an empty next line is
                // opened.
                lines[numItems] = (new StringBuffer()).append(lines[numItems]).
                              append(new String(chars, beginIndex, i - beginIndex)).
                              toString();

                numItems++;
                growItemArray(numItems);

                lines[numItems] = "";
            }
            // The overflowing character becomes the start of the pending word on the new line.
            wordWidth = font.charWidth(chars[i]);
            lineWidth = font.stringWidth(lines[numItems]);
            beginIndex = i;
        }

        // Counts the last line, which needs no break to end, so numItems is the number of lines.
        numItems++;
        growItemArray(numItems);

        // Cast to byte, so text wrapping into more than 127 lines wraps this count around.
        maxItems = (byte)numItems;
    }

    /**
     * Grows lines by five slots when index has reached its length, so lines[index] can be written.
     * Every caller passes the new count one past the last filled slot.
     */
    private void growItemArray(int index)
    {
        if(index == lines.length)
        {
            String tempItems[] = new String[lines.length + 5];
            System.arraycopy(lines, 0, tempItems, 0, lines.length);
            lines = tempItems;
            System.gc();
        }
    }

    /**
     * Any key release clears both held flags; the latched flags stay for run to unwind.
     */
    public final void keyReleased(int key)
    {
        downHeld = false;
        upHeld = false;
    }

    /**
     * Direction keys only set flags; scrolling itself happens in run on the next frame.
     */
    public final void keyPressed(int key)
    {
        // Key code -2 or 98 counts as down and -1 or 116 as up; both set a held flag and a latch.
        if(key == -2 || key == 98)
        {
            downHeld = true;
            downLatched = true;
        }
        if(key == -1 || key == 116)
        {
            upHeld = true;
            upLatched = true;
        }

        // Soft keys and lap switching are handled only while shown, except on the "High Scores"
        // title.
        if(hidden == false || title == "High Scores")
        {
            // Key code -6 fires the left command and -7 the right command, with a sound on the
            // right. Either one stops the animation.
            if(key == -6)
            {
                if(leftCommand != null && commandListener != null)
                {
                    commandListener.commandAction(leftCommand, this);
                    active = false;
                }
            }
            else if(key == -7 && rightCommand != null && commandListener != null)
            {
                game.playSound(5);
                commandListener.commandAction(rightCommand, this);
                active = false;
            }

            // On lap tables, LEFT or RIGHT cycles 14110 to 14113 with wrap-around, so LEFT on
            // 14110 goes to 14113.
            if(game.screenId >= 14110 && game.screenId <= 14113)
            {
                switch(getGameAction(key))
                {
                case Canvas.LEFT:
                case 102:
                    game.screenId--;
                    if(game.screenId < 14110)
                    {
                        game.screenId = 14113;
                    }
                    repaint();
                    break;
                case Canvas.RIGHT:
                case 104:
                    game.screenId++;
                    if(game.screenId > 14113)
                    {
                        game.screenId = 14110;
                    }
                    repaint();
                    break;
                }
            }
        }
        repaint();

    }

    /**
     * Loads the images, resets the slide, scroll and key state, and wakes the thread. Any image
     * that fails to load leaves its field null, because the exception is swallowed.
     */
    public final void showNotify()
    {
        try
        {
            game.playSound(5);

            // Images load only if every earlier one succeeded, since the first failure skips the
            // rest of the block.
            backgroundImage = Image.createImage("/menu.jpg");
            upArrowImage = Image.createImage("/uparrow.png");
            downArrowImage = Image.createImage("/downarrow.png");
            headlightImage = Image.createImage("/headlight.png");
            reflectionImage = Image.createImage("/reflaction.png");
            blockImage = Image.createImage("/block.png");
            commandBarImage = Image.createImage("/command.png");
            rightArrowImage = Image.createImage("/rightarrow.png");
            leftArrowImage = Image.createImage("/leftarrow.png");
        }
        catch(Exception exception)
        {

        }

        downHeld = false;
        upHeld = false;
        slideOffsets[0] = screenWidth;
        slideOffsets[1] = -screenWidth;
        // Starting at -40 keeps text below the screen for the first frames while the panels slide
        // in.
        scrollOffset = -40;

        visibleEnd = 0;
        active = true;
        // Wakes the thread blocked in pause(0); active is already true, so it animates as soon as
        // it runs.
        synchronized(this)
        {
            notify();
        }
        // running is set after the notify, so the first frame may animate before scrolling starts.
        running = true;
        hidden = false;
    }

    /**
     * Stops the animation and scrolling, marks the canvas hidden and drops every loaded image. The
     * thread then blocks on its next pass, and showNotify must reload the images before anything
     * draws again.
     */
    public final void hideNotify()
    {
        hidden = true;
        active = false;
        running = false;
        headlightImage = null;
        reflectionImage = null;
        blockImage = null;
        upArrowImage = null;
        downArrowImage = null;
        backgroundImage = null;
        titleImage = null;
        commandBarImage = null;
        rightArrowImage = null;
        leftArrowImage = null;
        // Clearing advanced means fast scroll back stays locked after the next showNotify until
        // text has moved forward a line.
        advanced = false;
        System.gc();
    }

}
