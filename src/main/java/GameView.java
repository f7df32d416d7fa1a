/*
 * Runs a tile-based platform game on a MIDP canvas. A single background thread loops roughly every
 * 24 ms and dispatches on gameState: state 5 runs gameplay through updateGame, and the other
 * states (splash, menu, stage setup, world select, level end, score submission, story, demo notice
 * and a confirmation screen) run through updateState. Key callbacks only set static pressed flags,
 * which the loop reads on its next frame; fireLatched and the held flags turn a key that stays
 * down into a single action. Nearly all state is static and shared between the methods: the tile
 * map, camera, entity lists, timers, and the scores and progress kept through SaveStore.
 * loadResources must have run, from the splash state, before any other state touches images, the
 * player or the lists.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable, CommandListener {

	public static final StringBuffer[] strings = new StringBuffer[23];

	/**
	 * Obtained in run() on the game thread and null before that, so every draw helper must only be
	 * called from the loop.
	 */
	static Graphics graphics = null;
	//Graphics to draw on

	public static Font font;

	/**
	 * Stays null until startThread runs, and startThread checks it so that repeated calls never
	 * start a second loop.
	 */
	private static Thread gameThread;
	/**
	 * The loop tests this once per frame, so clearing it in stop() ends the thread after the
	 * current frame.
	 */
	public static boolean running = false;
	static Startup startup;
	public static ImageLoader imageLoader;

	//Screen information
	public static int screenWidth;
	public static int screenHeight;

	/**
	 * Set whenever a static screen must be repainted. Screens that draw only on change clear it
	 * afterwards, so nothing is repainted on idle frames.
	 */
	public static boolean redraw;

	//Controls
	public static boolean LEFT_PRESSED = false;
	public static boolean RIGHT_PRESSED = false;
	public static boolean UP_PRESSED = false;
	public static boolean FIRE_PRESSED = false;
	public static boolean DOWN_PRESSED = false;

	/**
	 * Set when a fire press has been used, and cleared only when fire (or key 5) is released, so a
	 * held fire key triggers a menu action once.
	 */
	public static boolean fireLatched = false;

	public static long frameStart;
	public static long frameEnd;
	public static long lastTick;
	public static long secondStart;
	/**
	 * Counts frames since secondStart and goes back to zero once more than 1000 ms have passed.
	 */
	public static int framesPerSecond;

	//Game logic states
	public static byte gameState;
	/**
	 * Set to true in stage setup and false by checkHighScore. enterMenu reads it to decide whether
	 * the first menu entry can be selected.
	 */
	public static boolean continueAvailable;

	static Random random;

	//Menu
	public static byte menuMin;
	/**
	 * The cursor is kept between menuMin and menuMax by the up and down handling. A menuMin of 1
	 * makes entry 0 unreachable.
	 */
	public static byte menuIndex;
	public static byte menuMax;

	//Some key controls have to be released to activate them
	static boolean upHeld = false;
	static boolean downHeld = false;

	//High score
	public static int[] highScores;
	/**
	 * Row of the score just inserted. checkHighScore sets it to 10 when nothing was inserted, so
	 * no row matches it in drawHighScores.
	 */
	public static int scoreSlot;
	public static String[] highScoreNames;

	//Used for timing animations
	public static int blinkTimer;

	//Name entry form
	private static NameForm nameForm;
	private static ScoreSubmitter scoreSubmitter;

	static Image titleImage;

	/**
	 * A row-major grid of 18 rows by 32 columns, indexed x + (y << 5). Levels only fill columns 0
	 * to 19, starting at row 1.
	 */
	public static byte[] tileMap;

	static byte animTick;
	/**
	 * One counter shared by several states: the menu counts it down from 400, while the level-end
	 * screen and gameplay count it up through 0 to 100. Any state change must leave it in a range
	 * the next state expects.
	 */
	static int timer;

	//Offscreen
	static Image offscreen;
	/**
	 * Chosen once in loadResources from free memory. When set, static tiles are pre-rendered into
	 * the 320x240 offscreen image instead of being drawn tile by tile each frame.
	 */
	static boolean useOffscreen = false;

	//Story progress
	public static int stage;

	//Story string character index
	public static int textOffset;

	//Camera
	public static int cameraTileX, cameraTileY;
	public static int visibleTilesX, visibleTilesY;
	public static int cameraX, cameraY;
	/**
	 * maxCameraX and maxCameraY are player pixel positions past which the camera stops following.
	 * The offsets are the negative sub-tile pixel shift applied to the drawn grid.
	 */
	static int maxCameraX, maxCameraY, cameraOffsetX, cameraOffsetY, currentTile;

	//Background color, used by some levels
	static int bgRed, bgGreen, bgBlue;

	//Image caches
	static Image[] tileImages, spriteImages;

	//Sprites
	static Image fontImage, playerImage, shotImage, effectImage, menuImage, faderImage;

	/**
	 * level runs from 1 to 4 during play. loadResources sets it to 0 so that the first
	 * loadLevelImages call skips the sprite sheets.
	 */
	static int world, level;

	//Timeout timer
	static int[] countdown;
	/**
	 * Saved progress. saveHighScores overwrites both with the current world and level each time it
	 * runs, so every save records where play currently is.
	 */
	static int unlockedWorlds, unlockedLevels;
	/**
	 * Tells stage setup to re-cut the tiles, reload the sprites and restart the story from the
	 * beginning.
	 */
	static boolean needsReload;
	static String playerName;
	/**
	 * The highest story stage already read. updateMonsters skips the story for stages at or below
	 * it, and -1 means none has been read.
	 */
	static int checkpointStage;

	static Player player;
	//The player

	//Dynamic entity collections
	static ObjectList bullets;
	/**
	 * Each of these four lists is walked from its last index down by its own update method, and
	 * all four are emptied together by clearEntities.
	 */
	static ObjectList enemies;
	static ObjectList effects;
	static ObjectList monsters;
	/**
	 * Used only to read free memory when deciding whether the offscreen buffer can be allocated.
	 */
	static Runtime runtime;

	/**
	 * A value of 0 means no soft key was found, and keyPressed skips the comparison in that case.
	 */
	public static int softKeyLeft, softKeyRight;

	//Initialization
	public GameView() throws IOException {
		// With suppression off, GameCanvas still delivers keyPressed and keyReleased, which are
		// the only way input reaches the flags.
		super(false);
		continueAvailable = false;
		gameState = 0;
		menuMax = 2;
		redraw = true;
		runtime = Runtime.getRuntime();
		lastTick = System.currentTimeMillis();
		// The generator is seeded from the same clock reading that starts the two-second splash
		// delay.
		random = new Random(lastTick);
		graphics = null;
		gameThread = null;
	}


	//Load resources and start thread
	final synchronized void initGame() {
		// Full-screen mode is entered before the size is read, so width and height describe the
		// full-screen canvas.
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		// cameraY is borrowed here as the logo's vertical position on the splash screen, placed 22
		// px above the middle.
		cameraY = (screenHeight >> 1) - 22;
		imageLoader = new ImageLoader("/pal");

		// The submitter and its static configuration are created only once, even if initGame runs
		// again.
		if (scoreSubmitter == null) {
			scoreSubmitter = new ScoreSubmitter();
			ScoreSubmitter.setClientId(1);
			ScoreSubmitter.setPassword("qwerty");
			ScoreSubmitter.setGameId(26);
		}

		// Scores and unlocked progress are loaded before the loop starts, so the first menu and
		// stage use the saved values.
		loadHighScores();
		startThread();
	}

	//Sets up the thread which performs the game logic
	public final void startThread() {
		// Guards against a second thread. running is set before start() so the new thread's loop
		// condition is already true.
		if (gameThread == null) {
			gameThread = new Thread(this);
			running = true;
			gameThread.start();
		}
	}


	//Game loop
	public final void run() {
		// GameCanvas graphics draw to its off-screen buffer, which flushGraphics copies to the
		// display at the end of each frame.
		graphics = getGraphics();
		secondStart = System.currentTimeMillis();

		while (running) {
			frameStart = System.currentTimeMillis();

			// Gameplay has its own update path, and every other state shares updateState. A state
			// change made during a frame takes effect on the next frame.
			if (gameState == 5) {
				updateGame();
			} else {
				updateState();
			}

			flushGraphics();

			frameEnd = System.currentTimeMillis();

			// Starts a new one-second window once more than 1000 ms have passed since the last one
			// began.
			if (frameEnd - secondStart > 1000) {
				secondStart = System.currentTimeMillis();
				framesPerSecond = 0;
			} else {
				framesPerSecond++;
			}

			int delay;

			// Aims for a 24 ms frame. For example, if a frame took 9 ms the thread sleeps 15 ms;
			// if it took 20 ms or more it still sleeps 2 ms.
			if ((frameEnd - frameStart) < 20) {
				delay = 24 - (int) (frameEnd - frameStart);
			} else {
				delay = 2;
			}

			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
			}
		}
	}


	//Updates outside of the main game loop
	public final void updateState() {

		//Switch to select correct logical update sequence
		switch (gameState) {


			//Splash
			case 0:
				// The size is re-read on every splash frame, so the values that loadResources and
				// computeViewport use afterwards are current.
				screenWidth = getWidth();
				screenHeight = getHeight();

				graphics.setColor(255, 255, 255);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.setColor(0, 0, 0);
				try {
					// The logo is created from its resource on every splash frame. If loading
					// fails the screen stays white and the splash still times out.
					graphics.drawImage(Image.createImage("/lg"), (screenWidth >> 1) - 36, cameraY, 0);
				} catch (IOException e) {
				}

				// lastTick comes from the constructor, so after about two seconds the soft keys
				// are probed, all resources are loaded and the menu opens. Keys are ignored until
				// then.
				if (frameEnd - lastTick > 2000) {
					detectSoftKeys();
					loadResources();
					enterMenu();
				}
				return;


			//Menu
			case 1:
				//Cycle between the menu and the high score display
				if (timer > 0)
					timer--;
				else
					timer = 400;
				// Counts down from 24 and wraps. drawHighScores hides the new score row while it
				// is 15 or more.
				if (blinkTimer > 0)
					blinkTimer--;
				else
					blinkTimer = 24;

				// timer runs down from 400 and wraps back to 400. Values 400 to 151 show the menu
				// for 250 frames, and values 150 to 0 show the score table. Any input sets timer
				// to 300, which keeps the menu up.
				if (timer > 150) {

					if (redraw) drawMenuBackground(true);

					drawText("DEMO", 0, 0);

					//Select the string to display under the action key according to the selected option
					switch (menuIndex) {
						case 0:
							if (continueAvailable) drawText(strings[5].toString(), -1, screenHeight - 8);
							else drawText(strings[6].toString(), -1, screenHeight - 8);
							break;
						case 1:
							drawText(strings[7].toString(), -1, screenHeight - 8);
							break;
						default:
							drawText(strings[8].toString(), -1, screenHeight - 8);
					}

					//Draw some characters
					graphics.setClip((screenWidth >> 1) - 24, screenHeight - 56, 24, 24);
					// Each 24x24 clip crops one frame from the player sheet: the first shows the
					// source area at (48,48), the second the one at (0,0).
					graphics.drawImage(playerImage, (screenWidth >> 1) - 72, screenHeight - 104, 20);
					graphics.setClip((screenWidth >> 1), screenHeight - 56, 24, 24);
					graphics.drawImage(playerImage, (screenWidth >> 1), screenHeight - 56, 20);

					//Read the controls and move the cursor up or down when needed
					if (UP_PRESSED) {
						// upHeld makes one press move the cursor one step; it is cleared only
						// after UP is seen released.
						if (!upHeld) {
							timer = 300;
							if (menuIndex > menuMin) menuIndex--;
							upHeld = true;
							redraw = true;
						}
					} else upHeld = false;

					if (DOWN_PRESSED) {
						if (!downHeld) {
							timer = 300;
							if (menuIndex < menuMax) menuIndex++;
							downHeld = true;
							redraw = true;
						}
					} else downHeld = false;


					// fireLatched is set first so the same press cannot trigger the chosen entry
					// again on later frames.
					if (FIRE_PRESSED && !fireLatched) {
						fireLatched = true;
						timer = 300;
						redraw = true;

						switch (menuIndex) {
							case 0:
								// Continue jumps straight to gameplay with the stage, player and
								// entities left as they were.
								if (continueAvailable) {
									System.gc();
									clearScreen();
									gameState = 5;
								} else {
									world = unlockedWorlds;
									level = unlockedLevels;
									player.reset();
									needsReload = true;
									gameState = 2;
								}
								break;
							// A new game always starts at world 1, level 1, and the stage is built
							// by state 2 on the next frame.
							case 1:
								world = 1;
								level = 1;
								needsReload = true;
								player.reset();
								menuIndex = 0;
								gameState = 2;
								redraw = true;
								break;
							// Scores and progress are written before the application exits.
							default:
								saveHighScores();
								startup.exit();
						}
					}
				}
				//Show the high scores, any key goes back to the menu
				else {
					graphics.setClip(0, 0, screenWidth, screenHeight);
					drawHighScores();

					// On the score table, any direction or a fresh fire press sets timer back to
					// 300, which returns to the menu on the next frame.
					if ((FIRE_PRESSED && !fireLatched) || LEFT_PRESSED || RIGHT_PRESSED || UP_PRESSED || DOWN_PRESSED) {
						fireLatched = true;
						timer = 300;
						redraw = true;
					}
				}
				return;


			//Beginning of a stage
			case 2:
				//Clear dynamic collections
				clearEntities();
				// Entities from the previous stage are dropped before the new map is parsed.
				System.gc();

				//If we changed level, load images and reset the story line
				if (needsReload) {
					// Tiles and sprites are re-cut only when the world or level changed. A retry
					// keeps the current images and story position.
					loadLevelImages();
					stage = 0;
					textOffset = 0;
				}

				needsReload = false;
				// buildLevel reloads the map and places the player, goal and monsters. It runs for
				// every stage start, including a restart of the same level.
				buildLevel();
				cameraOffsetX = 0;
				cameraOffsetY = 0;
				animTick = 0;
				continueAvailable = true;
				gameState = 5;
				// Black is the default background. Only world 1 overrides it below, and the colour
				// is used only when tiles are drawn directly.
				bgRed = 0;
				bgGreen = 0;
				bgBlue = 0;

				//Reset the color of the level
				switch (world) {
					case 1:
						bgRed = 0x18;
						bgGreen = 0x22;
						bgBlue = 0x22;
						break;
				}

				clearScreen();
				// countdown[0] is the tens digit and countdown[1] the units digit, so each stage
				// starts with 60 units.
				countdown[0] = 6;
				countdown[1] = 0;

				//This avoids unwanted detection of an action by the main loop
				LEFT_PRESSED = false;
				// Clears the direction flags. Fire is not cleared here; its latch already blocks a
				// press carried over from the menu.
				RIGHT_PRESSED = false;
				UP_PRESSED = false;
				DOWN_PRESSED = false;
				return;


			//World select
			case 3:

				// Only repaints on change; drawMenuBackground clears redraw.
				if (redraw) {
					drawMenuBackground(false);
					graphics.setClip(0, 0, screenWidth, screenHeight);

					//Draw menu box
					graphics.setColor(255, 255, 255);
					// A white rounded box, a blue fill inset by 2 px, and a black outline make up
					// the message frame. The same frame is used by the level-end and story
					// screens.
					graphics.fillRoundRect(5, 8, screenWidth - 10, 64, 4, 4);
					graphics.setColor(89, 131, 243);
					graphics.fillRoundRect(7, 10, screenWidth - 14, 60, 4, 4);
					graphics.setColor(0, 0, 0);
					graphics.drawRoundRect(6, 9, screenWidth - 14, 59, 4, 4);

					graphics.setClip(8, 11, 24, 24);
					// Clip at (8,11) with the sheet drawn at (-40,-37), so the portrait shows the
					// player-sheet area at (48,48).
					graphics.drawImage(playerImage, -40, -37, 20);

					drawWrappedText(13, 8, 22, screenWidth - 16, 62, 0);

					// blockRight is unlockedWorlds times 32, the width of one 32 px icon per
					// unlocked world. The strip is centred by subtracting half of it.
					int centerX = (screenWidth >> 1), blockRight = (unlockedWorlds << 5);
					graphics.setClip(centerX - (blockRight >> 1), 80, blockRight, 32);
					graphics.drawImage(menuImage, centerX - (blockRight >> 1), 80, 20);

					// Each unselected, unlocked world icon is dimmed by drawing the fader image
					// over it, at offsets 2, 34 and 66 for the first three icons.
					if (menuIndex != 0)
						graphics.drawImage(faderImage, centerX - (blockRight >> 1) + 2, 82, 20);

					if ((menuIndex != 1) && (unlockedWorlds > 1))
						graphics.drawImage(faderImage, centerX - (blockRight >> 1) + 34, 82, 20);

					if ((menuIndex != 2) && (unlockedWorlds > 2))
						graphics.drawImage(faderImage, centerX - (blockRight >> 1) + 66, 82, 20);
				}

				if (UP_PRESSED || LEFT_PRESSED) {
					if (!upHeld) {
						if (menuIndex > 0) menuIndex--;
						redraw = true;
						upHeld = true;
					}
				} else upHeld = false;

				if (DOWN_PRESSED || RIGHT_PRESSED) {
					if (!downHeld) {
						// The cursor is limited to the unlocked worlds, and left/right work the
						// same as up/down.
						if (menuIndex < unlockedWorlds - 1) menuIndex++;
						redraw = true;
						downHeld = true;
					}
				} else downHeld = false;

				if (FIRE_PRESSED && !fireLatched) {
					fireLatched = true;
					// The icon index is 0-based while world numbers start at 1. The chosen world
					// always starts at level 1, with a reload and a reset player.
					world = menuIndex + 1;
					menuIndex = 0;
					level = 1;
					redraw = true;
					needsReload = true;
					player.reset();
					gameState = 2;
				}
				return;


			//End level message
			case 4:
				// Places the 64 px box so that its top is 36 px above the middle of the screen.
				int boxY = (screenHeight >> 1) - 36;
				if (redraw) {
					drawMenuBackground(false);
					graphics.setColor(255, 255, 255);
					graphics.fillRoundRect(5, boxY, screenWidth - 10, 64, 4, 4);
					graphics.setColor(89, 131, 243);
					graphics.fillRoundRect(7, boxY + 2, screenWidth - 14, 60, 4, 4);
					graphics.setColor(0, 0, 0);
					graphics.drawRoundRect(6, boxY + 1, screenWidth - 14, 59, 4, 4);

					graphics.setClip(8, boxY + 3, 24, 24);
					// Same portrait crop as the world select, shifted to this box's y position.
					graphics.drawImage(playerImage, -40, boxY - 45, 20);

					drawWrappedText(13, boxY, 20, screenWidth - 16, 62, 0);

					redraw = false;
				}

				timer++;
				// Here timer counts up from 0 and wraps after 100.
				if (timer > 100) timer = 0;

				//If there's time left, we decrease the countdown and increase the score
				if (((timer % 4) == 0) && ((countdown[0] > 0) || (countdown[1] > 0))) {
					// On every fourth frame one time unit is converted into score. From 60 (6,0),
					// the units digit goes to -1, which borrows: it becomes 9 and the tens digit
					// drops to 5. That takes 60 conversions in all.
					countdown[1]--;
					player.addScore(0, 0, 0, 1, 0, 0);
					// When the units digit reaches 0, lastTick records the time, which starts the
					// two-second wait checked below.
					if ((countdown[1] < 0) && (countdown[0] > 0)) {
						countdown[1] = 9;
						countdown[0]--;
					} else if (countdown[1] <= 0) {
						countdown[1] = 0;
						lastTick = System.currentTimeMillis();
					}
				}

				// The blue patch erases the previous digits, because this part of the screen is
				// redrawn every frame without a full repaint.
				boxY += 32;
				graphics.setColor(89, 131, 243);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.fillRect(29, boxY, 24, 12);

				graphics.setClip(29, boxY, 8, 8);
				// Digit d sits at column d, row 1 of the 8x8 font sheet, the same cell drawText
				// uses for the character '0' plus d.
				graphics.drawImage(fontImage, 29 - (countdown[0] << 3), boxY - 8, 20);

				graphics.setClip(37, boxY, 8, 8);
				graphics.drawImage(fontImage, 37 - (countdown[1] << 3), boxY - 8, 20);

				//Draw the score
				drawText(strings[21].toString(), 45, boxY);

				int cursorX = 45;
				boxY += 8;
				graphics.setColor(89, 131, 243);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.fillRect(45, boxY, 64, 12);

				// The six score digits come from player.scoreDigits, one 8 px cell each.
				for (int i = 0; i < 6; i++) {
					graphics.setClip(cursorX, boxY, 8, 8);
					graphics.drawImage(fontImage, cursorX - (player.scoreDigits[i] << 3), boxY - 8, 20);
					cursorX += 8;
				}

				//When time's up, we wait 2 more seconds then go to the next level, or to the high scores after the last one
				if (((countdown[1] == 0) && (countdown[0] == 0))) {
					// Two seconds after the last unit is counted, play moves on. After level 4,
					// the world's score is finalised and the high-score check decides the next
					// state. Otherwise progress is saved and the next level is built.
					if ((frameEnd - lastTick) > 2000) {
						level++;
						if (level == 5) {
							needsReload = true;
							level = 1;
							player.computeScore();
							continueAvailable = false;
							redraw = true;
							checkHighScore();
						} else {
							saveHighScores();
							gameState = 2;
						}
					}
				}
				return;


			//Blocked input while submitting score
			case 6:
				// Waits for the submitter thread. The name shown for the new row is whatever
				// message the submitter returns, cut to 6 characters.
				if (scoreSubmitter.finished) {
					highScoreNames[scoreSlot] = ScoreSubmitter.message;
					if (highScoreNames[scoreSlot].length() > 6)
						highScoreNames[scoreSlot] = highScoreNames[scoreSlot].substring(0, 6);
					saveHighScores();
					enterMenu();
					// This must follow enterMenu, which sets timer to 300. At 150 the menu state
					// shows the score table straight away.
					timer = 150;
				} else {
					graphics.setClip(0, 0, screenWidth, screenHeight);

					graphics.setColor(0, 0, 0x40);
					graphics.fillRect(0, 0, screenWidth, screenHeight);

					drawText(strings[14].toString(), -1, 72);
				}
				return;


			//Story
			case 7:
				if (redraw) {
					graphics.setClip(0, 0, screenWidth, screenHeight);

					boxY = (screenHeight >> 1) - 36;

					//Box
					graphics.setColor(255, 255, 255);
					graphics.fillRoundRect(5, boxY, screenWidth - 10, 64, 4, 4);
					graphics.setColor(89, 131, 243);
					graphics.fillRoundRect(7, boxY + 2, screenWidth - 14, 60, 4, 4);
					graphics.setColor(0, 0, 0);
					graphics.drawRoundRect(6, boxY + 1, screenWidth - 14, 59, 4, 4);

					graphics.setClip(8, boxY + 3, 24, 24);
					graphics.drawImage(playerImage, -40, boxY - 45, 20);

					// String 15 plus the stage number is drawn from textOffset. The result is
					// where the next page starts, or -1 once the text is used up.
					textOffset = drawWrappedText(13, boxY + 4, 15 + stage, screenWidth - 26, 58, textOffset);

					//Another line to read
					if (textOffset >= 0) {
						graphics.setClip(screenWidth - 24, boxY + 50, 8, 8);
						graphics.drawImage(fontImage, screenWidth - 64, boxY + 50, 20);
					}
					redraw = false;
				}

				if (FIRE_PRESSED && !fireLatched) {
					// When more text remains, a fire press just repaints; textOffset already
					// points at the next page.
					fireLatched = true;

					//Display next string
					if (textOffset >= 0) {
						redraw = true;
					}

					//Back to the game
					else {
						// Recording this stage as read means updateMonsters skips its story next
						// time. The save also records the current world and level.
						checkpointStage = stage;
						saveHighScores();
						stage++;
						textOffset = 0;
						gameState = 5;
					}
				}
				return;


			//Not available in the demo
			case 8:
				// Repainted every frame. Only a fresh fire press leaves, returning to the menu
				// state.
				graphics.setClip(0, 0, screenWidth, screenHeight);
				clearScreenBlack();

				drawText("NOT AVAILABLE", -1, (screenHeight >> 1) - 16);

				drawText("IN DEMO", -1, (screenHeight >> 1) - 8);

				// A 93x5 clip takes a 5 px strip from row 59 of the title image, centred under the
				// text.
				graphics.setClip((screenWidth >> 1) - 46, (screenHeight >> 1) + 8, 93, 5);
				graphics.drawImage(titleImage, (screenWidth >> 1) - 46, (screenHeight >> 1) - 51, 20);

				//Press a key
				if ((FIRE_PRESSED && !fireLatched)) {
					fireLatched = true;
					gameState = 1;
				}
				return;


			case 10:
				// Shows wrapped string 17 from character 1. Up reruns the high-score check, and
				// down saves and returns to the menu.
				if (redraw) {
					graphics.setClip(0, 0, screenWidth, screenHeight);

					graphics.setColor(0, 0, 0x40);
					graphics.fillRect(0, 0, screenWidth, screenHeight);

					drawWrappedText(8, (screenHeight >> 1) - 32, 17, screenWidth, 24, 1);
				}

				if (UP_PRESSED) checkHighScore();
				if (DOWN_PRESSED) {
					saveHighScores();
					enterMenu();
				}
		}
	}


	//Game logic start
	public final void updateGame() {

		//Cycle the animation tick
		if (animTick > 0) animTick--;
		else animTick = 3;

		//Update timer and countdown
		timer++;
		// timer counts 0 to 100 and wraps, so timer % 50 is 0 twice every 101 frames.
		if (timer > 100) timer = 0;
		// The in-game countdown drops one unit per tick. For example, (1,0) becomes (0,9), while
		// (0,0) stays at (0,0) because the tens digit can't borrow.
		if ((timer % 50) == 0) {
			if (countdown[1] > 0) countdown[1]--;
			else {
				countdown[1] = 9;
				if (countdown[0] > 0) countdown[0]--;
				else countdown[1] = 0;
			}
		}

		//Compute camera position
		cameraTileX = (Player.posX >> 4) - (visibleTilesX >> 1) + 2;
		// Keeps the player near the middle of the view. For example, posX 160 with 12 visible
		// columns gives 10 - 6 + 2 = 6.
		cameraTileY = (Player.posY >> 4) - (visibleTilesY >> 1) + 1;

		// At the left edge the column is clamped to 0 and the previous offset is kept. Beyond
		// maxCameraX the view pins to its last column, and the offset absorbs the width left over
		// after whole tiles.
		if (cameraTileX < 0) {
			cameraTileX = 0;
		} else if (Player.posX >= maxCameraX) {
			// Pins the view's last column at map column 20. For a 176 px screen, 176 mod 16 is 0,
			// so the offset is -16.
			cameraTileX = 21 - visibleTilesX;
			cameraOffsetX = -16 + (screenWidth - ((screenWidth >> 4) << 4));
		} else {
			// Between the edges the grid is shifted left by the player's position within its tile,
			// which gives pixel-smooth scrolling.
			cameraOffsetX = -(Player.posX & 0xf);
		}

		// Row 0 is never shown, because the map loader starts filling at row 1.
		if (cameraTileY < 1) {
			cameraTileY = 1;
		} else if (Player.posY >= maxCameraY) {
			// Pins the view's last row at map row 16, using the same leftover-height offset as the
			// horizontal case.
			cameraTileY = 17 - visibleTilesY;
			cameraOffsetY = -16 + (screenHeight - ((screenHeight >> 4) << 4));
		} else {
			cameraOffsetY = -(Player.posY & 0xf);
		}

		// Resets any clip left over from the previous frame's sprite drawing.
		graphics.setClip(0, 0, screenWidth, screenHeight);

		//No offscreen, render the map to backbuffer
		if (!useOffscreen) {

			// The whole screen is filled with the level colour first, so empty tiles show the
			// background.
			graphics.setColor(bgRed, bgGreen, bgBlue);
			graphics.fillRect(0, 0, screenWidth, screenHeight);

			int cursorX = cameraOffsetX + (visibleTilesX << 4);
			int cursorY = cameraOffsetY + (visibleTilesY << 4);
			int tileX, tileY;

			// Walks rows and columns from the last down to 0, stepping the cursor back 16 px
			// before each tile, so tile i lands at offset + 16 * i.
			for (int j = visibleTilesY; --j >= 0; ) {
				tileX = 0;
				cursorX = cameraOffsetX + (visibleTilesX << 4);
				tileY = j + cameraTileY;
				cursorY -= 16;

				for (int i = visibleTilesX; --i >= 0; ) {
					cursorX -= 16;
					tileX = i + cameraTileX;
					// Values 0 and 22 or more are not drawn. Stage setup removes or keeps marker
					// values above 35, depending on the render mode.
					currentTile = tileMap[tileX + (tileY << 5)];

					//Grab a tile from the map, 0 and values over 21 are not drawn
					if ((currentTile != 0) && (currentTile < 22)) {
						graphics.drawImage(tileImages[currentTile], cursorX, cursorY, 20);
					}
				}
			}
		} else {
			// The pre-rendered image holds map row r at y = 16 * (r - 1), so the extra 16 lines
			// its rows up with the camera rows.
			graphics.drawImage(offscreen, (cameraOffsetX - (cameraTileX << 4)), (cameraOffsetY - (cameraTileY << 4) + 16), 20);
		}

		// Pixel position of the view's top-left corner in the world. Every sprite is drawn at its
		// world position minus these.
		cameraX = (cameraTileX << 4) - cameraOffsetX;
		cameraY = (cameraTileY << 4) - cameraOffsetY;

		//Increase or decrease the speed of the player based on the input, unless the goal was reached
		if (!player.reached) {
			// Speed changes by 1 per frame up to plus or minus 4. With no direction held, it
			// decays by 1 per frame towards 0. Left takes priority over right.
			if (LEFT_PRESSED) {
				if (player.velX > -4) player.velX--;
			} else if (RIGHT_PRESSED) {
				if (player.velX < 4) player.velX++;
			} else if (player.velX > 0) {
				player.velX--;
			} else if (player.velX < 0) player.velX++;
		}

		//Makes the player jump towards the top of the screen
		if (UP_PRESSED) if (player.onGround) player.velY = -9;

		// fireLatched is not set here, so a held fire key requests a shot on every frame unless a
		// menu press already latched it.
		if (FIRE_PRESSED && !fireLatched) {
			Player.throwShot(bullets);
		}

		// Any exception from an entity update is printed and the rest of the frame is skipped; the
		// loop carries on. Later draws appear on top of earlier ones, so the HUD is always drawn
		// last.
		try {
			//Update the player
			player.update(cameraTileX, visibleTilesX);

			updateMonsters();

			//Draw the goal once no locking monster is left
			if (Player.locksLeft == 0) {
				// The goal rises out of the ground: the clip is 3 + timer tall and shows sheet
				// rows 69 - timer to 71 at column 96. At timer 21 it reaches rows 48 to 71.
				graphics.setClip(Player.goalX - cameraX, (Player.goalY - cameraY - 8) + 21 - player.timer, 24, 3 + player.timer);
				graphics.drawImage(playerImage, (Player.goalX - cameraX) - 96, (Player.goalY - cameraY - 8) - 48, 20);
			}

			// Once the goal is reached, player.timer counts the exit animation frames up to 21.
			if (player.reached) {
				//Goal reached
				if (player.timer < 12) {
					// The player sprite shrinks from both edges by timer pixels. At timer 4, rows
					// 4 to 19 are visible, and from 12 on nothing is drawn.
					graphics.setClip((Player.posX - cameraX), (Player.posY - cameraY) + player.timer, 24, 24 - (player.timer << 1));
					graphics.drawImage(playerImage, (Player.posX - cameraX), (Player.posY - cameraY), 20);
				}

				//After a short delay, switch to the end of level logic
				if (player.timer < 21) player.timer++;
				else {
					// lastTick is restarted here so the level-end screen has a fresh reference for
					// its waits.
					lastTick = System.currentTimeMillis();
					redraw = true;
					gameState = 4;
				}
			} else {
				//Draw player
				graphics.setClip((Player.posX - cameraX), (Player.posY - cameraY), 24, 24);
				// frame and offsetY choose the animation cell by shifting the sheet under a 24x24
				// clip.
				graphics.drawImage(playerImage, (Player.posX - cameraX) - player.frame, (Player.posY - cameraY) - player.offsetY, 20);
			}

			// Shots are updated after the player has moved, and may cost a life against the
			// player's new position.
			drawBullets();

			updateEnemies();

			drawEffects();

			drawHud();

			//Game over
			if (player.lives == 0) {
				// The game-over text moves with deathTimer. Once it drops below 2, the score is
				// finalised and checkHighScore moves the game out of play.
				drawText(strings[1].toString(), -1, (screenHeight >> 1) - player.deathTimer);

				//Go to the high scores
				if ((player.deathTimer < 2)) {
					// The repaint is requested before checkHighScore, so whichever screen comes
					// next draws from scratch.
					redraw = true;
					player.computeScore();
					checkHighScore();
				}
			}
		}
		catch (Exception e) {
			System.out.println("GameLoop(Exception)" + e);
		}
	}


	/**
	 * The lists are emptied, and the loop ends after its current frame because running is cleared.
	 */
	public final void stop() {
		clearEntities();

		System.gc();
		running = false;
	}


	//Catch key input
	protected final void keyPressed(int keyCode) {

		// Keys do nothing during the splash, before resources and soft keys are set up.
		if (gameState == 0) return;

		// Either detected soft key returns to the menu from any state, including during play.
		if ((softKeyLeft != 0) && (keyCode == softKeyLeft)) {
			enterMenu();
		}

		if ((softKeyRight != 0) && (keyCode == softKeyRight)) {
			enterMenu();
		}

		// Game actions and number keys both set the flags. Keys 1, 3, 7 and 9 set two directions
		// at once, and key 5 acts as fire.
		switch (getGameAction(keyCode)) {
			case UP:
				UP_PRESSED = true;
				break;
			case DOWN:
				DOWN_PRESSED = true;
				break;
			case LEFT:
				LEFT_PRESSED = true;
				break;
			case RIGHT:
				RIGHT_PRESSED = true;
				break;
			case FIRE:
				FIRE_PRESSED = true;
				break;
		}

		// Number keys are checked separately from game actions, so a key that maps to both just
		// sets the same flag twice.
		if (keyCode == KEY_NUM1) {
			LEFT_PRESSED = true;
			UP_PRESSED = true;
		}
		if (keyCode == KEY_NUM2) {
			UP_PRESSED = true;
		}
		if (keyCode == KEY_NUM3) {
			RIGHT_PRESSED = true;
			UP_PRESSED = true;
		}
		if (keyCode == KEY_NUM4) {
			LEFT_PRESSED = true;
		}
		if (keyCode == KEY_NUM5) {
			FIRE_PRESSED = true;
		}
		if (keyCode == KEY_NUM6) {
			RIGHT_PRESSED = true;
		}
		if (keyCode == KEY_NUM7) {
			LEFT_PRESSED = true;
			DOWN_PRESSED = true;
		}
		if (keyCode == KEY_NUM8) {
			DOWN_PRESSED = true;
		}
		if (keyCode == KEY_NUM9) {
			RIGHT_PRESSED = true;
			DOWN_PRESSED = true;
		}
	}

	protected final void keyReleased(int keyCode) {

		if (gameState == 0) return;

		//The star key goes back to the menu during play
		if ((keyCode == KEY_STAR) && (gameState == 5)) {
			// The star key leaves play only when it is released.
			enterMenu();
		}

		switch (getGameAction(keyCode)) {
			case UP:
				UP_PRESSED = false;
				break;
			case DOWN:
				DOWN_PRESSED = false;
				break;
			case LEFT:
				LEFT_PRESSED = false;
				break;
			case RIGHT:
				RIGHT_PRESSED = false;
				break;


			// Releasing fire clears the latch, so the next press is seen as fresh.
			case FIRE:
				FIRE_PRESSED = false;
				fireLatched = false;
				break;
		}

		if (keyCode == KEY_NUM1) {
			LEFT_PRESSED = false;
			UP_PRESSED = false;
		}
		if (keyCode == KEY_NUM2) {
			UP_PRESSED = false;
		}
		if (keyCode == KEY_NUM3) {
			RIGHT_PRESSED = false;
			UP_PRESSED = false;
		}
		if (keyCode == KEY_NUM4) {
			LEFT_PRESSED = false;
		}
		if (keyCode == KEY_NUM5) {
			FIRE_PRESSED = false;
			fireLatched = false;
		}
		if (keyCode == KEY_NUM6) {
			RIGHT_PRESSED = false;
		}
		if (keyCode == KEY_NUM7) {
			LEFT_PRESSED = false;
			DOWN_PRESSED = false;
		}
		if (keyCode == KEY_NUM8) {
			DOWN_PRESSED = false;
		}
		if (keyCode == KEY_NUM9) {
			RIGHT_PRESSED = false;
			DOWN_PRESSED = false;
		}
	}

	/**
	 * Empty overrides: being hidden or shown changes no state.
	 */
	protected final void hideNotify() {
	}

	protected final void showNotify() {
	}

	/**
	 * If play was interrupted, this goes to the menu, where continue is available. A fire key
	 * still held is latched so it cannot pick a menu entry straight away.
	 */
	public final void resume() {
		redraw = true;
		if (gameState == 5) {
			enterMenu();
			if (FIRE_PRESSED) fireLatched = true;
		}
	}


	//Remove all entities on the stage
	public static final void clearEntities() {
		// Empties the bullet, enemy, monster and effect lists.
		bullets.clear();
		enemies.clear();
		monsters.clear();
		effects.clear();
		System.gc();
	}


	/**
	 * Draws text with the 8x8 bitmap font, one 16-column cell per glyph, from the last character
	 * back to the first. The clip is left on the last glyph, so callers reset it before drawing
	 * anything else.
	 */
	public static final void drawText(final String line, final int x, final int y) {

		//Get full size of the text
		int length = line.length();
		int cursorX;

		//Auto center mode if x is -1
		if (x == -1) {
			// With x = -1 the text is centred. For 5 characters on a 176 px screen, the last glyph
			// starts at 88 + 16 - 4 = 100 and the first at 68, so the text covers 68 to 108,
			// around 88.
			cursorX = (screenWidth >> 1) + ((length - 1) << 2) - 4;
		}

		//a line starts from a custom position
		else {
			// Otherwise the last glyph starts at x + 8 * length, so the first glyph starts at x +
			// 8. For example, 3 characters at x 45 are drawn at 53, 61 and 69.
			cursorX = x + ((length) << 3);
		}

		char chr;
		char glyph;

		for (int i = length; --i >= 0; ) {

			// Spaces and newlines take up a cell but draw nothing. The glyph index is the code
			// minus 32, or minus 33 above '@'. For example, '0' is cell 16 (row 1, column 0) and
			// 'A' is cell 32 (row 2, column 0).
			if (((chr = line.charAt(i)) != '\n') && (chr != ' ')) {
				//Glyph mapping
				if (chr > '@')
					glyph = (char) (chr - 33);
				else glyph = (char) (chr - 32);

				graphics.setClip(cursorX, y, 8, 8);
				graphics.drawImage(fontImage, cursorX - ((glyph & 0xf) << 3), y - ((glyph >> 4) << 3), 20);
			}
			// The cursor moves back one cell for every character, including blanks.
			cursorX -= 8;
		}
	}


	//Display a wrapped string, use global buffer
	public static final int drawWrappedText(final int x, int y, final int stringIndex, final int boundWidth, final int h, final int startChar) {
		// Draws word by word with the device font in white inside a box, and returns the index to
		// resume from, or -1 when the string is finished. Both story paging and the fixed messages
		// rely on this return value.
		graphics.setColor(255, 255, 255);
		graphics.setClip(0, 0, screenWidth, screenHeight);

		// y2 is the first line's top plus 4, and it anchors the bottom limit y2 + h. Lines that
		// start within 24 px below y2 are indented 24 px to clear the portrait.
		int y2 = y + 4;
		int x2 = x + 24;
		int wordStart = startChar;
		int toChar = strings[stringIndex].length() - 1;
		int chrIndex = wordStart;
		// Holds one word and its trailing space.
		char[] chars = new char[16];
		boolean finished = false;
		while (finished == false) {
			// Advances to the next space or to the last character, then one more so the space, or
			// the final character, is included.
			while ((chrIndex < toChar) && (strings[stringIndex].charAt(chrIndex) != ' ')) {
				chrIndex++;
			}
			if (chrIndex <= toChar) chrIndex++;

			strings[stringIndex].getChars(wordStart, chrIndex, chars, 0);

			if ((x2 + font.charsWidth(chars, 0, chrIndex - wordStart)) > (x + boundWidth)) {
				// A word that doesn't fit moves to a new line, which is indented only while it is
				// still beside the 24 px portrait.
				y += font.getHeight();

				if (y > y2 + 24) x2 = x;
				else x2 = x + 24;
			}

			// A word is drawn only if its line still fits inside the box height. Otherwise the
			// scan stops.
			if ((y + font.getHeight()) <= (y2 + h)) {
				graphics.drawChars(chars, 0, chrIndex - wordStart, x2, y, 20);
				x2 += font.charsWidth(chars, 0, chrIndex - wordStart);
			} else {
				// A word that would fall below the box is drawn on the next call instead, starting
				// from wordStart - 1.
				chrIndex = wordStart - 1;
				finished = true;
			}

			//Reached bottom window
			if (((y + font.getHeight()) > (y2 + h)) || (chrIndex >= toChar)) finished = true;

			// The next word starts where this one ended. For example, a string that fits entirely
			// leaves chrIndex at its end, so -1 is returned and the story state moves on.
			wordStart = chrIndex;
		}

		//Whole string displayed
		if (chrIndex >= toChar) return -1;

		//Returns the next character we were drawing at before reaching the window limit
		else return chrIndex;
	}


	/**
	 * Pastes the world's tileset into the 128x80 scratch image, then cuts it into tiles. It
	 * finishes by restoring the title art, because the title shares that scratch image.
	 */
	public static final void loadLevelImages() {
		System.gc();

		//Take the source tileset for the selected world
		imageLoader.drawTo("/t" + world, titleImage, 0, 0);

		// Tile ids start at 1, so id 0 stays free to mean empty. Id = 1 + row * 7 + column; for
		// example, row 1, column 2 is id 10.
		int id = 1;
		int maxRow;
		if (useOffscreen)
			maxRow = 5;
		else
			maxRow = 4;

		//Cut the tileset into 16x16 tiles
		for (int j = 0; j < maxRow; j++) {
			// Only 7 of the 8 columns in the 128 px image are cut. Four rows give ids 1 to 28, and
			// five rows (offscreen mode) give ids 1 to 35, which includes the backdrop tiles 22 to
			// 26.
			for (int i = 0; i < 7; i++) {
				// Drawing the sheet shifted by -16 * column and -16 * row into a 16x16 image
				// copies exactly one cell.
				tileImages[id].getGraphics().drawImage(titleImage, -(i << 4), -(j << 4), 20);
				id++;
			}
		}

		// Skipped while level is 0, so the first call from loadResources cuts tiles only.
		if (level > 0) {
			spriteImages[1] = imageLoader.load("/a1");
			spriteImages[3] = imageLoader.load("/a3");
			spriteImages[4] = imageLoader.load("/a4");

			// Slots 1, 3 and 4 are shared by all worlds. Worlds 2 and 3 load the same set for
			// slots 2, 5 and 6.
			switch (world) {
				case 1:
					spriteImages[2] = imageLoader.load("/a2");
					spriteImages[5] = imageLoader.load("/a5");
					break;
				case 2:
					spriteImages[2] = imageLoader.load("/a7");
					spriteImages[5] = imageLoader.load("/a6");
					spriteImages[6] = imageLoader.load("/a8");
					break;
				case 3:
					spriteImages[2] = imageLoader.load("/a7");
					spriteImages[5] = imageLoader.load("/a6");
					spriteImages[6] = imageLoader.load("/a8");
					break;
			}
			// The tileset overwrote the title art in the shared scratch image, so it is drawn back
			// in here.
			imageLoader.drawTo("/tit", titleImage, 0, 0);
		}
		System.gc();
	}


	//Parse the map and prepare the stage
	public static final void buildLevel() {
		// The map must be loaded before the scan below, which reads marker bytes out of tileMap.
		loadMap(level);

		// Counts the lock monsters found below. updateMonsters decreases it, and the goal appears
		// when it reaches 0.
		Player.locksLeft = 0;
		//Counts the kind 5 monsters, the goal is drawn once none is left

		byte mapChar;

		// Scans rows 14 to 0 and columns 19 to 0. Each byte above 35 is a marker that creates the
		// player start, the goal or a monster.
		for (int j = 15; --j >= 0; ) {
			for (int i = 20; --i >= 0; ) {
				// Byte 36 places the player, and byte 37 sets the goal pixel position (16 px per
				// tile).
				if ((mapChar = tileMap[i + (j << 5)]) == 36) {
					player.resetAt(i, j);
				}

				if (mapChar == 37) {
					Player.goalX = i << 4;
					Player.goalY = j << 4;
				}

				if (mapChar == 38) {
					monsters.add(new Monster(i, j, (byte) 1, 1));
				}

				if (mapChar == 43) {
					monsters.add(new Monster(i, j, (byte) 4, 2));
				}

				if (mapChar == 44) {
					monsters.add(new Monster(i, j, (byte) 2, 3));
				}

				if (mapChar == 45) {
					monsters.add(new Monster(i, j, (byte) 3, 3));
				}

				// Byte 46 is the only marker that also adds to locksLeft.
				if (mapChar == 46) {
					Player.locksLeft++;
					monsters.add(new Monster(i, j, (byte) 5, 4));
				}

				if (mapChar == 47) {
					monsters.add(new Monster(i, j, (byte) 0, 4));
				}

				if (mapChar == 48) {
					monsters.add(new Monster(i, j, (byte) 6, 5));
				}

				if (mapChar == 49) {
					monsters.add(new Monster(i, j, (byte) 7, 6));
				}

				//Replace the marker tiles
				if (mapChar > 35) {
					// In offscreen mode, markers become empty except 39 to 42, which stay in the
					// map. They are never drawn, because drawing skips values of 22 or more.
					if (useOffscreen) {
						//Keep markers 39 to 42, clear the others
						if (!((mapChar >= 39) && (mapChar <= 42))) tileMap[i + (j << 5)] = 0;
					} else {
						// In direct mode the marker takes a neighbouring tile's value: one less
						// than a right neighbour above 21, or one more than a left neighbour above
						// 21, with the left neighbour checked last so it wins. For example, a
						// right neighbour of 40 gives 39.
						if (tileMap[i + 1 + (j << 5)] > 21) {
							tileMap[i + (j << 5)] = (byte) (tileMap[i + 1 + (j << 5)] - 1);
						}

						if (tileMap[i - 1 + (j << 5)] > 21) {
							tileMap[i + (j << 5)] = (byte) (tileMap[i - 1 + (j << 5)] + 1);
						}
					}
				}
			}
		}

		//If the player starts right of the goal, make him face left
		if (Player.posX > Player.goalX) Player.facing = -1;
		// Resets the shared counter so the in-game countdown starts from timer 0.
		timer = 0;

		// Only in offscreen mode: the 320x240 image is cleared, then the backdrop and every static
		// tile are drawn into it once for the stage.
		if (useOffscreen) {
			offscreen.getGraphics().setClip(0, 0, 320, 240);
			offscreen.getGraphics().setColor(0x000000);
			offscreen.getGraphics().fillRect(0, 0, 320, 240);

			//Draws the background
			drawBackground(offscreen.getGraphics());
		}
	}


	/**
	 * Draws a world-specific backdrop, then the map's tiles 1 to 21, into a 320x240 target that
	 * uses 16 px cells.
	 */
	public static final void drawBackground(final Graphics g) {
		//Draw tiles for the selected stage
		int cursorY = 0;

		// Worlds 1 and 3 put a 16x16 cell cut from the effect sheet at (32,16) in every even
		// column, then a band of tiles 22 to 26. Unknown worlds get only the map tiles.
		switch (world) {
			case 1:
				// The rows go up to screenHeight / 16, so the pattern follows the screen height
				// even though the target is 240 px tall.
				for (int i = 0; i < 20; i += 2) {
					for (int j = (screenHeight >> 4); j >= 0; j--) {
						g.setClip(i << 4, j << 4, 16, 16);
						g.drawImage(effectImage, (i << 4) - 32, (j << 4) - 16, 20);
					}
				}

				g.setClip(0, 0, 320, 240);

				// Each two-column pair is topped with tiles 22 and 23, filled with tile 26 on rows
				// 5 to 7, and closed with tiles 24 and 25 on row 8.
				for (int i = 0; i < 20; i += 2) {
					g.drawImage(tileImages[22], i << 4, cursorY + (4 << 4), 20);
					g.drawImage(tileImages[23], 16 + (i << 4), cursorY + (4 << 4), 20);

					for (int j = 4; j < 7; j++) {
						g.drawImage(tileImages[26], (i << 4), ((j + 1) << 4), 20);
						g.drawImage(tileImages[26], 16 + (i << 4), ((j + 1) << 4), 20);
					}

					g.drawImage(tileImages[24], (i << 4), cursorY + (8 << 4), 20);
					g.drawImage(tileImages[25], 16 + (i << 4), cursorY + (8 << 4), 20);
				}

				break;

			case 2:
				//World 2 uses 2x2 tiles
				for (int y = 0; y < 15; y += 2) {
					// Tiles 32x32 blocks, each spanning from 16 px left of x to 16 px right of it.
					// Every other block swaps its top and bottom pairs, giving a checkerboard.
					for (int x = 0; x < 20; x += 2) {
						// x steps by 2, so x % 4 alternates between 0 and 2 from one block to the
						// next.
						if ((x % 4) == 0) {
							g.drawImage(tileImages[23], x << 4, y << 4, 20);
							g.drawImage(tileImages[22], (x << 4) - 16, y << 4, 20);
							g.drawImage(tileImages[25], x << 4, 16 + (y << 4), 20);
							g.drawImage(tileImages[24], (x << 4) - 16, 16 + (y << 4), 20);
						} else {
							g.drawImage(tileImages[23], x << 4, 16 + (y << 4), 20);
							g.drawImage(tileImages[22], (x << 4) - 16, 16 + (y << 4), 20);
							g.drawImage(tileImages[25], x << 4, y << 4, 20);
							g.drawImage(tileImages[24], (x << 4) - 16, y << 4, 20);
						}
					}
				}

				break;


			case 3:
				// World 3 repeats world 1's layout with the band raised one row: its top is on row
				// 3 and tile 26 fills rows 4 to 8, with row 8 then covered by tiles 24 and 25.
				for (int i = 0; i < 20; i += 2) {
					for (int j = (screenHeight >> 4); j >= 0; j--) {
						g.setClip(i << 4, j << 4, 16, 16);
						g.drawImage(effectImage, (i << 4) - 32, (j << 4) - 16, 20);
					}
				}

				g.setClip(0, 0, 320, 240);

				// Tiles 24 and 25 are drawn after the tile 26 fill, so they cover its last row.
				for (int i = 0; i < 20; i += 2) {
					g.drawImage(tileImages[22], i << 4, 3 << 4, 20);
					g.drawImage(tileImages[23], 16 + (i << 4), 3 << 4, 20);

					for (int j = 3; j < 8; j++) {
						g.drawImage(tileImages[26], (i << 4), ((j + 1) << 4), 20);
						g.drawImage(tileImages[26], 16 + (i << 4), ((j + 1) << 4), 20);
					}

					g.drawImage(tileImages[24], (i << 4), cursorY + (8 << 4), 20);
					g.drawImage(tileImages[25], 16 + (i << 4), cursorY + (8 << 4), 20);
				}
				break;
		}

		// The cursor starts at 240 and drops 16 before each row, so map row j lands at y = 16 * (j
		// - 1) and row 0 falls above the image.
		int cursorX = 0;
		cursorY = 240;

		// Scans 16 rows and 20 columns, the area the camera can show.
		for (int j = 16; --j >= 0; ) {
			cursorY -= 16;
			cursorX = 320;
			//Scan the map...
			for (int i = 20; --i >= 0; ) {
				cursorX -= 16;
				// currentTile is a shared static field that this loop overwrites.
				currentTile = tileMap[i + (j << 5)];

				//Grab a tile from the map
				if ((currentTile != 0) && (currentTile < 22)) {
					g.drawImage(tileImages[currentTile], cursorX, cursorY, 20);

					if (currentTile > 21) {
						tileMap[i + (j << 5)] = 0;
					}
				}
			}
		}
	}


	/**
	 * Map files hold rows of 200 bytes, which is ten 20-column levels side by side. This copies
	 * one level's slice into tileMap, starting at map row 1.
	 */
	public static final void loadMap(final int level) {
		// Level n uses file columns 20 * (n - 1) to 20 * (n - 1) + 19; for example, level 3 uses
		// columns 40 to 59 of every row.
		int offset = (level - 1) * 20;
		// Map row 0 is never written, which matches the camera keeping row 0 out of view.
		int y = 1;
		int fileColumn = 0;
		int x = 0;

		try {

			// The resource name is built from the world number.
			InputStream is;
			is = startup.getClass().getResourceAsStream("/m" + world + ".map");
			int t;

			//Load map
			while ((t = is.read()) >= 0) {
				// Only bytes inside this level's 20-column slice are stored.
				if ((fileColumn >= offset) && (fileColumn < offset + 20)) {
					tileMap[x + (y << 5)] = (byte) t;
					// x wraps after 20 bytes, so each slice lands on a single map row.
					if (++x == 20) x = 0;
				}

				// Each file row is 200 bytes, and finishing one moves to the next map row.
				if (++fileColumn == 200) {
					fileColumn = 0;
					y++;
				}
			}
			is.close();
		} catch (IOException ioe) {
			System.out.println(ioe);
		}
	}


	/**
	 * Blacks out the whole screen with a full clip.
	 */
	public static final void clearScreenBlack() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}


	//Load the saved data, or initialize default scores
	public static final void loadHighScores() {
		// Saved layout: ten pairs of an int score and a UTF name, then unlocked world, unlocked
		// level, player name and checkpoint stage. saveHighScores writes the same order, and the
		// two must stay in step.
		SaveStore store = new SaveStore("yukiyo");

		highScores = new int[10];
		highScoreNames = new String[10];
		scoreSlot = 0;

		try {
			// If a record exists it is read back. Otherwise defaults are written and saved
			// straight away, so the next start finds a record.
			if (store.load()) {
				for (int i = 0; i < 10; i++) {
					highScores[i] = store.in.readInt();
					// Names are lowercased on load, and drawHighScores uppercases them for the
					// font.
					highScoreNames[i] = store.in.readUTF().toLowerCase();
				}
				// Any exception while reading is swallowed, which leaves later fields at their
				// zero or null values.
				unlockedWorlds = store.in.readInt();
				unlockedLevels = store.in.readInt();
				playerName = store.in.readUTF();
				checkpointStage = store.in.readInt();
			} else {
				for (int i = 0; i < 10; i++) {
					// Default scores fall by 2 per row: 100, 98, and so on down to 82.
					highScores[i] = 100 - (i << 1);

					switch (i) {
						case 0:
							highScoreNames[i] = "yuki";
							break;
						case 1:
							highScoreNames[i] = "yoshi";
							break;
						case 2:
							highScoreNames[i] = "kikoo";
							break;
						case 3:
							highScoreNames[i] = "kaiko";
							break;
						case 4:
							highScoreNames[i] = "titia";
							break;
						case 5:
							highScoreNames[i] = "momo";
							break;
						default:
							highScoreNames[i] = "pix";
					}
					store.out.writeInt(highScores[i]);
					store.out.writeUTF(highScoreNames[i]);
				}
				unlockedWorlds = 1;
				unlockedLevels = 1;
				// -1 means no story stage has been read, so stage 0 counts as new.
				checkpointStage = -1;
				playerName = "";
				store.out.writeInt(unlockedWorlds);
				store.out.writeInt(unlockedLevels);
				store.out.writeUTF(playerName);
				store.out.writeInt(checkpointStage);
				store.save();
			}
		}
		catch (Exception ex) {
		}
	}


	//Save high scores
	public static final void saveHighScores() {
		// Progress is tied to every save: the current world and level become the unlocked ones,
		// whichever path called this.
		unlockedWorlds = world;
		unlockedLevels = level;

		// The full record is rewritten in the same order loadHighScores reads it.
		SaveStore store = new SaveStore("yukiyo");

		try {
			// All ten rows are written, including any the insertion shifted down.
			for (int i = 0; i < 10; i++) {
				store.out.writeInt(highScores[i]);
				store.out.writeUTF(highScoreNames[i]);
			}
			store.out.writeInt(unlockedWorlds);
			store.out.writeInt(unlockedLevels);
			store.out.writeUTF(playerName);
			store.out.writeInt(checkpointStage);
			store.save();
		}
		catch (Exception ex) {
		}
	}


	//Draw the high score table
	public static final void drawHighScores() {
		//Draw the hall of fame
		if (redraw || (blinkTimer < 15)) {
			// Repaints the table when redraw is set or while blinkTimer is below 15. Otherwise the
			// previous frame's buffer is left as it was.
			graphics.setClip(0, 0, screenWidth, screenHeight);

			int colorIndex = 0;

			// Fills the screen in 2 px bands. The red level grows by screenHeight / 128 per band,
			// capped at 255, with green at 1/8 and blue at 1/4 of it. Below 128 px of height the
			// step is 0 and the bands stay black.
			for (int i = 0; i < (screenHeight >> 1); i++) {
				graphics.setColor(colorIndex, (colorIndex >> 3), (colorIndex >> 2));
				graphics.fillRect(0, i << 1, screenWidth, 2);
				// For example, at height 208 the step is 1, so the last of the 104 bands is at red
				// 103.
				if ((colorIndex += (screenHeight >> 7)) > 255) colorIndex = 255;
			}

			// The heading is message 9, centred.
			drawText(strings[9].toString(), -1, 3);

			String lines, nameFill;

			for (int i = 10; --i >= 0; ) {
				//Blink the newly entered score
				if ((i == scoreSlot) && (blinkTimer >= 15)) continue;

				// Scores are zero-padded to six digits before the dash and the name; for example,
				// 98 becomes 000098.
				lines = Integer.toString(highScores[i]);

				//Pad with zeros
				while (lines.length() < 6) lines = "0" + lines;
				// The separator between score and name.
				nameFill = "-";

				lines += nameFill + highScoreNames[i];
				// Rows are 8 px apart from y 12. Because drawText starts 8 px right of x, each row
				// begins 56 px left of the centre.
				drawText(lines.toUpperCase(), (screenWidth >> 1) - 64, 12 + (i << 3));
			}
		}
	}


	//Check if the last game earned the player a place in the hall of fame, also generate a high score name field if needed
	public final void checkHighScore() {
		// 10 means no row was won. Continue is disabled whatever the result.
		scoreSlot = 10;
		boolean scoreBeaten = false;
		continueAvailable = false;

		// Only the first five rows can be won. The lowest index whose score the player matches or
		// beats wins. For example, with 100, 98, 96, 94, 92 and a score of 97, the slot is 2.
		for (int i = 4; i >= 0; i--) {
			if (player.score >= highScores[i]) {
				scoreBeaten = true;
				scoreSlot = i;
			}
		}

		if (scoreBeaten) {
			// Rows from the slot to 8 move down by one, so row 9 is dropped and the slot is free
			// for the new score.
			for (int i = 8; i >= scoreSlot; i--) {
				highScores[i + 1] = highScores[i];
				highScoreNames[i + 1] = highScoreNames[i];
			}

			highScores[scoreSlot] = player.score;
			highScoreNames[scoreSlot] = "";
			// The name form opens with the last name entered. Its OK command is handled in
			// commandAction, and state 6 waits meanwhile.
			nameForm = new NameForm(playerName);
			nameForm.setCommandListener(this);
			startup.display.setCurrent(nameForm);
			gameState = 6;
		} else {
			// With no new high score, progress is saved and the menu opens at once.
			saveHighScores();
			enterMenu();
		}
	}


	/**
	 * Creates every image, list and buffer the states need. It runs once, from the splash state,
	 * after soft-key detection.
	 */
	public final void loadResources() {

		// 42 blank mutable 16x16 images, so loadLevelImages can draw tiles into them through
		// getGraphics.
		tileImages = new Image[42];

		for (int i = tileImages.length; --i >= 0; ) tileImages[i] = Image.createImage(16, 16);

		spriteImages = new Image[8];

		// A mutable 128x80 scratch image that holds either a world tileset or the title art.
		titleImage = Image.createImage(128, 80);
		fontImage = imageLoader.load("/ft");
		playerImage = imageLoader.load("/pl1");
		shotImage = imageLoader.load("/bs");
		effectImage = imageLoader.load("/fx");
		menuImage = imageLoader.load("/mnu");
		faderImage = imageLoader.load("/fader");

		// 18 rows of 32 columns, which the x + (y << 5) indexing requires.
		tileMap = new byte[18 * 32];
		for (int j = 0; j < 18; j++) {
			for (int i = 0; i < 32; i++) {
				tileMap[i + (j << 5)] = 0;
			}
		}

		// Two digits: tens in slot 0, units in slot 1.
		countdown = new int[2];

		player = new Player();

		bullets = new ObjectList();
		monsters = new ObjectList();
		enemies = new ObjectList();
		effects = new ObjectList();

		//Load the localised strings
		for (int i = 1; i < 23; i++) {
			// Each call rescans the locale file from the start for its line number, so the file is
			// read 22 times.
			strings[i] = new StringBuffer(readLocaleLine("/loc", i));
		}

		world = 1;
		// Level 0 makes the next call cut world 1's tiles without loading sprite sheets.
		level = 0;

		loadLevelImages();
		font = Font.getDefaultFont();

		//Offscreen, used for static background rendering
		if (runtime.freeMemory() > 80400) {
			// The 320x240 offscreen buffer is created only when more than 80400 bytes are free.
			// Otherwise the map is drawn tile by tile each frame.
			useOffscreen = true;
			offscreen = Image.createImage(320, 240);
			graphics.setColor(0, 0, 0);

			offscreen.getGraphics().setColor(0, 0, 0);
			offscreen.getGraphics().fillRect(0, 0, 320, 240);
		}
	}


	//Menu screen
	public static final void enterMenu() {
		//Repaint from scratch
		System.gc();

		// Restores the title art, which a tileset load may have overwritten in the scratch image.
		imageLoader.drawTo("/tit", titleImage, 0, 0);

		// Starting the countdown at 300 shows the menu for 150 frames before the score table.
		timer = 300;
		blinkTimer = 12;

		// With no game to continue, menuMin 1 keeps the cursor off entry 0.
		if (continueAvailable) {
			menuMin = 0;
		} else {
			menuMin = 1;
		}

		menuIndex = menuMin;
		// The view sizes and camera limits that gameplay uses are computed here. Stage setup does
		// not recompute them, so the menu must be entered before the first stage.
		computeViewport();

		gameState = 1;

		cameraY = -32;
		redraw = true;

		System.gc();
	}


	//Compute the visible tile counts and camera limits for the screen size
	public static final void computeViewport() {
		// Enough 16 px columns to cover the width plus a partial tile at each side. For example,
		// 176 px gives 192 / 16 + 1 = 13.
		visibleTilesX = ((screenWidth + 16) >> 4) + 1;
		visibleTilesY = ((screenHeight + 16) >> 4) + 1;

		// The counts are capped at the 15 rows and 20 columns that the camera clamps allow.
		if (visibleTilesY > 15) visibleTilesY = 15;
		if (visibleTilesX > 20) visibleTilesX = 20;

		// The player x beyond which the view pins to its right edge: 304 minus half the width
		// minus twice the leftover width.
		maxCameraX = 304 - (screenWidth >> 1) - (((screenWidth - ((screenWidth >> 4) << 4)) << 1));
		// For widths that are multiples of 16, the value is also rounded down to a tile boundary.
		// For example, 176 gives 304 - 88 = 216, which becomes 208.
		if ((screenWidth & 0xf) == 0) maxCameraX -= (304 - (screenWidth >> 1)) & 0xf;

		// The same rule vertically, using 256 as the base.
		maxCameraY = 256 - (screenHeight >> 1) - (((screenHeight - ((screenHeight >> 4) << 4)) << 1));
		if ((screenHeight & 0xf) == 0) maxCameraY -= (256 - (screenHeight >> 1)) & 0xf;
	}


	/**
	 * Blacks out the whole screen, the same as clearScreenBlack.
	 */
	public final void clearScreen() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}


	//Update and draw the shots
	public static final void drawBullets() {
		Bullet shot;

		// Walks from the last index down, so a removal at m cannot move an entry that has not been
		// visited yet.
		for (int m = bullets.size; --m >= 0; ) {
			if ((shot = (Bullet) bullets.get(m)) == null) continue;

			// The shot moves first. A shot that dies during its update is removed before it can
			// hit or be drawn.
			shot.update(cameraX, cameraY, screenWidth, screenHeight, bullets);

			if (shot.dead) {
				bullets.remove(m);
				continue;
			}

			// Any live shot overlapping the player's 20x24 box, checked with mode 1, costs a life.
			if (shot.overlaps(Player.posX, Player.posY, 20, 24, 1)) player.loseLife();

			int drawX = shot.x - cameraX;
			int drawY = shot.y - cameraY;
			graphics.setClip(drawX, drawY, shot.width, shot.height);
			graphics.drawImage(shotImage, drawX - shot.animFrame, drawY - shot.frameRow, 20);

			// While a shot with owner 0 exists, the player's shot cooldown is held at 2.
			if (shot.owner == 0) {
				Player.shotCooldown = 2;
			}

			if (shot.dead) bullets.remove(m);
		}
	}


	//Process additional monster logic and draw them
	public static final void updateEnemies() {
		// Walks the enemies from the last index down, which keeps removals safe during the walk.
		Enemy enemy;

		for (int m = enemies.size; --m >= 0; ) {
			if ((enemy = (Enemy) enemies.get(m)) == null) continue;

			// A type 8 enemy calls shoot once for every bullet overlapping its 16x16 box.
			if (enemy.type == 8) {
				for (int i = bullets.size; --i >= 0; ) {
					Bullet shot;

					if (((shot = (Bullet) bullets.get(i)) != null) && shot.overlaps(enemy.x, enemy.y, 16, 16, 0)) {
						enemy.shoot(enemies, random);
					}
				}
			}

			// When update returns false, types 7, 5 and 9 stay in the list while their ttl is
			// non-zero. Other types are removed, and a type 8 also leaves an effect of kind 0.
			if (!enemy.update(player, enemies, random)) {
				// The nested ifs are grouped by braces only through the final else, which attaches
				// to the type 8 test.
				if (!(((enemy.type == 7) || (enemy.type == 5) || (enemy.type == 9)) && (enemy.ttl != 0)))
					if (enemy.type != 8) enemies.remove(m);
					else {
						effects.add(new Effect(enemy.x, enemy.y, (byte) 0));
						enemies.remove(m);
					}
			} else {
				int drawX = enemy.x - cameraX;
				int drawY = enemy.y - cameraY;
				// Type 8 is drawn with tile 41. All other types are cut from the shot sheet at
				// their own sprite offsets.
				if (enemy.type != 8) {
					graphics.setClip(drawX, drawY, 16, 16);
					graphics.drawImage(shotImage, drawX - enemy.spriteX, drawY - enemy.spriteY, 20);
				} else {
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.drawImage(tileImages[41], drawX, drawY, 20);
				}
			}
		}
	}


	//Draw summon or kill effects
	public static final void drawEffects() {
		// Walks the effects from the last index down, so removing one does not disturb the rest of
		// the walk.
		for (int m = effects.size; --m >= 0; ) {
			Effect effect;

			// Null entries are skipped.
			if ((effect = (Effect) effects.get(m)) == null) continue;

			//Update animation
			if (!(!effect.tick() || effect.done)) {
				// An effect is drawn only while tick() returns true and it is not done; otherwise
				// it is removed.
				int drawX = effect.x - cameraX;
				int drawY = effect.y - cameraY;

				graphics.setClip(drawX, drawY, effect.width, effect.height);
				graphics.drawImage(effectImage, drawX - effect.frame, drawY - effect.offset, 20);
			} else {
				effects.remove(m);
			}
		}
	}


	//Process monster logic and draw
	public static final void updateMonsters() {
		// Walks the monsters from the last index down, which keeps removals safe during the walk.
		for (int m = monsters.size; --m >= 0; ) {
			Monster monster;

			if ((monster = (Monster) monsters.get(m)) == null) continue;

			// Each monster is updated against the player before it is checked for death or hits.
			monster.update(player);

			// A dead monster gets its death effects this frame and is removed before any drawing.
			if (monster.dead) {

				// Kind 0 is a story trigger. If its stage has not been read yet, state 7 shows it
				// from the next frame; otherwise the stage advances silently.
				if (monster.kind == 0) {
					if (stage > checkpointStage) {
						gameState = 7;
						redraw = true;
					} else stage++;
				} else {
					// Every other kind awards score when it dies.
					player.addScore(0, 0, 0, 0, 2, 5);

					// Kind 5 counts down locksLeft and gets a different death effect. At zero the
					// goal is drawn.
					if (monster.kind == 5) {
						effects.add(new Effect(monster.x, monster.y, (byte) 2));
						Player.locksLeft--;
					} else {
						//Killed
						effects.add(new Effect(monster.x, monster.y, (byte) 1));

						effects.add(new Effect(monster.x, monster.y, (byte) 3));
					}
				}
				monsters.remove(m);
			} else {
				// Only monsters marked on screen can be hit or drawn.
				if (monster.onScreen) {

					// Monsters with life 999 ignore bullets.
					if (monster.life != 999)
						for (int i = bullets.size; --i >= 0; ) {
							Bullet shot;

							// Every overlapping bullet hits on every frame it overlaps. Each hit
							// uses the bullet's life as damage and spawns two effects, 9 px and 4
							// px above the monster.
							if (((shot = (Bullet) bullets.get(i)) != null) && shot.overlaps(monster.x, monster.y, monster.width, monster.height, 0)) {
								monster.hit(shot.life);
								effects.add(new Effect(monster.x, monster.y - 9, (byte) 4));
								effects.add(new Effect(monster.x, monster.y - 4, (byte) 4));
							}
						}

					// Kind 0 has no sprite and is never drawn.
					if (monster.kind > 0) {
						int drawX = monster.x - cameraX;
						int drawY = monster.y - cameraY;

						graphics.setClip(drawX, drawY, monster.width, monster.height);
						graphics.drawImage(spriteImages[monster.variant], drawX - monster.frame, drawY - monster.facingRow, 20);

						// A kind 4, variant 2 monster whose cooldown is under 16 also gets an
						// extra shot-sheet cell drawn beside it. The cell comes from column 64
						// when moving right and column 16 otherwise, and 16 px lower on the sheet
						// in world 2.
						if ((monster.kind == 4) && (monster.variant == 2) && (monster.cooldown < 16)) {
							if (monster.vx < 0) drawX += 5;
							else drawX -= 8;
							drawY -= 5;
							graphics.setClip(drawX, drawY, 16, 16);
							if (world == 2) drawY -= 16;
							if (monster.vx > 0)
								drawX -= 48;
							graphics.drawImage(shotImage, drawX - 16, drawY, 20);
						}
					}
				}
			}
		}
	}


	/**
	 * Draws the bottom bar 12 px above the screen bottom.
	 */
	public static final void drawHud() {
		graphics.setClip(0, 0, screenWidth, screenHeight);

		// Layout from the left: an 8 px icon at 0, the lives digit at 8, the countdown digits at
		// 24 and 32, and the six score digits from 56.
		int cursorY = screenHeight - 12;

		byte life = player.lives;
		int i = 0;
		// Lives are capped at 9 because only a single digit cell is drawn.
		if (life > 9) life = 9;
		graphics.setClip(0, cursorY, 8, 8);
		// The icon is the 8x8 cell at (16,16) of the effect sheet.
		graphics.drawImage(effectImage, -16, cursorY - 16, 20);
		i += 8;
		graphics.setClip(i, cursorY, 8, 8);
		// Digits are cut from font row 1 at 8 px per value.
		graphics.drawImage(fontImage, i - (life << 3), cursorY - 8, 20);
		i += 16;
		graphics.setClip(i, cursorY, 8, 8);
		graphics.drawImage(fontImage, i - (countdown[0] << 3), cursorY - 8, 20);
		i += 8;
		graphics.setClip(i, cursorY, 8, 8);
		graphics.drawImage(fontImage, i - (countdown[1] << 3), cursorY - 8, 20);
		// Moves 24 px from the start of the units digit, leaving a 16 px gap before the score.
		i += 24;
		for (int k = 0; k < 6; k++) {
			graphics.setClip(i, cursorY, 8, 8);
			graphics.drawImage(fontImage, i - (player.scoreDigits[k] << 3), cursorY - 8, 20);
			i += 8;
		}
	}


	/**
	 * Paints the menu backdrop for the current world: ground rows at the bottom, wall columns at
	 * both sides, and optionally the title on top. It clears redraw, which is what lets the
	 * callers skip repainting.
	 */
	public final void drawMenuBackground(final boolean drawTitle) {

		int centerX = screenWidth >> 1;

		graphics.setClip(0, 0, screenWidth, screenHeight);
		// Dark blue fill behind everything, so tiles with empty pixels stay readable.
		graphics.setColor(0x000010);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		// Worlds 1 and 3 build a ground band from tiles 22 to 26, and world 2 covers the whole
		// screen with the 2x2 checkerboard. Any other world gets only the dark fill.
		switch (world) {
			case 1:
				for (int i = visibleTilesX - 2; --i > 0; ) {
					if ((i % 2) == 0) {
						graphics.drawImage(tileImages[22], i << 4, screenHeight - 80, 20);
					} else {
						graphics.drawImage(tileImages[23], i << 4, screenHeight - 80, 20);
					}

					graphics.drawImage(tileImages[26], i << 4, screenHeight - 64, 20);

					if ((i % 2) == 0) graphics.drawImage(tileImages[24], i << 4, screenHeight - 48, 20);
					else graphics.drawImage(tileImages[25], i << 4, screenHeight - 48, 20);
				}

				// Two-tile wall columns at the left and right edges, the full view height.
				for (int j = visibleTilesY; --j >= 0; ) {
					graphics.drawImage(tileImages[18], 0, j << 4, 20);
					graphics.drawImage(tileImages[19], 16, j << 4, 20);
					graphics.drawImage(tileImages[18], screenWidth - 32, j << 4, 20);
					graphics.drawImage(tileImages[19], screenWidth - 16, j << 4, 20);
				}
				for (int i = visibleTilesX - 1; --i >= 0; ) {
					graphics.drawImage(tileImages[12], i << 4, screenHeight - 32, 20);
				}
				graphics.drawImage(tileImages[15], screenWidth - 32, screenHeight - 16, 20);
				graphics.drawImage(tileImages[20], 16, screenHeight - 16, 20);
				break;

			// World 2 uses the same 2x2 checkerboard as drawBackground, sized to the screen plus
			// two cells.
			case 2:
				for (int j = 0; j < (screenHeight >> 4) + 2; j += 2) {
					//Draw tiles for world 2
					for (int i = 0; i < (screenWidth >> 4) + 2; i += 2) {
						if ((i % 4) == 0) {
							graphics.drawImage(tileImages[23], i << 4, j << 4, 20);
							graphics.drawImage(tileImages[22], (i << 4) - 16, j << 4, 20);
							graphics.drawImage(tileImages[25], i << 4, 16 + (j << 4), 20);
							graphics.drawImage(tileImages[24], (i << 4) - 16, 16 + (j << 4), 20);
						} else {
							graphics.drawImage(tileImages[23], i << 4, 16 + (j << 4), 20);
							graphics.drawImage(tileImages[22], (i << 4) - 16, 16 + (j << 4), 20);
							graphics.drawImage(tileImages[25], i << 4, j << 4, 20);
							graphics.drawImage(tileImages[24], (i << 4) - 16, j << 4, 20);
						}
					}
				}


				// World 2's walls use tiles 21, 14 and 13 instead of 18 and 19.
				for (int j = visibleTilesY; --j >= 0; ) {
					graphics.drawImage(tileImages[21], 0, j << 4, 20);
					graphics.drawImage(tileImages[14], 16, j << 4, 20);
					graphics.drawImage(tileImages[13], screenWidth - 32, j << 4, 20);
					graphics.drawImage(tileImages[21], screenWidth - 16, j << 4, 20);
				}
				for (int i = visibleTilesX - 1; --i >= 0; ) {
					graphics.drawImage(tileImages[10], i << 4, screenHeight - 32, 20);
				}
				graphics.drawImage(tileImages[15], screenWidth - 32, screenHeight - 16, 20);
				graphics.drawImage(tileImages[20], 16, screenHeight - 16, 20);
				break;

			case 3:
				for (int i = visibleTilesX - 2; --i > 0; ) {
					if ((i % 2) == 0) {
						graphics.drawImage(tileImages[22], i << 4, screenHeight - 80, 20);
					} else {
						graphics.drawImage(tileImages[23], i << 4, screenHeight - 80, 20);
					}

					graphics.drawImage(tileImages[26], i << 4, screenHeight - 64, 20);

					if ((i % 2) == 0) graphics.drawImage(tileImages[24], i << 4, screenHeight - 48, 20);
					else graphics.drawImage(tileImages[25], i << 4, screenHeight - 48, 20);
				}

				for (int j = visibleTilesY; --j >= 0; ) {
					graphics.drawImage(tileImages[18], 0, j << 4, 20);
					graphics.drawImage(tileImages[19], 16, j << 4, 20);
					graphics.drawImage(tileImages[18], screenWidth - 32, j << 4, 20);
					graphics.drawImage(tileImages[19], screenWidth - 16, j << 4, 20);
				}
				for (int i = visibleTilesX - 1; --i >= 0; ) {
					graphics.drawImage(tileImages[10], i << 4, screenHeight - 32, 20);
				}
				graphics.drawImage(tileImages[20], screenWidth - 32, screenHeight - 16, 20);
				graphics.drawImage(tileImages[20], 16, screenHeight - 16, 20);
				break;
		}

		// Cleared before the title is drawn, so a repaint without the title also counts as done.
		redraw = false;

		// World select and the level-end screen need only the backdrop.
		if (!drawTitle) return;


		//Draw the title image on top of the screen
		for (int i = (centerX - 52) >> 3; --i >= 0; ) {
			// Strips 8 px wide repeat the title's first 8 columns out to each screen edge. For
			// example, with a 176 px screen, 4 strips cover 0 to 31 on the left.
			graphics.setClip(i << 3, 0, 8, 74);
			graphics.drawImage(titleImage, i << 3, 0, 20);
		}

		for (int i = (centerX - 52) >> 3; --i >= 0; ) {
			graphics.setClip(centerX + 60 + (i << 3), 0, 8, 74);
			graphics.drawImage(titleImage, centerX + 60 + (i << 3), 0, 20);
		}

		// The middle 120 px show title columns 8 to 127, 74 px tall.
		graphics.setClip(centerX - 60, 0, 120, 74);
		// Drawn 8 px further left than the clip, so the part of the title that shows starts at its
		// column 8.
		graphics.drawImage(titleImage, centerX - 68, 0, 20);

		// The clip is reset so the menu text drawn next is not cut off.
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}


	//Handle callbacks from Display
	public final void commandAction(final Command c, final Displayable d) {

		//SUBMIT
		if (c == NameForm.okCommand) {
			// The canvas is shown again before the submission starts, so state 6's waiting screen
			// is visible.
			startup.display.setCurrent(this);
			// The entered name is kept and written to storage by the next save, and it pre-fills
			// the form next time.
			playerName = NameForm.nameField.getString();
			nameForm = null;
			// The stored row name is not set here. State 6 replaces it with the submitter's reply
			// once that finishes.
			ScoreSubmitter.prepareSubmission(playerName, highScores[scoreSlot], Integer.toString(highScores[scoreSlot]));
			scoreSubmitter.submit();
			// Input is blocked in state 6 until the submitter reports it has finished.
			gameState = 6;
		}
	}


	//Detection for soft keys
	protected final void detectSoftKeys() {
		// 0 means no soft key was found, which keyPressed treats as absent.
		softKeyLeft = 0;
		softKeyRight = 0;

		//Siemens
		try {
			// Checks three platform-specific classes in turn, and the first one found sets fixed
			// codes and returns. Otherwise the key names are inspected.
			Class.forName("com.siemens.mp.game.Light");
			softKeyLeft = -1;
			softKeyRight = -4;
			return;
		} catch (ClassNotFoundException cnfe) {
		}

		//Motorola
		try {
			Class.forName("com.motorola.phonebook.PhoneBookRecord");
			softKeyLeft = -21;
			softKeyRight = -22;
			return;
		} catch (ClassNotFoundException cnfe) {
		}

		//Nokia
		try {
			Class.forName("com.nokia.mid.ui.FullCanvas");
			softKeyLeft = -6;
			softKeyRight = -7;
			return;
		} catch (ClassNotFoundException cnfe) {
		}

		//getKeyName may throw on some devices
		try {
			// Tries codes 21 and -6 and keeps whichever one reports a name containing SOFT, with
			// -6 checked last.
			if (getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
				softKeyLeft = 21;
				softKeyRight = 22;
			}

			if (getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
				softKeyLeft = -6;
				softKeyRight = -7;
			}
		}
		catch (Exception e) {
		}

		//Finally check all possible numbers and check for soft keys
		for (int i = -127; i < 127; i++) {
			// The final scan of codes -127 to 126 overrides earlier guesses. A name containing
			// SOFT and 1 sets the left key, and SOFT and 2 sets the right key.
			try {
				if (getKeyName(i).toUpperCase().indexOf("SOFT") >= 0) {
					if (getKeyName(i).indexOf("1") >= 0) softKeyLeft = i;
					if (getKeyName(i).indexOf("2") >= 0) softKeyRight = i;
				}
			}
			catch (Exception e) {
				// If getKeyName throws for a code, any side still unset falls back to -6 or -7.
				if (softKeyLeft == 0) softKeyLeft = -6;
				if (softKeyRight == 0) softKeyRight = -7;
			}
		}
	}


	//Cut the lines in the localisation file
	public final String readLocaleLine(final String fileName, int l) {
		// Returns the l-th line (counting from 1) of a text resource, where '\n' and '|' both end
		// a line. Carriage returns and NUL characters are left out.
		StringBuffer s = null;

		int in = 0;

		InputStream im = null;
		InputStreamReader isr = null;
		int mode = 0;
		int ctr = 1;
		boolean isReadBreak = false;
		try {
			// A missing resource is reported by printing the exception; s is never created.
			if ((im = getClass().getResourceAsStream(fileName)) == null) {
				throw new Exception("File Does Not Exist");
			} else {
				try {
					// Tries four spellings of the UTF-8 encoding name, then the platform default
					// encoding.
					isr = new InputStreamReader(im, "UTF8");
				} catch (Exception e2) {
					try {
						isr = new InputStreamReader(im, "UTF-8");
					} catch (Exception e3) {
						try {
							isr = new InputStreamReader(im, "utf-8");
						} catch (Exception e5) {
							try {
								isr = new InputStreamReader(im, "utf8");
							} catch (Exception e4) {
								isr = new InputStreamReader(im);
							}
						}
					}
				}
				// Because l is lowered by one below, counting separators matches line numbers.
				s = new StringBuffer();

				// back up a line for easier counting
				l--;

				if (l == 0) {
					mode = 1;
				}

				// The loop reads one character before it checks the break flag.
				while ((((in = isr.read()) > -1) && (!isReadBreak))) {
					if ((in == '\n') || (in == '|')) {
						if (mode > 0) {
							isReadBreak = true;
						} else {
							if (ctr == l) {
								mode = 1;
							}
						}
						ctr++;
					} else {
						// Only characters read while collecting are kept; the separators
						// themselves are never kept.
						if (((mode > 0) && ((in != '\n') && (in != '|')) && (in != 10) && (in != 13)) && (in != 0)) {
							s.append((char) in);
						}
					}
				}
				isr.close();
			}
		} catch (Exception e) {
			System.out.println(e);
		}

		// The collected line is returned without its line ending.
		return s.toString();
	}
}
