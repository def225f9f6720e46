/*
 * Draws a full-screen animated menu: a sliding header box, one or two framed panels, a scrolling
 * item list, and extra content chosen by `game.screenId` (car stats, track picker, lap picker, key
 * help or a text box). `showNotify` loads the images and starts or wakes a worker thread. On each
 * pass the worker advances the shared animation fields (arrow shifts, headlight bounce, car frame,
 * slide offsets, idle intro) and calls `repaint`, and `paint` only reads them. `keyPressed` moves
 * the list selection or the car, track or lap choice, and forwards select, back and soft-key
 * presses to the registered `CommandListener`. `hideNotify` drops the images and clears `visible`,
 * which parks the worker in `wait()` until the next show notifies it. After 40 seconds without a
 * key, `paint` shows a looping intro instead of the menu until the next key press.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class MenuCanvas extends Canvas implements Runnable {
	private int screenWidth = 320;
	private int screenHeight = 240;
	private int maxItems = 20;
	/**
	 * Top of the first list row: 240 / 3 + 25 = 105 px.
	 */
	private int listTop = screenHeight / 3 + 25;
	/**
	 * Extra space between list rows: 240 / 25 = 9 px, so each row is 11 + 9 = 20 px tall.
	 */
	private int lineGap = screenHeight / 25;
	private Thread thread;
	private DragRacing game;
	private CommandListener commandListener;
	private String title;
	private Image[] trackImages;

	/**
	 * Number of filled slots in `items`; the list window and the up/down wrap-around both use it.
	 */
	int itemCount = 0;
	int selectedIndex = 0;

	private int anchor = Graphics.TOP | Graphics.LEFT;
	private String[] items = new String[maxItems];
	/**
	 * `windowStart` and `windowEnd` are the inclusive indices of the list rows that `paint` draws;
	 * `clampWindow` keeps `selectedIndex` inside them.
	 */
	private int windowStart = 0;
	private int windowEnd = 0;
	/**
	 * Pixel size of one layout cell; the box tables below are in cells, so a box x of 1 means 16
	 * px.
	 */
	private byte cellSize = 16;
	private byte rowUnit = 16;
	private byte carClipWidth = 31;
	private byte carClipHeight = 31;
	private Command leftCommand;
	private Command backCommand;
	private Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private int fontHeight = 11;
	/**
	 * Rows that fit below `listTop`: (240 − 105) / (11 + 9) = 6. It depends on the fields above it
	 * being set first.
	 */
	private int visibleRows = (screenHeight - listTop) / (fontHeight + lineGap);
	private Image menuBackground = null;
	private Image headlightImage;
	private Image reflectionImage;
	private Image blockImage;
	private Image lockImage;
	private Image listLeftArrow;
	private Image listRightArrow;
	private Image[] backgroundImages;
	private Image titleImage;
	private Image commandImage;
	private boolean visible;
	/**
	 * Time of the last key press; `run` compares it with the current time to start the idle intro.
	 */
	private long lastInputTime;
	private long now;
	private long idleTime;
	/**
	 * Per-frame x shifts of the four selection arrows, copied from the shift tables by `run`.
	 */
	private int leftOuterShift;
	private int leftInnerShift;
	private int rightOuterShift;
	private int rightInnerShift;
	/**
	 * Frame index for the headlight and reflection strips, rising 0 to 3 and back to 0.
	 */
	private byte bounceLevel = 0;
	/**
	 * Highest car index and highest track index; each goes up to 4 once an extra car or track has
	 * been loaded into slot 4.
	 */
	private byte maxCarIndex = 3;
	private byte maxTrackIndex = 3;
	private Image[] carImages;
	private Image arrowRightImage;
	private Image arrowLeftImage;
	private Image menuCarImage;
	private Image accelImage;
	private Image gripImage;
	private Image steeringImage;
	private Image barImage;
	TextBoxCanvas textBox;
	private boolean bounceDown = false;
	/**
	 * Seven animation steps of {outer, inner} x shift for the arrows left and right of the
	 * selected row; `run` steps through rows 0 to 6 and wraps.
	 */
	private byte[][] leftArrowShifts = { { 6, 2 }, { 4, 2 }, { -4, -2 }, { -6, -2 }, { 2, -2 }, { 2, -2 }, { 14, -2 } };
	private byte[][] rightArrowShifts = { { -6, -2 }, { -4, -2 }, { 4, 2 }, { 6, 2 }, { -2, 2 }, { -2, 2 }, { -14, 2 } };
	/**
	 * Car shown on the car screens, 0..maxCarIndex; it indexes `carImages` and the three
	 * bar-length tables.
	 */
	public byte carIndex = 0;
	/**
	 * Frame of the car image strip, counted down from 31 to 0 and wrapped by `run`.
	 */
	private byte carFrame = 0;
	/**
	 * Column-wise table: row 0 is a screen id, row 1 the number of panels on that screen, and row
	 * 2 the index of its first panel in the box tables. `loadPanelLayout` reads it.
	 */
	private int[][] panelLayouts = { { 1, 10, 101, 1010, 10100, 101000, 11, 111, 1110, 11100, 111000, 1110000, 12, 122, 1220, 121, 1210, 13, 14, 15, 151, 1511 },
			{ 1, 1, 2, 2, 1, 1, 1, 1, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 },
			{ 2, 12, 4, 8, 22, 16, 12, 20, 4, 8, 22, 16, 12, 2, 2, 2, 2, 2, 14, 14, 12, 24 } };
	private int panelCount;
	private int firstPanel;
	/**
	 * X offsets of the three layers (header, first panel, second panel). Each starts a full screen
	 * width away and `run` moves it 16 px per frame until it reaches 0, giving the slide-in
	 * effect.
	 */
	private int[] slideOffsets = { screenWidth, -screenWidth, screenWidth };
	/**
	 * Layer currently being drawn by `paint`; it selects the entry of `slideOffsets`.
	 */
	private int layerIndex = 0;
	/**
	 * Box tables in cells, used in pairs. An even index is a frame drawn from (startX, startY)
	 * with size (width, height). The next odd index is a block fill covering columns
	 * startX..width−1 and rows startY..height−1. Example for index 1: columns 1..13 and rows 4..5,
	 * so 13 × 2 blocks.
	 */
	private byte[] boxStartX = { 1, 1, 1, 1, 1, 1, 10, 10, 1, 1, 8, 8, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	private byte[] boxStartY = { 4, 4, 7, 7, 7, 7, 15, 15, 7, 7, 15, 15, 7, 7, 7, 7, 7, 7, 15, 15, 7, 7, 7, 7, 7, 7 };
	private byte[] boxWidths = { 13, 14, 13, 14, 11, 12, 4, 14, 10, 11, 6, 14, 13, 14, 13, 14, 8, 9, 13, 14, 6, 7, 11, 12, 13, 14 };
	private byte[] boxHeights = { 2, 6, 12, 14, 12, 14, 3, 14, 12, 14, 4, 14, 9, 11, 12, 14, 2, 9, 2, 14, 4, 11, 12, 14, 18, 14 };
	/**
	 * Track descriptions indexed by `selectedTrack − 1`. Slot 4 is overwritten with the extra
	 * track's text read by `run`.
	 */
	private String[] descriptions = { "Race through the \nforest which is full \nof lush greenery. But \nlookout for the deadly \ntwists and turns.", "Slide and ride through \nthe dangerous and \nslippery Ice. This \ntrack will definitely \ncool you off.",
			"Ride through this \nburning hot track as \nyou race for victory. \nWatchout for those \ndesert storms.",
			"Race through the countryside filled with \ntrees and curves. \nLookout for the \nPedestrians.", "" };
	/**
	 * Track shown on the track screens, 1-based, from 1 to maxTrackIndex + 1.
	 */
	byte selectedTrack = 1;
	/**
	 * Five-row by three-column cell masks, one per lap count 1 to 4; `drawShapeMask` fills each
	 * cell that holds 1.
	 */
	private byte[][] shapeMaskOne = { { 1, 1, 0 }, { 0, 1, 0 }, { 0, 1, 0 }, { 0, 1, 0 }, { 0, 1, 0 } };
	private byte[][] shapeMaskTwo = { { 1, 1, 1 }, { 0, 0, 1 }, { 1, 1, 1 }, { 1, 0, 0 }, { 1, 1, 1 } };
	private byte[][] shapeMaskThree = { { 1, 1, 1 }, { 0, 0, 1 }, { 1, 1, 1 }, { 0, 0, 1 }, { 1, 1, 1 } };
	private byte[][] shapeMaskFour = { { 1, 0, 1 }, { 1, 0, 1 }, { 1, 1, 1 }, { 0, 0, 1 }, { 0, 0, 1 } };
	/**
	 * Bar lengths in cells for each car index: top for the bar at row 8, middle for row 10, bottom
	 * for row 12. For example, car 0's top bar is 5 × 16 = 80 px wide.
	 */
	byte[] barLengthMiddle = { 4, 3, 5, 2, 5 };
	byte[] barLengthTop = { 5, 4, 5, 4, 5 };
	byte[] barLengthBottom = { 4, 6, 3, 5, 3 };
	/**
	 * True while the header layer is still sliding in; `keyPressed` ignores navigation while it is
	 * set.
	 */
	private boolean slideComplete = false;
	private int arrowStep = 0;
	/**
	 * Set after 40 s without input. `paint` then shows the intro, and the next key only clears it.
	 */
	private boolean idleTriggered;
	private int sleepMillis;
	private boolean pendingFlag = false;
	private int frameCounter = 0;
	/**
	 * X of the intro car, moved 15 px left every fifth frame and reset to the screen width once it
	 * reaches −177 or less.
	 */
	private int introX = 240;
	private byte introFrame = 0;
	private int patternRow;
	private int patternColumn;
	/**
	 * Pixel size of one lap-mask cell.
	 */
	private int patternCell = 8;
	/**
	 * Lap count chosen on screen 111, kept within 1..4.
	 */
	byte selectedLap = 1;

	/**
	 * Looks up `game.screenId` in row 0 of `panelLayouts` and copies that column's panel count and
	 * first box index. The last match wins. With no match, the previous values stay, so the panels
	 * of the last matched screen are drawn.
	 */
	private void loadPanelLayout() {
		try {
			for (int index = 0; index < 22; index++) {
				if (panelLayouts[0][index] == game.screenId) {
					panelCount = panelLayouts[1][index];
					firstPanel = panelLayouts[2][index];
				}
			}
			System.out.println("in set value loopCounte  " + panelCount + " strat loop  " + firstPanel);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Moves the visible window so `selectedIndex` stays on screen. Example with 6 visible rows and
	 * window 0..5: selecting 6 gives end 6 and start 1. The final clamps keep both ends within
	 * 0..itemCount−1, so an empty or short list never indexes past its items.
	 */
	private void clampWindow() {
		if (selectedIndex < windowStart) {
			windowStart = selectedIndex;
			windowEnd = windowStart + visibleRows - 1;
		} else if (selectedIndex > windowEnd) {
			windowEnd = selectedIndex;
			windowStart = windowEnd - visibleRows + 1;
		} else if (windowEnd - windowStart < visibleRows - 1) {
			windowStart--;
		}

		if (windowEnd >= itemCount)
			windowEnd = itemCount - 1;

		if (windowStart < 0)
			windowStart = 0;
	}

	/**
	 * Every key goes to the text box first and restarts the idle timer, even when the menu ignores
	 * the key.
	 */
	public final void keyPressed(int key) {
		textBox.handleKey(key);
		lastInputTime = System.currentTimeMillis();

		// The first key after the idle intro only dismisses it.
		if (idleTriggered) {
			idleTriggered = false;
			return;
		}

		// Navigation is accepted only once the header slide has settled.
		if (!slideComplete) {
			switch (getGameAction(key)) {
			case Canvas.UP:
			case 't': {
				if (itemCount > 0) {
					// Wraps upward without a negative result: with 5 items and selection 0, (−1 %
					// 5 + 5) % 5 = 4.
					selectedIndex = ((selectedIndex - 1) % itemCount + itemCount) % itemCount;
					clampWindow();
					game.playSound(5);
				}
				break;
			}

			case Canvas.LEFT:
			case 'f': {
				// On the car screens, left cycles the car down, wrapping from 0 to maxCarIndex.
				if (game.screenId == 101 || game.screenId == 1110) {
					carIndex--;
					if (carIndex < 0) {
						carIndex = maxCarIndex;
					} else if (carIndex > maxCarIndex) {
						carIndex = 0;
					}
				} else if (game.screenId == 1010 || game.screenId == 11100) {
					selectedTrack--;
					if (selectedTrack < 1) {
						selectedTrack = (byte) (maxTrackIndex + 1);
					} else if (selectedTrack > maxTrackIndex + 1) {
						selectedTrack = 1;
					}
				}
				else if(game.screenId == 111){
					if(selectedLap > 1){
						selectedLap--;
					}else{
						selectedLap = 4;
					}
				}
				break;
			}

			case Canvas.DOWN:
			case 'b': {
				if (itemCount > 0) {
					// Wraps downward: the last index goes back to 0.
					selectedIndex = (selectedIndex + 1) % itemCount;
					clampWindow();
					game.playSound(5);
				}
				break;
			}

			case Canvas.RIGHT:
			case 'h': {
				// Mirror of the left key: car, track or lap moves up and wraps to its lowest
				// value.
				if (game.screenId == 101 || game.screenId == 1110) {
					carIndex++;
					if (carIndex < 0) {
						carIndex = maxCarIndex;
					} else if (carIndex > maxCarIndex) {
						carIndex = 0;
					}
				} else if (game.screenId == 1010 || game.screenId == 11100) {
					selectedTrack++;
					if (selectedTrack < 1) {
						selectedTrack = (byte) (maxTrackIndex + 1);
					} else if (selectedTrack > maxTrackIndex + 1) {
						selectedTrack = 1;
					}
				}else if(game.screenId == 111){
					if(selectedLap < 4){
						selectedLap++;
					}else{
						selectedLap = 1;
					}
				}
				break;
			}

			case Canvas.FIRE:
			case 'g': {
				// Fire does nothing on screens 101000 and 1110000, where the text box is shown.
				if (game.screenId != 101000 && game.screenId != 1110000) {
					game.playSound(5);
					// On the track screens a locked track blocks selection. Without full unlock
					// the limit is `openTracks`, with it the limit is `unlockedTracks`. For
					// example, with `openTracks` 2, track 3 (index 2) is rejected.
					if ((game.screenId == 1010 || game.screenId == 11100)
							&& ((!game.game.saveData.unlockedAll && (selectedTrack - 1 >= game.game.saveData.openTracks))
									|| (game.screenId == 1010 || game.screenId == 11100) && (game.game.saveData.unlockedAll && (selectedTrack - 1 >= game.game.saveData.unlockedTracks)))) {
						break;
					}

					// The menu reports fire as the list SELECT command and passes itself as the
					// displayable.
					if (commandListener != null) {
						commandListener.commandAction(List.SELECT_COMMAND, this);
					}

					// Resets the slide so the next screen animates in. The layout is reloaded
					// after the listener has run, so it reads the screen id the listener leaves.
					slideOffsets[0] = screenWidth;
					slideOffsets[1] = -screenWidth;
					slideOffsets[2] = screenWidth;
					loadPanelLayout();
				}
				break;
			}
			}

			// A second switch on the raw key code, run for the same key after the game-action
			// switch: −7 triggers the back command and −6 the left command.
			switch (key) {
			case -7:
				if (game.screenId != 101000 && game.screenId != 1110000) {
					game.playSound(5);
					if (backCommand != null && commandListener != null) {
						commandListener.commandAction(backCommand, this);
					}

					slideOffsets[0] = screenWidth;
					slideOffsets[1] = -screenWidth;
					slideOffsets[2] = screenWidth;
					loadPanelLayout();
				}
				break;

			case -6:
				// The left command is blocked only on a track screen whose selected track is
				// locked; the lock rule is the same as for fire.
				if ((game.screenId != 1010 && game.screenId != 11100)
						|| (!game.game.saveData.unlockedAll && (selectedTrack - 1 < game.game.saveData.openTracks))
						|| (game.screenId != 1010 && game.screenId != 11100)
						|| (game.game.saveData.unlockedAll && (selectedTrack - 1 < game.game.saveData.unlockedTracks))) {
					game.playSound(5);
					if (leftCommand != null && commandListener != null) {
						commandListener.commandAction(leftCommand, this);
					}

					slideOffsets[0] = screenWidth;
					slideOffsets[1] = -screenWidth;
					slideOffsets[2] = screenWidth;
					loadPanelLayout();
				}
				break;
			}
		}
	}

	/**
	 * Full-screen mode gives the canvas the whole display, including the strip where `paint` draws
	 * its own command icons.
	 */
	public MenuCanvas(String title, DragRacing game) {
		System.getProperty("fileconn.dir.photos");

		this.title = title;
		setFullScreenMode(true);
		this.game = game;

		textBox = new TextBoxCanvas(32, 122, 90, 20, 8, 0);

	}

	/**
	 * Treats `image` as a horizontal strip of frames, each `width` pixels wide, and draws frame
	 * `index` at (x, y). It clips to one frame, 2 px taller than `height`, and shifts the strip
	 * left by index × width. Example: width 66 and index 2 put the strip at x − 132. The clip is
	 * then reset to the full 320 × 240 screen.
	 */
	public static void drawClippedImage(Graphics g, Image image, int width, int height, int x, int y, int index) {
		g.setClip(x, y, width, height + 2);
		g.drawImage(image, x - index * width, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 320, 240);
	}

	/**
	 * Worker loop that keeps running while `thread` still refers to this thread. While visible, it
	 * updates every animation field, sleeps and repaints. While hidden, it waits until
	 * `showNotify` notifies it. An exception is printed and the loop carries on.
	 */
	public final void run() {
		Thread thisThread = Thread.currentThread();

		while (thisThread == thread) {
			try {
				if (visible) {
					if (arrowStep < 7) {
						leftOuterShift = leftArrowShifts[arrowStep][0];
						leftInnerShift = leftArrowShifts[arrowStep][1];
						rightOuterShift = rightArrowShifts[arrowStep][0];
						rightInnerShift = rightArrowShifts[arrowStep][1];
						arrowStep++;
					} else {
						arrowStep = 0;
						leftOuterShift = leftArrowShifts[arrowStep][0];
						leftInnerShift = leftArrowShifts[arrowStep][1];
						rightOuterShift = rightArrowShifts[arrowStep][0];
						rightInnerShift = rightArrowShifts[arrowStep][1];
					}

					// Every third frame the bounce climbs 0, 1, 2, 3, then falls 2, 1, 0. Reaching
					// 0 clears `bounceDown`, so the climb starts again.
					if (frameCounter % 3 == 0) {
						if (bounceLevel < 3 && !bounceDown) {
							bounceLevel++;
						} else if (bounceLevel > 0) {
							bounceLevel--;
							bounceDown = true;
						}
						if (bounceLevel == 0) {
							bounceDown = false;
						}
					}

					carFrame--;
					if (carFrame < 0) {
						carFrame = 31;
					} else if (carFrame > 31) {
						carFrame = 0;
					}

					// Layers 0 and 2 move left and layer 1 moves right, 16 px per frame. Each
					// stops at 0 because 320 is a multiple of 16.
					if (slideOffsets[0] >= cellSize) {
						slideOffsets[0] -= 16;
					}

					if (slideOffsets[1] < 0) {
						slideOffsets[1] += 16;
					}

					if (slideOffsets[2] >= cellSize) {
						slideOffsets[2] -= 16;
					}

					now = System.currentTimeMillis();
					idleTime = now - lastInputTime;

					// Adding the idle time sets `lastInputTime` to now, so the 40 s timer restarts
					// from this moment.
					if (idleTime >= 40000 && !idleTriggered) {
						lastInputTime += idleTime;
						idleTriggered = true;
					}

					// Every fifth frame while idle, the intro car moves left and its frame cycles
					// 0, 1, 2.
					if (idleTriggered && frameCounter % 5 == 0) {
						if (introX > -177) {
							introX -= 15;
						} else {
							introX = screenWidth;
						}

						if (introFrame < 2) {
							introFrame++;
						} else {
							introFrame = 0;
						}
					}

					// While the header still sits at 16 px or more, the layer is sliding. The text
					// box is rebuilt to follow layer 1, and frames run every 10 ms instead of 30
					// ms. `frameCounter` only advances once the slide has settled.
					if (slideOffsets[0] >= cellSize) {
						slideComplete = true;
						textBox = new TextBoxCanvas(42 + slideOffsets[1], 122, 120, 20, 6, 0);
						sleepMillis = 10;
					} else {
						slideComplete = false;
						sleepMillis = 30;
						if (game.screenId == 1010 || game.screenId == 11100) {
							game.gameData.parseLevels();
							if (game.gameData.levelData != null) {
								// Loads the extra fifth track once. Slot 4 stays empty until an
								// image is created, so a failure retries on the next frame.
								extraTrack: if (trackImages[4] == null) {
									int headerRead = 0;
									int trackCount = 0;
									int[] trackData = null;
									int writeIndex = 0;
									int lineIndex = 0;
									maxTrackIndex = 4;

									// '#'-separated: a track count, then the section lengths of the extra track
									DelimitedReader reader = new DelimitedReader(game.gameData.levelData);
									while (!reader.atEnd) {
										String data = reader.readUntil('#');
										if (!data.equals("")) {
											// The first non-empty field is the track count; a
											// count of 0 keeps four tracks and leaves the labelled
											// block.
											if (headerRead == 0 && (trackCount = Integer.parseInt(data)) == 0) {
												maxTrackIndex = 3;
												break extraTrack;
											}
											// `lineIndex` counts the header too, so fields 1 to
											// count × 6 are stored and any later fields are
											// skipped.
											if (lineIndex <= trackCount * 6) {
												if (headerRead == 0) {
													headerRead = 1;
													trackData = new int[trackCount * 6];
												} else {
													trackData[writeIndex++] = Integer.parseInt(data);
												}
											}
											lineIndex++;
										}
									}

									// The offset into `trackText` is 1 plus every stored length
									// except the last two. The second-to-last length is the
									// description, and the last is the thumbnail bytes that follow
									// it. Example with one track and lengths a, b, c, d, e, f: the
									// description starts at 1 + a + b + c + d and is e characters
									// long, followed by f characters of image data.
									int dataOffset = 1;
									int index = 0;
									while (index < trackData.length - 2) {
										dataOffset += trackData[index++];
									}
									descriptions[4] = game.gameData.trackText.substring(dataOffset, trackData[index] + dataOffset);
									int imageOffset = trackData[index] + dataOffset;
									index++;
									byte[] thumbData = game.gameData.trackText.substring(imageOffset, trackData[index] + imageOffset).getBytes();
									try {
										trackImages[4] = Image.createImage(thumbData, 0, thumbData.length);
									} catch (Exception ex2) {
									}
								}
							}
						}
						frameCounter++;
					}
					sleepOrWake(sleepMillis);
					repaint();
				} else {
					sleepOrWake(0);
				}
			} catch (Exception ex) {
				System.out.println("error in menu run");
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Single monitor helper: 0 waits until notified, −1 notifies one waiter, and any other value
	 * waits at most that many milliseconds. A notify from `showNotify` can also end a timed wait
	 * early.
	 */
	private void sleepOrWake(int mode) {
		try {
			synchronized (this) {
				if (mode == 0) {
					wait();
				} else if (mode == -1) {
					notify();
				} else {
					wait(mode);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void showNotify() {
		// the emulator shows the menu again when the next menu uses the same canvas: a phone does not
		if (isShown()) {
			return;
		}
		// Each show starts on the first track, with all three layers off-screen so they slide in
		// again.
		selectedTrack = 1;
		slideOffsets[0] = screenWidth;
		slideOffsets[1] = -screenWidth;
		slideOffsets[2] = screenWidth;
		loadPanelLayout();

		// The images are loaded in two separate try blocks. A failure in the first group does not
		// stop the car, track and arrow images from loading, but within a group, a failed image
		// leaves it and every later image in that group null.
		try {
			menuBackground = Image.createImage("/menu.jpg");
			headlightImage = Image.createImage("/headlight.png");
			reflectionImage = Image.createImage("/reflaction.png");
			blockImage = Image.createImage("/block.png");
			lockImage = Image.createImage("/lock.png");
			commandImage = Image.createImage("/command.png");
		} catch (Exception ex) {
		}

		try {
			maxCarIndex = 3;
			// Five slots for cars and tracks: slots 0 to 3 come from resources, and slot 4 is kept
			// for the extra car or track read from game data.
			carImages = new Image[5];
			for (int index = 0; index < 4; index++) {
				carImages[index] = Image.createImage("/car" + (index + 1) + ".png");
			}

			trackImages = new Image[5];
			for (int index = 0; index < 4; index++) {
				trackImages[index] = Image.createImage("/track" + (index + 1) + ".png");
			}

			backgroundImages = new Image[3];
			for (int index = 0; index < 3; index++) {
				backgroundImages[index] = Image.createImage("/" + (index + 1) + ".jpg");
			}

			arrowRightImage = Image.createImage("/rightarrow.png");
			arrowLeftImage = Image.createImage("/leftarrow.png");
			listLeftArrow = Image.createImage("/larrow.png");
			listRightArrow = Image.createImage("/rarrow.png");
			accelImage = Image.createImage("/acc.png");
			gripImage = Image.createImage("/grip.png");
			steeringImage = Image.createImage("/stairing.png");
			barImage = Image.createImage("/bar.png");
		} catch (Exception ex) {
		}

		visible = true;
		lastInputTime = System.currentTimeMillis();
		textBox.reset();

		// The first show starts the worker; later shows wake it from the indefinite wait it enters
		// while hidden.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		} else {
			try {
				synchronized (this) {
					notify();
				}
			} catch (Exception ex) {
			}
		}
	}

	public final void hideNotify() {
		// and then hides it, which a phone does not either
		if (isShown()) {
			return;
		}
		// Drops every image reference so memory can be reclaimed while the menu is hidden. `paint`
		// and the lazy loaders recreate what they need on the next show.
		menuBackground = null;
		headlightImage = null;
		reflectionImage = null;
		carImages = null;
		blockImage = null;
		arrowRightImage = null;
		arrowLeftImage = null;
		titleImage = null;
		backgroundImages = null;
		listLeftArrow = null;
		listRightArrow = null;
		menuCarImage = null;
		trackImages = null;
		lockImage = null;
		commandImage = null;
		accelImage = null;
		gripImage = null;
		steeringImage = null;
		barImage = null;
		System.gc();
		// With `visible` false, the worker's next pass waits until `showNotify` notifies it.
		visible = false;
		textBox.reset();
	}

	/**
	 * Draws in layers: background, header box, panels, screen-specific content, title, list,
	 * extras and command icons. Every position adds the matching `slideOffsets` entry so content
	 * slides in with its layer. Any exception is printed and the rest of the frame is skipped.
	 */
	public final void paint(Graphics graphics) {
		DragRacing.noOp();

		try {
			if (!idleTriggered) {
				if (menuCarImage != null) {
					// Releases the intro car image once the intro is no longer shown.
					menuCarImage = null;
				}

				graphics.setFont(font);
				int i = 0;
				if (menuBackground != null) {
					graphics.drawImage(menuBackground, 0, 0, anchor);
					// Headlight and reflection strips use `bounceLevel` as their frame index.
					drawClippedImage(graphics, headlightImage, 66, 40, 67, 165, bounceLevel);
					drawClippedImage(graphics, reflectionImage, 41, 21, 83, 258, bounceLevel);
				} else {
					graphics.setColor(0x00000000);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
				}

				graphics.setColor(255, 255, 255);
				layerIndex = 0;
				int blockBarX = 0;

				// Screens 1111 and 11111 show only a text message, so the header box is skipped
				// there.
				if (game.screenId != 1111 && game.screenId != 11111) {
					graphics.setColor(0x00268e01);
					// Each box is three nested round rectangles in different greens. Box 0 has its
					// outer rectangle at x = 16 + 40 − 1 = 55 and y = 64 − 10 − 1 = 53, plus the
					// layer offset.
					graphics.drawRoundRect(slideOffsets[layerIndex] + boxStartX[0] * cellSize - 1 + 40, boxStartY[0] * rowUnit - 1 - 10, boxWidths[0] * cellSize + 2, boxHeights[0] * rowUnit + 2, 20, 20);
					graphics.setColor(0x00124001);
					graphics.drawRoundRect(slideOffsets[layerIndex] + boxStartX[0] * cellSize + 40, boxStartY[0] * rowUnit - 10, boxWidths[0] * cellSize, boxHeights[0] * rowUnit, 2, 2);
					graphics.setColor(0x002dd901);
					graphics.drawRoundRect(slideOffsets[layerIndex] + boxStartX[0] * cellSize + 1 + 40, boxStartY[0] * rowUnit + 1 - 10, boxWidths[0] * cellSize - 2, boxHeights[0] * rowUnit - 2, 15,
							15);

					// Fills the cell range of box 1 with block tiles at 16 px each; a shift by 4
					// multiplies by 16.
					for (int cellY = boxStartY[1]; cellY < boxHeights[1]; cellY++) {
						for (int cellX = boxStartX[1]; cellX < boxWidths[1]; cellX++) {
							graphics.drawImage(blockImage, slideOffsets[layerIndex] + (cellX << 4) + 40, (cellY << 4) - 10, Graphics.TOP | Graphics.LEFT);
						}
					}
				}

				layerIndex++;

				// Steps two box indices per panel: a frame, then its block fill. The loop ends
				// after `panelCount` panels, for example 4 and 6 for a first index of 4 and a
				// count of 2. Each panel uses the next layer, so at most two panels fit within
				// `slideOffsets`. Panel frames are drawn 80 px shorter than their table height.
				for (blockBarX = firstPanel; blockBarX <= firstPanel + panelCount;) {
					graphics.setColor(0x00268e01);
					graphics.drawRoundRect(slideOffsets[layerIndex] + boxStartX[blockBarX] * cellSize - 1 + 40, boxStartY[blockBarX] * rowUnit - 1 - 10, boxWidths[blockBarX] * cellSize + 2,
							boxHeights[blockBarX] * rowUnit + 2 - 80, 20, 20);
					graphics.setColor(0x00124001);
					graphics.drawRoundRect(slideOffsets[layerIndex] + boxStartX[blockBarX] * cellSize + 40, boxStartY[blockBarX] * rowUnit - 10, boxWidths[blockBarX] * cellSize,
							boxHeights[blockBarX] * rowUnit - 80, 2, 2);
					graphics.setColor(0x002dd901);
					graphics.drawRoundRect(slideOffsets[layerIndex] + boxStartX[blockBarX] * cellSize + 1 + 40, boxStartY[blockBarX] * rowUnit + 1 - 10, boxWidths[blockBarX] * cellSize - 2,
							boxHeights[blockBarX] * rowUnit - 2 - 80, 15, 15);

					blockBarX++;
					for (int barBaseY = boxStartY[blockBarX]; barBaseY < boxHeights[blockBarX]; barBaseY++) {
						for (int cellX = boxStartX[blockBarX]; cellX < boxWidths[blockBarX]; cellX++) {
							graphics.drawImage(blockImage, slideOffsets[layerIndex] + (cellX << 4) + 40, (barBaseY << 4) - 10, Graphics.TOP | Graphics.LEFT);
						}
					}

					blockBarX++;
					layerIndex++;
				}

				if (game.screenId != 101 && game.screenId != 1110) {
					// The track screens reuse the help screen's text painter in list mode to wrap
					// the description at the layer 1 offset, then restore list mode off.
					if (game.screenId == 1010 || game.screenId == 11100) {
						game.helpScreen.listMode = true;
						game.helpScreen.wrapText(descriptions[selectedTrack - 1]);
						game.helpScreen.textY = 70;
						game.helpScreen.textAnchor = Graphics.TOP | Graphics.LEFT;
						game.helpScreen.baseX = slideOffsets[1];
						game.helpScreen.paint(graphics);
						game.helpScreen.listMode = false;
						TextRenderer.drawText(graphics, "" + selectedTrack, slideOffsets[2] + 8 * cellSize + 100, 15 * rowUnit - 64, 0);

						// The thumbnail is drawn only for unlocked tracks; otherwise a lock is
						// drawn, using the same limits that `keyPressed` checks.
						if (!game.game.saveData.unlockedAll) {
							if (selectedTrack - 1 < game.game.saveData.openTracks)
								graphics.drawImage(trackImages[selectedTrack - 1], slideOffsets[2] + 10 * cellSize + 90, 15 * rowUnit - 54, Graphics.TOP | Graphics.LEFT);
							else
								graphics.drawImage(lockImage, slideOffsets[2] + 10 * cellSize + 90, 16 * rowUnit - 74, Graphics.TOP | Graphics.LEFT);
						} else {
							if (selectedTrack - 1 < game.game.saveData.unlockedTracks)
								graphics.drawImage(trackImages[selectedTrack - 1], slideOffsets[2] + 10 * cellSize + 90, 15 * rowUnit - 54, Graphics.TOP | Graphics.LEFT);
							else
								graphics.drawImage(lockImage, slideOffsets[2] + 10 * cellSize + 90, 16 * rowUnit - 74, Graphics.TOP | Graphics.LEFT);
						}
						graphics.drawImage(arrowLeftImage, slideOffsets[2] + 8 * cellSize + 100, 17 * rowUnit - 74, Graphics.TOP | Graphics.LEFT);
						graphics.drawImage(arrowRightImage, slideOffsets[2] + 13 * cellSize + 80, 17 * rowUnit - 74, Graphics.TOP | Graphics.LEFT);
					}
				} else {
					// Car screens: once car data exists, the extra car image is created a single
					// time into slot 4, and cycling can then reach index 4.
					game.gameData.parseCars();
					if (game.gameData.carData != null) {
						if (carImages[4] == null) {
							byte[] carCanvasData = game.gameData.carImageData.getBytes();
							carImages[4] = Image.createImage(carCanvasData, 0, carCanvasData.length);
							maxCarIndex = 4;
						}
					}

					graphics.drawImage(accelImage, slideOffsets[1] + 2 * cellSize + 33, 8 * rowUnit - 13, Graphics.TOP | Graphics.LEFT);
					graphics.drawImage(steeringImage, slideOffsets[1] + 2 * cellSize + 33, 10 * rowUnit - 13, Graphics.TOP | Graphics.LEFT);
					graphics.drawImage(gripImage, slideOffsets[1] + 2 * cellSize + 33, 12 * rowUnit - 13, Graphics.TOP | Graphics.LEFT);
					graphics.drawImage(barImage, slideOffsets[1] + 4 * cellSize + 50, 8 * rowUnit - 10, Graphics.TOP | Graphics.LEFT);
					graphics.drawImage(barImage, slideOffsets[1] + 4 * cellSize + 50, 10 * rowUnit - 10, Graphics.TOP | Graphics.LEFT);
					graphics.drawImage(barImage, slideOffsets[1] + 4 * cellSize + 50, 12 * rowUnit - 10, Graphics.TOP | Graphics.LEFT);
					// The car is a 31-px-wide frame strip rotated through by `carFrame`.
					drawClippedImage(graphics, carImages[carIndex], carClipWidth, carClipHeight + 10, slideOffsets[2] + 11 * cellSize + 84, 16 * rowUnit - 65, carFrame);
					graphics.drawImage(arrowLeftImage, slideOffsets[2] + 10 * cellSize + 84, 16 * rowUnit - 65, Graphics.TOP | Graphics.LEFT);
					graphics.drawImage(arrowRightImage, slideOffsets[2] + 13 * cellSize + 84, 16 * rowUnit - 65, Graphics.TOP | Graphics.LEFT);
					graphics.setColor(255, 255, 255);
					// Stat bars are filled at length × 16 px, for example 4 × 16 = 64 px for car
					// 0's middle bar.
					graphics.fillRoundRect(slideOffsets[1] + 4 * cellSize + 53, 8 * rowUnit - 7, barLengthTop[carIndex] * cellSize, 11, 0, 0);
					graphics.fillRoundRect(slideOffsets[1] + 4 * cellSize + 53, 10 * rowUnit - 7, barLengthMiddle[carIndex] * cellSize, 11, 0, 0);
					graphics.fillRoundRect(slideOffsets[1] + 4 * cellSize + 53, 12 * rowUnit - 7, barLengthBottom[carIndex] * cellSize, 11, 0, 0);
				}

				if (title != null && game.screenId != 1111 && game.screenId != 11111) {
					try {
						// Picks the title image from the exact title string; a title that matches
						// none keeps the previously loaded image.
						if (title == "MENU") {
							titleImage = Image.createImage("/menu.png");
						} else if (title == "Time Achiever") {
							titleImage = Image.createImage("/timeachiever.png");
						} else if (title == "Quick Race") {
							titleImage = Image.createImage("/quickrace.png");
						} else if (title == "Settings") {
							titleImage = Image.createImage("/settings.png");
						} else if (title == "Help") {
							titleImage = Image.createImage("/help.png");
						} else if (title == "Info") {
							titleImage = Image.createImage("/info.png");
						} else if (title == "Select Car") {
							titleImage = Image.createImage("/selectcar.png");
						} else if (title == "Select Track") {
							titleImage = Image.createImage("/selecttrack.png");
						} else if (title == "Key Controls") {
							titleImage = Image.createImage("/keycontrol.png");
						} else if (title == "Player Name") {
							titleImage = Image.createImage("/playername.png");
						} else if (title == "Select Lap") {
							titleImage = Image.createImage("/selectlap.png");
						} else if (title == "High Scores") {
							titleImage = Image.createImage("/highscores.png");
						}
						graphics.drawImage(titleImage, slideOffsets[0] + screenWidth / 2, listTop + 0 * (fontHeight + lineGap) - 48, Graphics.TOP | Graphics.HCENTER);
					} catch (IOException e) {
					}
				}

				if (itemCount > 0 || game.screenId == 1111 || game.screenId == 11111) {
					if (game.screenId != 1111 && game.screenId != 11111) {
						// `i` counts the drawn rows, so row y = 105 + i × 20 + 5. For example, the
						// third visible row is drawn at y = 150.
						for (blockBarX = windowStart; blockBarX <= windowEnd; blockBarX++) {
							if (selectedIndex == blockBarX) {
								if (listRightArrow != null) {
									// The selected row gets two arrows on each side, placed around
									// the text's centred width and moved by the animated shifts;
									// its text turns blue.
									graphics.drawImage(listRightArrow, slideOffsets[1] + leftOuterShift + (screenWidth / 2 - TextRenderer.textWidth(items[blockBarX]) / 2) - 33, listTop + i * (fontHeight + lineGap) + 3,
											Graphics.TOP | Graphics.LEFT);
									graphics.drawImage(listRightArrow, slideOffsets[1] + leftInnerShift + (screenWidth / 2 - TextRenderer.textWidth(items[blockBarX]) / 2) - 22, listTop + i * (fontHeight + lineGap) + 3,
											Graphics.TOP | Graphics.LEFT);
									graphics.drawImage(listLeftArrow, slideOffsets[1] + rightInnerShift + (screenWidth / 2 + TextRenderer.textWidth(items[blockBarX]) / 2) + 5, listTop + i * (fontHeight + lineGap) + 3,
											Graphics.TOP | Graphics.LEFT);
									graphics.drawImage(listLeftArrow, slideOffsets[1] + rightOuterShift + (screenWidth / 2 + TextRenderer.textWidth(items[blockBarX]) / 2) + 16, listTop + i * (fontHeight + lineGap) + 3,
											Graphics.TOP | Graphics.LEFT);
								}
								graphics.setColor(0, 0, 255);
							} else {
								graphics.setColor(255, 255, 255);
							}
							TextRenderer.drawText(graphics, items[blockBarX], slideOffsets[1] + screenWidth / 2, listTop + i * (fontHeight + lineGap) + 5, Graphics.TOP | Graphics.HCENTER);
							i++;
						}
					} else {
						// Screens 1111 and 11111 replace the list with a fixed three-line message.
						TextRenderer.drawText(graphics, "Play the new game", slideOffsets[1] + screenWidth / 2, listTop + 0 * (fontHeight + lineGap), Graphics.TOP | Graphics.HCENTER);
						TextRenderer.drawText(graphics, "from the beginning and", slideOffsets[1] + screenWidth / 2, listTop + 0 * (fontHeight + lineGap) + 18, Graphics.TOP | Graphics.HCENTER);
						TextRenderer.drawText(graphics, "opt for start option.", slideOffsets[1] + screenWidth / 2, listTop + 0 * (fontHeight + lineGap) + 36, Graphics.TOP | Graphics.HCENTER);
					}
				}

				if (game.screenId == 10100 || game.screenId == 111000) {
					// Key help lines start below the last drawn list row, since they reuse `i`.
					TextRenderer.drawText(graphics, "LEFT    : Left or 4 key", slideOffsets[1] + screenWidth / 8 + 30, listTop + i * (fontHeight + lineGap) + 10, Graphics.TOP | Graphics.LEFT);
					TextRenderer.drawText(graphics, "RIGHT : Right or 6 key", slideOffsets[1] + screenWidth / 8 + 30, listTop + i * (fontHeight + lineGap) + 40, Graphics.TOP | Graphics.LEFT);
					TextRenderer.drawText(graphics, "DOWN : Down or 8 key", slideOffsets[1] + screenWidth / 8 + 30, listTop + i * (fontHeight + lineGap) + 70, Graphics.TOP | Graphics.LEFT);
				}

				if (game.screenId == 101000 || game.screenId == 1110000) {
					textBox.paint(graphics);
				}

				if (game.screenId == 111) {
					drawShapeMask(graphics);
				}

				// The command icons come from an 18-px frame strip: frame 0 for Select, 3 for
				// Next, 1 for Exit and 2 for Back.
				if (leftCommand != null) {
					if (leftCommand.getLabel() == "Select") {
						drawClippedImage(graphics, commandImage, 18, 14, 0, screenHeight - 14, 0);
					} else if (leftCommand.getLabel() == "Next") {
						drawClippedImage(graphics, commandImage, 18, 14, 0, screenHeight - 14, 3);
					}
				}

				// With no back command, nothing is left to draw.
				if (backCommand == null) {
					return;
				}

				if (backCommand.getLabel() == "Exit") {
					drawClippedImage(graphics, commandImage, 18, 14, screenWidth - 19, screenHeight - 14, 1);
					// An Exit command clears the extra car and track slots, so they are read again
					// from game data the next time they are needed.
					carImages[4] = null;
					trackImages[4] = null;
				} else if (backCommand.getLabel() == "Back") {
					drawClippedImage(graphics, commandImage, 18, 14, screenWidth - 19, screenHeight - 14, 2);
				}
			} else {
				// Idle intro: background frame `introFrame` plus the 177-px-wide car strip at
				// `introX`.
				if (menuCarImage == null) {
					menuCarImage = Image.createImage("/menucar.png");
				}
				graphics.drawImage(backgroundImages[introFrame], 0, 0, 0);
				drawClippedImage(graphics, menuCarImage, 177, 40, introX, 279, introFrame);
			}
		} catch (Exception ex) {
			System.out.println("error in menu paint");
			ex.printStackTrace();
		}
	}

	/**
	 * Fills the mask for `selectedLap` as 8 px squares. Once layer 1 has settled at 0, a cell at
	 * (row, col) lands at x = 92 + col × 8 and y = 109 + row × 8. A lap value outside 1 to 4 draws
	 * only the arrows. The four cases differ only in the mask they read.
	 */
	private void drawShapeMask(Graphics graphics) {
		graphics.setColor(30, 200, 0);

		switch (selectedLap) {
		case 1: {
			patternRow = 0;
			while (patternRow < 5) {
				// `patternColumn` is reset to 0 after each row, so it is 0 again when the next
				// call starts.
				while (patternColumn < 3) {
					if (shapeMaskOne[patternRow][patternColumn] == 1) {
						graphics.fillRect(slideOffsets[1] + screenWidth / 3 + 14 - patternCell + patternColumn * patternCell - 20, screenHeight / 2 + 1 + 1 * patternCell + patternRow * patternCell - 20,
								slideOffsets[1] + patternCell, patternCell);
					}
					patternColumn++;
				}
				patternColumn = 0;
				patternRow++;
			}
			break;
		}
		case 2: {
			patternRow = 0;
			while (patternRow < 5) {
				while (patternColumn < 3) {
					if (shapeMaskTwo[patternRow][patternColumn] == 1) {
						graphics.fillRect(slideOffsets[1] + screenWidth / 3 + 14 - patternCell + patternColumn * patternCell - 20, screenHeight / 2 + 1 + 1 * patternCell + patternRow * patternCell - 20,
								slideOffsets[1] + patternCell, patternCell);
					}
					patternColumn++;
				}
				patternColumn = 0;
				patternRow++;
			}
			break;
		}
		case 3: {
			patternRow = 0;
			while (patternRow < 5) {
				while (patternColumn < 3) {
					if (shapeMaskThree[patternRow][patternColumn] == 1) {
						graphics.fillRect(slideOffsets[1] + screenWidth / 3 + 14 - patternCell + patternColumn * patternCell - 20, screenHeight / 2 + 1 + 1 * patternCell + patternRow * patternCell - 20,
								slideOffsets[1] + patternCell, patternCell);
					}
					patternColumn++;
				}
				patternColumn = 0;
				patternRow++;
			}
			break;
		}
		case 4: {
			patternRow = 0;
			while (patternRow < 5) {
				while (patternColumn < 3) {
					if (shapeMaskFour[patternRow][patternColumn] == 1) {
						graphics.fillRect(slideOffsets[1] + screenWidth / 3 + 14 - patternCell + patternColumn * patternCell - 20, screenHeight / 2 + 1 + 1 * patternCell + patternRow * patternCell - 20,
								slideOffsets[1] + patternCell, patternCell);
					}
					patternColumn++;
				}
				patternColumn = 0;
				patternRow++;
			}
			break;
		}
		}

		graphics.drawImage(arrowLeftImage, slideOffsets[1] + cellSize + 51, 9 * rowUnit - 22, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(arrowRightImage, slideOffsets[1] + 6 * cellSize + 30, 9 * rowUnit - 22, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Clears the left or back slot matching this exact command object; any other command is
	 * ignored.
	 */
	public final void removeCommand(Command command) {
		if (command == leftCommand) {
			leftCommand = null;
		} else if (command == backCommand) {
			backCommand = null;
		}
	}

	/**
	 * Replaces the platform's command handling and never calls the superclass. Back, cancel and
	 * exit types fill the right slot, and every other type fills the left slot, so a second
	 * command of the same kind replaces the first.
	 */
	public final void addCommand(Command command) {
		int type = command.getCommandType();
		if (type == Command.BACK || type == Command.CANCEL || type == Command.EXIT) {
			backCommand = command;
		} else {
			leftCommand = command;
		}
	}

	public final void setCommandListener(CommandListener listener) {
		commandListener = listener;
	}

	/**
	 * Appends to the fixed 20-slot array and grows the window up to `visibleRows` rows. The first
	 * item leaves the window at 0..0, the second widens it to 0..1, and so on up to 0..5.
	 */
	public final void addItem(String itemName) {
		items[itemCount] = itemName;
		itemCount++;
		if (windowEnd - windowStart < visibleRows - 1 && windowEnd < itemCount - 1) {
			windowEnd++;
		}
	}

	public final void setTitle(String menuTitle) {
		title = menuTitle;
	}

	/**
	 * Shifts the later items left over the removed one and shrinks the count. If the selection sat
	 * on the last item at the window's end, it moves up one. The window is then re-clamped and the
	 * list repainted.
	 */
	public final void removeItem(int itemIndex) {
		if (itemCount > 0) {
			int index = itemIndex;
			while (index < itemCount) {
				items[index] = items[index + 1];
				index = index + 1;
			}

			items[itemCount] = null;
			itemCount--;
			if (selectedIndex >= itemCount && selectedIndex != 0 && windowEnd == selectedIndex) {
				selectedIndex--;
			}
			clampWindow();
			repaint();
		}
	}

}
