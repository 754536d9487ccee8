/*
 * Runs a small first-person maze game on a 128x160 canvas, where one background thread started by
 * init drives a numbered state machine and paint draws whichever screen the current state selects.
 * startLevel parses a level's map data into 32x32 grids of wall tiles, blocking ids and sprite
 * indices. Each play tick then calls computeRays to cast 60 rays, which fill the wall height, tile
 * and texture column arrays and list the sprites standing in seen cells; updateSprites projects
 * those sprites and sortVisible orders them for renderSprites. Key events are only recorded by
 * keyPressed and keyReleased into static fields, and the loop acts on them during its next tick.
 * Nearly all game state is public static, and progress between levels travels through savedLevels,
 * which saveState and loadState serialize in a fixed byte layout.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that both owns the game loop and draws every screen; the loop leaves the menu state or
 * pauses play whenever isShown reports the canvas is not on display.
 */
public final class GameScreen extends Canvas {

	// for each weapon: x, y of its ready pose, its second pose, its strike pose and of the flash
	public static final byte[] spriteOffsets = { 72, 71, 66, 67, 58, 61, 54, 55, 70, 71, 64, 67, 56, 61, 52, 55,
			70, 69, 64, 65, 54, 59, 50, 53, 68, 69, 62, 65, 52, 59, 48, 53, 44, 71, 44, 73, 44, 71, 56, 60 };
	/**
	 * Characters that name entry cycles through; letterIndex is a position in this array, and
	 * handleNameEntry wraps it at both ends.
	 */
	public static final char[] alphabet = { 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83,
			84, 85, 86, 87, 88, 89, 90, 95 };

	/**
	 * Images decoded from the packed image resource by position; loadImageSlices nulls slots 0-19
	 * after copying their pixels, so only slots 20 and above may be drawn afterwards.
	 */
	public Image[] images;
	/**
	 * Pixels of the 14 wall textures, each 64x64 and row-major, so buildStrip reads texel (row,
	 * column) at row * 64 + column.
	 */
	public int[][] tileRgb;
	/**
	 * Twenty-five item icons of 22x12 pixels cut side by side from image 20, used to draw sprites
	 * that are not actors.
	 */
	public static int[][] iconPixels;
	/**
	 * For each of six actor types, twelve frames of 22x36 pixels cut from images 14-19;
	 * renderSprites indexes it by sprite type minus one and by frame.
	 */
	public static int[][][] spritePixels;

	/**
	 * Every actor and item of the current level; markVisible treats a non-negative hitMap or
	 * itemMap cell as an index into this array. It is sized from the map data and filled by
	 * spawnItem and then spawnSprite.
	 */
	public static Sprite[] sprites;
	/**
	 * Next free index in sprites, which is also passed to each new Sprite as its number.
	 */
	public byte spriteCount = 0;

	/**
	 * Eight slots of sprite indices found by the ray cast, -1 when empty; markVisible fills them
	 * from visibleCount upward, and the door passage and the level exit clear them.
	 */
	public static int[] visibleSlots;
	/**
	 * The non-empty visibleSlots packed to the front and ordered farthest first by sortVisible,
	 * with -1 after the last entry; renderSprites and fireShot walk this array.
	 */
	public int[] sortedSlots;
	public byte visibleCount = 0;

	/**
	 * Alternates between 0 and 1 so that triggerVisible runs only on every second play tick.
	 */
	public static byte tickCounter = 0;

	/**
	 * While true, the play tick walks shakeStep through 0-4, setting shakeX and shakeY, which
	 * renderWalls and renderSprites add to their draw positions.
	 */
	public static boolean shaking = false;

	public static byte shakeStep = 0;

	public byte shakeX = 0;

	public byte shakeY = 0;

	/**
	 * Toggled by the pound key; when true, renderGame draws the mini map instead of the 3D view.
	 */
	public static boolean mapView = false;

	/**
	 * Idle weapon frame 0-5, advanced by tickWeaponBob while moving; attacks set it to 3 at their
	 * first step.
	 */
	public static byte weaponBob = 0;

	/**
	 * While true, the play tick advances attackStep each tick and renderGame picks the weapon
	 * image from it.
	 */
	public static boolean attacking = false;

	/**
	 * Tick count within the current attack; the default weapons use steps 0-3 for a normal swing,
	 * and keyReleased starts the charged sequence at step 4.
	 */
	public static byte attackStep = 0;

	/**
	 * Vertical offset added to the drawing of weapon 4 during its long attack: it rises by 4 for
	 * six steps and falls by 4 for six steps, ending at 0.
	 */
	public static byte attackOffset = 0;

	/**
	 * Counts ticks of the dying state up to 20; while it is non-zero, renderGame covers the view
	 * with an overlay.
	 */
	public static int waitTimer = 0;

	public static boolean running = true;

	/**
	 * Screen state read by the loop and by paint: 0 splash, 1 menu, 2 menu after the canvas was
	 * hidden, 3 level intro, 4 play, 5 level finished, 6 results, 7 closing before the next level,
	 * 8 name entry, 9 after death, 10 ending, 11 dying.
	 */
	public static byte state = 0;

	/**
	 * Set to the state that was left whenever the -7 key opens the main menu from intro (3), play
	 * (4), results (6) or name entry (8).
	 */
	public static byte nextState = 1;

	/**
	 * Current level 1-10; level 10 is handled as the last one by the level-end code.
	 */
	public static byte level = 1;

	/**
	 * Highest level reached; the level-finished state raises it and enables the matching level
	 * button.
	 */
	public static byte maxLevel = 1;

	public static boolean soundOn = true;

	public static boolean vibrateOn = true;

	/**
	 * Chooses which of three hit-point columns spawnSprite uses: 0, 1, or anything else for the
	 * third.
	 */
	public static byte difficulty = 0;

	/**
	 * Read position in the current map data array, shared by readNumberFrom and readDigit;
	 * startLevel resets it to 0 before parsing.
	 */
	public static int mapCursor = 0;

	/**
	 * One row per level 1-9 holding the player's state at its end: [0] health, [1] armor, [2..5]
	 * flags for weapons 0-3, [7] ammo or -1 if weapon 4 is locked, [8] current weapon.
	 */
	public static byte[][] savedLevels = new byte[9][9];

	/**
	 * Score at the end of each of levels 1-9, read back by restoreLevelState for the following
	 * level.
	 */
	public static int[] savedScores = new int[9];

	/**
	 * Five best scores, highest first, kept in order by sortHighScores.
	 */
	public static int[] topScores = new int[5];

	/**
	 * Six-character names matching topScores entry for entry.
	 */
	public static char[][] topNames = new char[5][6];

	/**
	 * Icon number, counted from 1 in the icon strip, shown over the view for 12 ticks; 0 means
	 * nothing is shown.
	 */
	public static int hintItem = 0;
	public static byte hintTick = 0;

	/**
	 * While poisoned, the tick costs 2 health at ticks 20, 40, 60 and 80 and ends the effect at
	 * 100.
	 */
	public static boolean poisonOn = false;
	public static byte poisonTick = 0;

	/**
	 * The shield effect lasts 100 ticks; renderGame blinks its icon on even ticks.
	 */
	public static boolean shieldOn = false;
	public static byte shieldTick = 0;

	public static boolean powerOn = false;
	public static byte powerTick = 0;

	/**
	 * Set when play starts from the intro; elapsedTime is taken from it at level end and shown as
	 * minutes and seconds.
	 */
	public static long startTime = 0L;

	public static long elapsedTime = 0L;

	public static byte enemyTotal = 0;

	public static byte enemiesKilled = 0;

	public static byte secretTotal = 0;

	public static byte secretsFound = 0;

	/**
	 * Holds the score when play starts, then at level end is replaced by the points earned in that
	 * level.
	 */
	public static int lastScore = 0;

	public static boolean paused = false;

	/**
	 * The six characters being entered on the high-score screen, written into topNames by
	 * sortHighScores.
	 */
	public static char[] selectedName = { 95, 95, 95, 95, 95, 95 };
	/**
	 * Position being edited in selectedName, 0-5 with wraparound.
	 */
	public static int nameIndex = 0;
	/**
	 * Position in alphabet of the character at nameIndex.
	 */
	public static int letterIndex = indexOfLetter('_');

	/**
	 * True while a door passage runs; the play tick then skips input and updates and only steps
	 * doorStep.
	 */
	public static boolean actionLock = false;

	/**
	 * While set, each tick adds 30 degrees to heading for six ticks, turning the player around by
	 * 180.
	 */
	public static boolean turningAbout = false;

	public static byte turnAboutTick = 0;

	/**
	 * Set by a double tap forward; each play tick then moves forward until another move or attack
	 * key clears it.
	 */
	public static boolean moveHeld = false;

	/**
	 * Key code stored by keyPressed, 0 for none; the handlers read it on the game thread and clear
	 * it once the key is no longer down, so a held key repeats every tick.
	 */
	public static int lastKey;

	/**
	 * Key that was current at the last release, compared by keyPressed to detect a double tap.
	 */
	public static int prevKey;
	public static boolean keyDown;

	/**
	 * True when the same key is pressed again 80-380 ms after the previous press.
	 */
	public static boolean doubleTap = false;

	/**
	 * Time of the latest press; keyReleased compares it with releaseTime to detect a fire key held
	 * for a second.
	 */
	public static long keyTime = 0L;

	public static long releaseTime = 0L;
	public static long lastKeyTime = 0L;

	/**
	 * World position in units where a cell is 64 wide, so >> 6 gives the cell and the low six bits
	 * the place inside it; 96 is the middle of cell 1.
	 */
	public static int playerX = 96;
	public static int playerY = 96;

	/**
	 * View direction in whole degrees, kept in 0-359 by the turning code.
	 */
	public static int heading = 0;

	/**
	 * Projected wall height in pixels for each of the 60 rays, always even; each ray covers two of
	 * the 120 view columns.
	 */
	public static short[] wallHeights = new short[60];
	/**
	 * Map tile value minus one for the wall each ray hit, used by renderWalls to group columns and
	 * pick textures.
	 */
	public static byte[] rayTiles = new byte[60];
	/**
	 * Texture column 0-63 where each ray met its wall.
	 */
	public static byte[] rayColumns = new byte[60];

	/**
	 * 32x32 grid of tile digits stored row-major, where cell (column, row) is at row * 32 +
	 * column; 0 is open floor.
	 */
	public static byte[] mapTiles;
	/**
	 * Per cell: -1 open, -2 solid, -id for blocks set by setWallBlock, or a non-negative sprite
	 * index that markVisible picks up.
	 */
	public static byte[] hitMap;
	/**
	 * Same layout as hitMap for items; markVisible falls back to it when hitMap holds no sprite.
	 */
	public static byte[] itemMap;
	/**
	 * Tiles the rays have passed, -1 until seen; renderMiniMap draws only cells set here.
	 */
	public static byte[] visibleMap;

	/**
	 * Texture number plus one for each tile value, stored from index 1 by loadWallGraphics so that
	 * wallGraphics[tile] matches mapTiles values.
	 */
	public static byte[] wallGraphics;
	public static int wallGraphicsCount = 0;

	/**
	 * Extra milliseconds added to the play tick sleep; resetState sets it back to 0.
	 */
	public static int idleTime = 0;

	/**
	 * Turn steps since the last key press; the step grows from 5 to 20 degrees as it rises, and
	 * keyPressed resets it.
	 */
	public static byte turnCount = 0;

	/**
	 * General tick counter: the splash waits for 60, startLevel's frameStep calls raise it to 13
	 * for the loading bar, and the intro waits for 14.
	 */
	public static byte tickWait = 0;

	/**
	 * Ticks into a door passage: the view is black on steps 1-3, the player moves on step 2 and
	 * control returns on step 4.
	 */
	public static byte doorStep = 0;

	/**
	 * Side of the door found by movePlayer: 0 lower x, 1 higher x, 2 lower y, 3 higher y; the
	 * passage moves the player two cells that way.
	 */
	public static int doorSide = 0;
	/**
	 * Opening of the panel animation on the intro and results screens, moving in steps of 2
	 * between 1 and 55; at 55 the panel text is drawn and keys act.
	 */
	public static byte scrollOffset = 1;

	/**
	 * Door number taken from hitMap next to the player as -hitMap - 10, negative when none; 89,
	 * from a block id of 99, is the level exit.
	 */
	public byte doorAhead = 0;

	/**
	 * Tables filled from the config resource in the order loadConfig reads them; enemyHitPoints
	 * holds three difficulty values per enemy type, at (type - 1) * 3 + difficulty.
	 */
	public static byte[] enemyHitPoints;
	public static byte[] spriteFrames;
	public static byte[] enemyStats;

	public static byte[] weaponDamage;
	public static byte[] killPoints;
	public static byte[] itemValues;

	/**
	 * Set by damageWithArmor; renderGame draws a red frame once and clears it.
	 */
	public static boolean flashRed;

	/**
	 * Weapons 0-4 the player owns; init unlocks weapon 0, and the level-1 start relocks the other
	 * four.
	 */
	public static boolean[] unlockedWeapons = new boolean[5];
	/**
	 * Door keys; index 0 is unlocked by init and never relocked here, so door 0 always opens,
	 * while keys 1-3 are cleared by resetState.
	 */
	public static boolean[] unlockedDoors = new boolean[4];

	/**
	 * Current weapon 0-4; only weapon 4 uses ammo.
	 */
	public static int weapon = 0;

	/**
	 * Health, which is also the drawn bar width in pixels; addHealth caps it at 33 and takeDamage
	 * floors it at 0.
	 */
	public static byte healthBar = 25;

	public static byte armorBar = 0;

	public static int score = 0;

	/**
	 * Ammo for weapon 4, capped at 8 by addAmmo and drawn as one tick mark per unit.
	 */
	public static byte ammo = 0;
	public MenuScreen menu;
	public Sitanel midlet;
	/**
	 * Holds the start time of a tick, then is reused as the milliseconds left to sleep.
	 */
	public static long lastFrameTime = 0L;
	/**
	 * Flips every play tick; buildStrip uses it to swap animated wall textures to their second
	 * frame.
	 */
	public static boolean blinkPhase;
	/**
	 * Projection distance for a 60-degree view 60 rays wide: 60 times the cosine over the sine of
	 * 30 degrees, about 103, so a wall one cell away projects to about 102 pixels.
	 */
	public final int viewScale = 60 * MathUtil.cos(30) / MathUtil.sin(30);
	/**
	 * Cycles 0-9 on the text screens; values 0-4 draw blinking text and 5-9 hide it.
	 */
	public static int animFrame = 0;

	/**
	 * Keeps the midlet for resource loading and saving, and takes the whole display so the fixed
	 * 128x160 layout starts at the origin.
	 */
	public GameScreen(Sitanel midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
	}

	/**
	 * Loads all images and tables, then starts the loop thread; the thread is started only if
	 * every loading step before it succeeds.
	 */
	public final void init() {
		final int titleDelay = 60;
		try {
			images = new Image[51];
			loadImages(midlet, "/image.all", images);
			loadImageSlices();
			menu = new MenuScreen(this);
			unlockedDoors[0] = true;
			unlockedWeapons[0] = true;
			enemyHitPoints = new byte[18];
			spriteFrames = new byte[72];
			enemyStats = new byte[18];
			weaponDamage = new byte[5];
			killPoints = new byte[6];
			itemValues = new byte[20];
			loadConfig();
			// Scrambles the time seed the same way java.util.Random.setSeed does, keeping the low
			// 48 bits.
			MathUtil.seed = new Date().getTime();
			MathUtil.seed = (MathUtil.seed ^ 0x5DEECE66DL) & ((1L << 48) - 1);

			// Captured so the anonymous thread can call the instance methods.
			final GameScreen screen = this;
			new Thread() {
				public final void run() {
					while (running) {
						// Splash: waits 60 ticks, then switches to the menu and starts music 0.
						if (state == 0) {
							lastFrameTime = System.currentTimeMillis();
							// Any key calls primeTimer, which sets tickWait to 60, so the next
							// tick leaves the splash.
							if (lastKey != 0)
								screen.primeTimer();

							if (tickWait == titleDelay) {
								tickWait = 0;
								state = 1;
								SoundController.play(0);
								// Consumes the key so the press that ended the splash is not seen
								// by the menu.
								screen.keyPressed(0);
							} else
								tickWait++;
						} else if (state == 1) {
							lastFrameTime = System.currentTimeMillis();
							// The menu runs only while this canvas is on display; otherwise the
							// sound stops and the state moves to 2.
							if (screen.isShown() == true) {
								if (lastKey != 0)
									screen.menu.handleKeys();

							} else {
								SoundController.stop();
								state = 2;
								screen.keyPressed(0);
							}
						} else if (state == 2) {
							SoundController.stop();
							lastFrameTime = System.currentTimeMillis();
							if (lastKey != 0)
								screen.menu.handleKeyRelease();
						} else if (state == 3) {
							// Level intro: the loading bar fills during startLevel, then the panel
							// opens.
							lastFrameTime = System.currentTimeMillis();
							if (lastKey != 0)
								screen.handleIntro();

							animFrame++;
							if (animFrame >= 10)
								animFrame = 0;

							// After startLevel's 13 frameStep calls tickWait is 13; one more
							// frameStep makes it 14, so this runs once. The panel then opens by 2
							// per tick from 1 to exactly 55, the value handleIntro waits for.
							if (tickWait == 13)
								screen.frameStep();
							else {
								if (scrollOffset <= 54)
									scrollOffset += 2;

							}
						} else if (state == 6) {
							// Results screen: the panel opens the same way, from 1 to 55 in steps
							// of 2.
							lastFrameTime = System.currentTimeMillis();
							if (lastKey != 0)
								screen.handleLevelEnd();

							animFrame++;
							if (animFrame >= 10)
								animFrame = 0;

							if (scrollOffset <= 54)
								scrollOffset += 2;

						} else if (state == 8) {
							lastFrameTime = System.currentTimeMillis();
							if (lastKey != 0)
								screen.handleNameEntry();

							animFrame++;
							if (animFrame >= 10)
								animFrame = 0;
						} else if (state == 7) {
							// Closing before the next level: from 55 the panel shrinks 53, 51 ...
							// 1, and once it is below 3 the next level loads.
							lastFrameTime = System.currentTimeMillis();
							if (lastKey != 0)
								screen.handleScoreScreen();

							if (scrollOffset >= 3)
								scrollOffset -= 2;
							else {
								// The state changes to 3 before startLevel so the repaints inside
								// it draw the loading bar.
								state = 3;
								level++;
								screen.startLevel(level);
							}
						} else if (state == 5) {
							// Level finished; runs for one tick, records the time and the points
							// earned, unlocks the next level, saves and goes to the results
							// screen.
							lastFrameTime = System.currentTimeMillis();
							elapsedTime = System.currentTimeMillis() - startTime;
							// lastScore still holds the score from the start of play, so the
							// difference is this level's points; for example 1200 now and 800
							// before gives 400.
							lastScore = score - lastScore;
							// Finishing level 3 with maxLevel 3, for example, raises maxLevel to 4
							// and enables the level-four button.
							if (level + 1 > maxLevel) {
								maxLevel = (byte) (level + 1);
								if (maxLevel == 2)
									MenuScreen.levelTwoButton.enabled = true;
								if (maxLevel == 3)
									MenuScreen.levelThreeButton.enabled = true;
								if (maxLevel == 4)
									MenuScreen.levelFourButton.enabled = true;
								if (maxLevel == 5)
									MenuScreen.levelFiveButton.enabled = true;
								if (maxLevel == 6)
									MenuScreen.levelSixButton.enabled = true;
								if (maxLevel == 7)
									MenuScreen.levelSevenButton.enabled = true;
								if (maxLevel == 8)
									MenuScreen.levelEightButton.enabled = true;
								if (maxLevel == 9)
									MenuScreen.levelNineButton.enabled = true;
								if (maxLevel == 10)
									MenuScreen.levelTenButton.enabled = true;
							}
							// Levels 1-9 store their carried-over state in row level - 1 of
							// savedLevels, which has only nine rows.
							if (level != 10)
								screen.saveLevelState();
							else
								enemiesKilled++;

							SoundController.play(3);
							state = 6;
						} else if (state == 9) {
							// After death: clears level data and shows the try-again menu.
							screen.resetState();
							screen.menu.currentMenu = screen.menu.tryAgainMenu;
							state = 1;
							SoundController.play(0);
						} else if (state == 10) {
							screen.menu.currentMenu = screen.menu.endingMenu;
							state = 1;
						} else if (state == 11) {
							// Dying: waits 20 ticks with the overlay shown, then goes to state 9.
							lastFrameTime = System.currentTimeMillis();
							if (waitTimer >= 20) {
								screen.keyPressed(0);
								state = 9;
							} else
								waitTimer++;
						} else if (state == 4) {
							// Play. The tick order is input, shake, movement and turning, effect
							// timers, attack, then rays and sprites, so the ray cast always sees
							// this tick's position.
							lastFrameTime = System.currentTimeMillis();
							// Losing the display pauses the game; only the pause handler then runs
							// until it is resumed.
							if (!screen.isShown())
								paused = true;

							if (!paused) {
								if (!actionLock) {
									if (lastKey != 0) // if there was a key press
										screen.handleKey();

									blinkPhase = !blinkPhase;

									// Shake pattern over four ticks: left, right-up, left,
									// right-down; the fifth tick resets the offsets and ends it.
									if (shaking == true) {
										if (shakeStep == 0) {
											screen.shakeX = -1;
											shakeStep++;
										} else if (shakeStep == 1) {
											screen.shakeX = 1;
											screen.shakeY = -1;
											shakeStep++;
										} else if (shakeStep == 2) {
											screen.shakeX = -1;
											shakeStep++;
										} else if (shakeStep == 3) {
											screen.shakeX = 1;
											screen.shakeY = 1;
											shakeStep++;
										} else if (shakeStep == 4) {
											screen.shakeY = 0;
											screen.shakeX = 0;
											shaking = false;
										}
									}

									// A held run advances the bob and moves one step forward on
									// each tick.
									if (moveHeld == true) {
										screen.tickWeaponBob();
										screen.movePlayer(0);
									}

									// Thirty degrees for six ticks is a half turn; the modulo
									// keeps heading in 0-359.
									if (turningAbout) {
										heading = (heading + 30) % 360;
										turnAboutTick++;
										if (turnAboutTick == 6) {
											turningAbout = false;
											turnAboutTick = 0;
										}
									}

									// Clears the shown item icon after 12 ticks.
									if (hintItem != 0) {
										hintTick++;
										if (hintTick == 12) {
											hintItem = 0;
											hintTick = 0;
										}
									}

									// Four hits of 2 health over 80 ticks; the counter is a byte
									// and peaks at 100, which fits.
									if (poisonOn) {
										poisonTick++;
										switch (poisonTick) {
										case 20:
										case 40:
										case 60:
										case 80:
											takeDamage(2);
											break;
										case 100:
											poisonOn = false;
											poisonTick = 0;
											break;
										}
									}
									if (shieldOn) {
										shieldTick++;
										if (shieldTick == 100) {
											shieldOn = false;
											shieldTick = 0;
										}
									}
									if (powerOn) {
										powerTick++;
										if (powerTick == 100) {
											powerOn = false;
											powerTick = 0;
										}
									}

									// Attack animation. Weapon 4 uses ammo, and every other weapon
									// shares the default steps.
									if (attacking == true)
										switch (weapon) {
										case 4:
											// With one round left the shot fires at step 0, and
											// the ammo drops to 0 at step 2; the next tick then
											// falls to the ammo == 0 branch, which ends the
											// attack.
											if (ammo == 1) {
												switch (attackStep) {
												case 0:
													weaponBob = 3; // fire gfx
													attackStep++;
													screen.fireShot(false);
													break;
												case 1:
													attackStep++;
													break;
												case 2:
													attackStep++;
													ammo--;
													break;
												case 3:
													attackOffset = 0;
													attackStep = 0;
													attacking = false;
													if (lastKey == KEY_NUM5
															|| lastKey == -5) {
														screen.keyPressed(0);
													}
													break;
												}
												break;
											}
											// With more ammo, the shot fires at step 0, the weapon
											// is then lowered and raised through attackOffset, and
											// one round is used at step 19.
											if (ammo != 0) {
												switch (attackStep) {
												case 0:
													weaponBob = 3;
													attackStep++;
													screen.fireShot(false);
													break;
												case 1:
												case 2:
													attackStep++;
													break;
												case 3:
												case 4:
												case 5:
												case 6:
												case 7:
												case 8:
													attackStep++;
													attackOffset += 4;
													break;
												case 9:
												case 10:
												case 11:
												case 12:
													attackStep++;
													break;
												case 13:
												case 14:
												case 15:
												case 16:
												case 17:
												case 18:
													attackStep++;
													attackOffset -= 4;
													break;
												case 19:
													attackOffset = 0;
													attackStep = 0;
													attacking = false;
													ammo--;
													if (lastKey == KEY_NUM5
															|| lastKey == -5)
														screen.keyPressed(0);
													break;
												}
												break;
											}
											// With no ammo the attack is cancelled at once, and
											// the fire key is consumed.
											if (ammo == 0) {
												attackOffset = 0;
												attackStep = 0;
												attacking = false;
												if (lastKey == KEY_NUM5
														|| lastKey == -5)
													screen.keyPressed(0);
											}
											break;
										// Normal swing: bob frame 3, the hit lands at step 1, and
										// step 3 ends it; clearing the fire key there forces a
										// fresh press instead of repeating while held.
										default:
											switch (attackStep) {
											case 0:
												weaponBob = 3;
												attackStep++;
												break;
											case 1:
												attackStep++;
												screen.fireShot(false);
												break;
											case 2:
												attackStep++;
												break;
											case 3:
												attackStep = 0;
												attacking = false;
												if (lastKey == KEY_NUM5
														|| lastKey == -5)
													screen.keyPressed(0);
												break;
											// Charged attack started by keyReleased at step 4; the
											// heavy hit lands at step 6 and step 9 ends it.
											case 4:
												attackStep++;
												break;
											case 5:
												attackStep++;
												break;
											case 6:
												attackStep++;
												screen.fireShot(true);
												break;
											case 7:
												attackStep++;
												break;
											case 8:
												attackStep++;
												break;
											case 9:
												attackStep = 0;
												attacking = false;
												break;
											}
										}

									// Rays and sprite projection are redone every tick so
									// visibleSlots and sortedSlots match the new position and
									// heading.
									screen.computeRays();
									screen.updateSprites();

									// Enemy updates run on every second tick.
									if (tickCounter >= 1) {
										tickCounter = 0;
										screen.triggerVisible();
									} else
										tickCounter++;

								} else {
									// Midway through the black-out, drop the listed sprites, which
									// belong to the old side, and move the player through the
									// door.
									if (doorStep == 2) {
										for (int i = 0; i < 8; i++) {
											if (visibleSlots[i] != -1) {
												sprites[visibleSlots[i]].visible = false;
												sprites[visibleSlots[i]].listed = false;
												visibleSlots[i] = -1;
											}
										}
										screen.visibleCount = 0;

										// The player lands two cells over, 24 units into that cell
										// along the move axis and centred on the other axis; for
										// example x = 100 (cell 1) with side 1 becomes 3 * 64 + 24
										// = 216.
										switch (doorSide) {
										case 0:
											playerX = ((playerX >> 6) - 2) * 64 + 24;
											playerY = (playerY >> 6) * 64 + 32;
											break;
										case 1:
											playerX = ((playerX >> 6) + 2) * 64 + 24;
											playerY = (playerY >> 6) * 64 + 32;
											break;
										case 2:
											playerX = (playerX >> 6) * 64 + 32;
											playerY = ((playerY >> 6) - 2) * 64 + 24;
											break;
										case 3:
											playerX = (playerX >> 6) * 64 + 32;
											playerY = ((playerY >> 6) + 2) * 64 + 24;
											break;
										}
										// Recast from the new spot so the first visible frame
										// after the black-out is correct.
										screen.computeRays();
										screen.updateSprites();
										doorStep++;
									} else if (doorStep == 4) {
										// Step 4 returns control to the player; steps 0, 1 and 3
										// only count up.
										actionLock = false;
										doorStep = 0;
									} else
										doorStep++;

								}

							} else
								screen.handlePause();
						}
						// Paints and waits for painting to finish before measuring how long the
						// tick took.
						screen.repaint();
						screen.serviceRepaints();
						if (state == 4) {
							// Play aims at 100 ms per tick: a tick that took 30 ms sleeps 70 ms
							// plus idleTime, and a tick over budget does not sleep here.
							lastFrameTime = ((1000 / 10) - (System.currentTimeMillis() - lastFrameTime));
							if (lastFrameTime > 0) {
								try {
									Thread.sleep(lastFrameTime + idleTime);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} else {
							// The other screens aim at 10 ms per tick in the same way.
							lastFrameTime = ((1000 / 100) - (System.currentTimeMillis() - lastFrameTime));
							if (lastFrameTime > 0) {
								try {
									Thread.sleep(lastFrameTime);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						// A further fixed 10 ms pause on every tick, in every state.
						try {
							Thread.sleep(10);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			}.start();

			return;
		} catch (Exception e) {
			// A failure anywhere in loading is printed, and the loop thread is not started.
			e.printStackTrace();
			System.out.println("Screen.init()");
		}
	}

	/**
	 * Copies pixel data out of the loaded images and frees the source images; it needs images 0-20
	 * present.
	 */
	public final void loadImageSlices() {
		tileRgb = new int[14][64 * 64];

		spritePixels = new int[6][12][22 * 36];

		iconPixels = new int[25][22 * 12];
		int i;
		for (i = 0; i < 14; i++) {
			// Copies each 64x64 texture whole, using a scan length of 64 to match the row-major
			// layout.
			images[i].getRGB(tileRgb[i], 0, 64, 0, 0, 64, 64);
		}
		for (i = 0; i <= 13; i++) {
			images[i] = null;
		}

		for (int j = 0; j < 6; j++) {
			for (int k = 0; k < 12; k++) {
				// Frame k of each actor strip starts at x = k * 22.
				images[14 + j].getRGB(spritePixels[j][k], 0, 22, k * 22, 0,

				22, 36);
			}
		}
		for (i = 14; i <= 19; i++) {
			images[i] = null;

		}

		// Icon i of the strip in image 20 starts at x = i * 22; image 20 stays loaded for the HUD
		// icons.
		for (i = 0; i < 25; i++) {
			images[20].getRGB(iconPixels[i], 0, 22, i * 22, 0, 22, 12);
		}

		for (i = 0; i < 20; i++) {
			images[i] = null;
		}
	}

	/**
	 * Reads two-character decimal numbers from the config resource in a fixed order, with each
	 * array's length deciding how many it takes; readNumber returns 0 on a failed read, so entries
	 * after a failure stay zero.
	 */
	public final void loadConfig() {
		InputStream input = getClass().getResourceAsStream("s.cfg");
		DataInputStream stream = new DataInputStream(input);
		try {
			for (int i = 0; i < enemyHitPoints.length; i++) {
				enemyHitPoints[i] = (byte) readNumber(stream);
			}
			for (int i = 0; i < spriteFrames.length; i++) {
				spriteFrames[i] = (byte) readNumber(stream);
			}
			for (int i = 0; i < enemyStats.length; i++) {
				enemyStats[i] = (byte) readNumber(stream);
			}
			for (int i = 0; i < weaponDamage.length; i++) {
				weaponDamage[i] = (byte) readNumber(stream);
			}
			for (int i = 0; i < killPoints.length; i++) {
				killPoints[i] = (byte) readNumber(stream);
			}
			for (int i = 0; i < itemValues.length; i++) {
				itemValues[i] = (byte) readNumber(stream);
			}
			stream.close();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Screen.loadConf()");
		}
	}

	/**
	 * Builds a level from scratch. resetState runs first because it nulls the grids and counters
	 * that are rebuilt below. Map data, as two-digit numbers unless noted: 1024 single tile
	 * digits, the wall texture list, a skipped list, another skipped list, wall blocks as x, y,
	 * id, the sprite array size, items as x, y, type, enemies as x, y, type, then the player's
	 * cell and heading.
	 */
	public final void startLevel(final int level_) {
		resetState();
		level = (byte) level_;
		SoundController.stop();

		// STATE
		if (level_ > 1) {
			// Later levels carry over health, armor, weapons, ammo and score saved at the end of
			// the previous level.
			restoreLevelState(level_);
		} else if (level_ == 1) {
			healthBar = 25;
			armorBar = 0;
			score = 0;
			ammo = 0;
			for (int i = 1; i < 4; i++) {
				unlockedDoors[i] = false;
			}
			for (int i = 1; i < 5; i++) {
				unlockedWeapons[i] = false;
			}
			weapon = 0;
		}

		enemyTotal = 0;
		enemiesKilled = 0;
		secretTotal = 0;
		secretsFound = 0;

		paused = false;
		tickWait = 0;
		// MAP
		final byte[] mapData = loadMapData(midlet, "/m.all", level_ - 1);
		// Every read below advances this cursor, so the reading order must match the data layout
		// exactly.
		mapCursor = 0;

		// Build map

		mapTiles = new byte[1024];
		hitMap = new byte[32 * 32];
		itemMap = new byte[32 * 32];
		visibleMap = new byte[32 * 32];
		visibleSlots = new int[8];
		sortedSlots = new int[8];
		wallGraphics = new byte[20];

		// Each frameStep repaints the loading bar; the 13 calls take tickWait from 0 to 13.
		frameStep();
		for (int i = 0; i < 1024; i++) {
			mapTiles[i] = readDigit(mapData);
		}
		frameStep();
		// Open cells start at -1 in both maps; any wall tile marks them -2 so that no sprite index
		// can match there.
		for (int i = 0; i < 1024; i++) {
			hitMap[i] = -1;
			itemMap[i] = -1;
			if (mapTiles[i] != 0) {
				hitMap[i] = -2;
				itemMap[i] = -2;
			}
		}
		frameStep();
		for (int i = 0; i < visibleMap.length; i++) {
			visibleMap[i] = -1;
		}

		frameStep();
		for (int i = 0; i < visibleSlots.length; i++) {
			visibleSlots[i] = -1;
			sortedSlots[i] = -1;
		}
		frameStep();
		loadWallGraphics(mapData);
		frameStep();
		skipWallGraphics(mapData);

		frameStep();
		// A count followed by that many numbers that are read only to advance the cursor.
		int count = readNumberFrom(mapData);
		for (int i = 1; i <= count; i++) {
			readNumberFrom(mapData);
		}
		frameStep();
		int entries = readNumberFrom(mapData);
		for (int i = 1; i <= entries; i++) {
			// Java evaluates the arguments left to right, so these three reads take x, y and id in
			// data order.
			setWallBlock(readNumberFrom(mapData), readNumberFrom(mapData), readNumberFrom(mapData));
		}

		frameStep();
		// The array must hold every item and enemy that follows, because spawnItem and spawnSprite
		// store without resizing.
		sprites = new Sprite[readNumberFrom(mapData)];

		frameStep();
		entries = readNumberFrom(mapData);
		for (int i = 1; i <= entries; i++) {
			spawnItem(readNumberFrom(mapData), readNumberFrom(mapData), readNumberFrom(mapData));
		}

		frameStep();
		// The enemy count is also the total shown on the results screen.
		enemyTotal = (byte) (count = readNumberFrom(mapData));
		for (int i = 1; i <= count; i++) {
			spawnSprite(readNumberFrom(mapData), readNumberFrom(mapData), readNumberFrom(mapData));
		}

		frameStep();
		// The start cell is turned into its centre, for example cell 3 becomes 3 * 64 + 32 = 224.
		playerX = readNumberFrom(mapData) * 64 + 32;
		playerY = readNumberFrom(mapData) * 64 + 32;
		// Heading is stored in 15-degree units, so 6 means 90 degrees.
		heading = readNumberFrom(mapData) * 15;

		frameStep();
		// Casts once so that the intro and the first play frame already have walls and visible
		// sprites.
		computeRays();
		updateSprites();

	}

	/**
	 * Reads a count, then that many texture numbers into wallGraphics starting at index 1, leaving
	 * index 0 as 0; the array has 20 entries, and wallGraphicsCount must be 0, as resetState
	 * leaves it.
	 */
	public final void loadWallGraphics(final byte[] data) {
		int counter = readNumberFrom(data);

		try {
			for (int i = 0; i < counter; i++) {
				// Index count + 1 keeps the table aligned with tile values, since tile 0 is open
				// floor.
				wallGraphics[wallGraphicsCount + 1] = (byte) readNumberFrom(data);
				wallGraphicsCount++;
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Screen.loadWallGfx()");
		}
	}

	/**
	 * Reads a count and discards that many numbers, only to move mapCursor past that block.
	 */
	public final void skipWallGraphics(final byte[] data) {
		int counter = readNumberFrom(data);

		try {
			for (int i = 1; i <= counter; i++) {
				readNumberFrom(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("");
		}
	}

	/**
	 * Drops all per-level data and running effects, but keeps health, armor, score, weapons and
	 * progress, which startLevel sets itself.
	 */
	public final void resetState() {

		mapTiles = null;
		hitMap = null;
		itemMap = null;
		visibleMap = null;
		wallGraphics = null;
		wallGraphicsCount = 0;
		sprites = null;
		spriteCount = 0;
		visibleSlots = null;
		sortedSlots = null;
		visibleCount = 0;
		tickCounter = 0;
		shaking = false;
		shakeStep = 0;
		shakeX = 0;
		shakeY = 0;
		actionLock = false;
		doorAhead = 0;
		attacking = false;
		turnCount = 0;
		turningAbout = false;
		moveHeld = false;
		hintItem = 0;
		poisonOn = false;
		poisonTick = 0;
		shieldOn = false;
		shieldTick = 0;
		powerOn = false;
		powerTick = 0;
		mapView = false;
		tickWait = 0;
		idleTime = 0;
		waitTimer = 0;
		flashRed = false;
		// Door keys 1-3 are per level; key 0 stays unlocked.
		for (int i = 1; i < 4; i++)
			unlockedDoors[i] = false;
	}

	/**
	 * Paints synchronously and counts a tick, so the loading code can show progress while it runs
	 * on the loop thread.
	 */
	public final void frameStep() {
		repaint();
		serviceRepaints();
		tickWait++;
	}

	/**
	 * Reads a sequence of entries, each a big-endian int length followed by that many image bytes,
	 * until end of file; returns the number of entries.
	 */
	public static final int loadImages(Sitanel m, String imageFile, Image[] scrImage) {
		InputStream is = m.getClass().getResourceAsStream(imageFile);
		DataInputStream input = new DataInputStream(is);
		byte b[];
		int len = 0, counter = 0;

		try {
			while (true) {
				len = input.readInt();
				// An entry with a length of 0 or less leaves its slot null but still takes an
				// index.
				if (len > 0) {
					b = new byte[len];

					for (int i = 0; i < len; i++)
						b[i] = input.readByte();

					scrImage[counter] = Image.createImage(b, 0, b.length);
				}
				counter++;
			}
		} catch (EOFException e) {
			// End of file is the normal way out of the loop.
			try {
				input.close();
			} catch (Exception ex) {
			}
			return counter;
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(": Screen.loadImages() at img:" + counter);
		}

		return counter;
	}

	/**
	 * Uses the same container layout as loadImages: skips index entries and returns the bytes of
	 * the next one, or null if the file ends first.
	 */
	public static final byte[] loadMapData(Sitanel m, String dataFile, int index) {
		InputStream is = m.getClass().getResourceAsStream(dataFile);
		DataInputStream input = new DataInputStream(is);
		int length = 0;
		byte data[] = null;
		int entry = 0;

		try {
			// skip the entries before the requested one
			while (entry < index) {

				length = input.readInt();
				if (length > 0) {
					for (int i = 0; i < length; i++)
						input.readByte();

				}
				entry++;
			}

			// The wanted entry is read whole into a new array sized by its length prefix.
			length = input.readInt();
			data = new byte[length];
			for (int i = 0; i < length; i++)
				data[i] = input.readByte();

			input.close();
			return data;
		} catch (EOFException e) {
			try {
				input.close();
			} catch (Exception ex) {
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return data;

	}

	/**
	 * Parses two bytes as a decimal number, for example the characters 1 and 7 give 17; returns 0
	 * when a read or the parse fails.
	 */
	public final int readNumber(DataInputStream input) {
		int number = 0;
		String str = "";
		try {
			str = str + (char) input.readByte();
			str = str + (char) input.readByte();
			number = Integer.valueOf(str).intValue();

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Screen.read()");
		}
		return number;
	}

	/**
	 * Same two-digit parse over the map bytes at mapCursor, moving the cursor by 2; errors are not
	 * caught here and pass to the caller.
	 */
	public final int readNumberFrom(final byte[] data) {
		int number = 0;
		String str = "";

		str = str + (char) data[mapCursor];
		mapCursor++;
		str = str + (char) data[mapCursor];
		mapCursor++;
		number = Integer.valueOf(str).intValue();

		return number;
	}

	/**
	 * Reads one character as a digit 0-9 and returns 0 if it is not one.
	 */
	public final byte readDigit(final byte[] data) {
		byte digit = 0;
		char ch;
		try {
			ch = (char) data[mapCursor];
			// The cursor moves before the parse, so a bad character still takes its place and the
			// grid stays aligned.
			mapCursor++;
			digit = Byte.parseByte(String.valueOf(ch));

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Screen.readMap()");
		}
		return digit;
	}

	/**
	 * Places an enemy at the centre of its cell with hit points chosen by type and difficulty; for
	 * example type 2 on difficulty 1 reads index 4. The final flag is true here and false in
	 * spawnItem.
	 */
	public final void spawnSprite(final int x, final int y, final int type_) {
		Sprite sprite;
		if (difficulty == 0)
			sprite = new Sprite(spriteCount, x * 64 + 32, y * 64 + 32, type_,
					enemyHitPoints[(type_ - 1) * 3], true);
		else if (difficulty == 1)
			sprite = new Sprite(spriteCount, x * 64 + 32, y * 64 + 32, type_,
					enemyHitPoints[(type_ - 1) * 3 + 1], true);
		else
			sprite = new Sprite(spriteCount, x * 64 + 32, y * 64 + 32, type_,
					enemyHitPoints[(type_ - 1) * 3 + 2], true);

		sprites[spriteCount] = sprite;
		spriteCount++;
	}

	/**
	 * Places an item at the centre of its cell with no hit points; type 21 also counts as a secret
	 * for the results screen.
	 */
	public final void spawnItem(final int x, final int y, final int type_) {
		if (type_ == 21)
			secretTotal++;
		Sprite sprite = new Sprite(spriteCount, x * 64 + 32, y * 64 + 32, type_, 0, false);
		sprites[spriteCount] = sprite;
		spriteCount++;
	}

	/**
	 * Stores the id negated, so ids of 10 and above read back in movePlayer as door numbers: id 12
	 * gives hitMap -12 and door 2.
	 */
	public final void setWallBlock(final int x, final int y, final int id) {
		hitMap[y * 32 + x] = (byte) (id * -1);
	}

	/**
	 * Builds the pixels of a run of view columns that share one wall texture, starting at view x
	 * and width pixels wide; walls at least 92 pixels tall are cropped to the 92-row view, and
	 * shorter ones use height rows.
	 */
	public final int[] buildStrip(final int id, final int col, final int height,
			final int width, final int x, final byte fullHeight) {
		int[] strip;
		int ray;
		// id is a tile value minus one, so id + 1 indexes wallGraphics by tile value, and the - 1
		// turns the stored number into a texture index.
		int texture = wallGraphics[id + 1] - 1;

		// animated wall tiles switch to their second frame
		if (blinkPhase) {
			switch (texture) {
			case 0:
				texture = 2;
				break;
			case 4:
				texture = 7;
				break;
			case 8:
				texture = 9;
				break;
			}
		}

		if (fullHeight == 1) {
			strip = new int[width * 92];
			for (int y = 0; y < 92; y++) {
				for (int i = 0; i < width; i++) {

					// Two view pixels per ray: x = 37 maps to ray 18.
					ray = ((i + x) * 60) / 120;
					int columnHeight = 0;
					// A wall taller than the view samples only its middle by skipping (height -
					// 92) / 2 rows; with height 184, view row 0 reads texture row (0 + 46) * 64 /
					// 184 = 16.
					if ((columnHeight = wallHeights[ray]) < 92)
						columnHeight = 92;

					strip[y * width + i] = tileRgb[texture][(y + ((columnHeight - 92) >> 1)) * 64 / columnHeight * 64 + rayColumns[ray]];

				}

			}
		} else {
			// Shorter walls fill 2x2 blocks, which works because computeRays and renderWalls keep
			// heights and widths even.
			strip = new int[height * width];
			// Texture row is the view row scaled by 64 / height; with height 32, row 10 reads
			// texture row 20.
			for (int tileRow = 0; tileRow < height; tileRow += 2) {
				for (int i = 0; i < width; i += 2) {

					ray = ((i + x) * 60) / 120;
					int pixel = tileRgb[texture][tileRow * 64 / height * 64
							+ rayColumns[ray]];
					strip[tileRow * width + i] = pixel;
					strip[(tileRow + 1) * width + i] = pixel;
					strip[tileRow * width + i + 1] = pixel;
					strip[(tileRow + 1) * width + i + 1] = pixel;

				}

			}
		}
		return strip;
	}

	/**
	 * Nearest-neighbour scale from the texture size to the new size, filling each row from both
	 * ends and the image from top and bottom toward the middle; it needs even sizes, which
	 * updateSprites ensures for actors. The bottom overhang rows are left transparent so a close
	 * sprite does not cover the HUD below the view.
	 */
	public final int[] scaleBitmap(final int[] spriteBitmap, final int texWidth,
			final int texHeight, final int newWidth, final int newHeight,
			final int overhang) {
		int bitmap[] = new int[newWidth * newHeight];
		for (int y = 0; y < (newHeight >> 1); y++) {
			for (int x = 0; x < (newWidth >> 1); x++) {

				// Source pixel (x * texWidth / newWidth, y * texHeight / newHeight): scaling 22x36
				// to 44x72 makes pixel (10, 20) come from (5, 10).
				bitmap[y * newWidth + x] = spriteBitmap[y * texHeight / newHeight * texWidth + x * texWidth / newWidth];
				bitmap[y * newWidth + (newWidth - x - 1)] = spriteBitmap[y * texHeight
						/ newHeight * texWidth + (newWidth - x - 1) * texWidth
						/ newWidth];
				// A negative overhang, when the sprite ends above the view's bottom, draws every
				// row.
				if (y >= overhang) {
					bitmap[(newHeight - y - 1) * newWidth + x] = spriteBitmap[(newHeight
							- y - 1)
							* texHeight
							/ newHeight
							* texWidth
							+ x
							* texWidth
							/ newWidth];
					bitmap[(newHeight - y - 1) * newWidth + (newWidth - x - 1)] = spriteBitmap[(newHeight
							- y - 1)
							* texHeight
							/ newHeight
							* texWidth
							+ (newWidth - x - 1) * texWidth / newWidth];
				}
			}
		}

		return bitmap;
	}

	/**
	 * Casts 60 rays one degree apart from heading - 30 to heading + 29 and turns each distance
	 * into an even wall height, using 92 when the distance rounds to 0.
	 */
	public final void computeRays() {
		int rayAngle;

		// Set the angle of the far left ray
		rayAngle = heading - 30;

		for (int i = 0; i < 60; i++) {

			// Multiplying by the cosine of the ray's offset from the heading gives the
			// perpendicular distance, which keeps straight walls flat; the product is shifted back
			// by 20 fraction bits.
			short rayLen = (short) ((castRay(rayAngle, i) * MathUtil.cos(rayAngle - heading)) >> 20);

			// Height is viewScale * 64 / distance, so at distance 128 it is 6592 / 128 = 51, which
			// the next lines round down to 50.
			if (rayLen != 0)
				wallHeights[i] = (short) Math.abs((viewScale << 6) / rayLen);
			else
				wallHeights[i] = 92;

			// Clearing the low bit keeps every height even for the 2x2 fill in buildStrip.
			wallHeights[i] = (short) (wallHeights[i] >> 1);
			wallHeights[i] = (short) (wallHeights[i] << 1);

			rayAngle++;
		}

		// When the rays on either side of the centre pair agree, the centre pair takes their
		// heights.
		if (wallHeights[28] == wallHeights[31]) {
			wallHeights[29] = wallHeights[28];
			wallHeights[30] = wallHeights[31];
		}
	}

	/**
	 * Casts a ray from the player; with ray == -1 only the distance to the
	 * nearest wall is returned.
	 */
	public final int castRay(final int angle, final int ray) {

		// Walks the 32x32 grid from the player along the ray one column at a time, checking every
		// row the ray crosses on the way; mapY is the column taken from playerX and mapX the row
		// taken from playerY. The walk stops only at a non-zero tile, so the map's outer ring must
		// be walls for the indices to stay inside 0-1023.
		int mapY = playerX >> 6;
		int mapX = playerY >> 6;

		// Position inside the cell with 10 extra fraction bits, so one cell spans 1 << 16.
		int xRemainder = (playerX - (mapY << 6)) << 10;
		int yRemainder = (playerY - (mapX << 6)) << 10;

		// Normalises angles such as -30 or 389 into 0-359 for the trig tables.
		int rayAngle = angle;

		if (rayAngle < 0)
			rayAngle = rayAngle + 360;
		else if (rayAngle >= 360)
			rayAngle = rayAngle - 360;

		// dx, from the sine, drives the row steps and dy, from the cosine, the column steps,
		// matching movePlayer where the sine moves playerY; both keep 10 fraction bits.
		int dx = MathUtil.sin(rayAngle) >> 10;
		int dy = MathUtil.cos(rayAngle) >> 10;

		// avoid divide by zero
		if (dx == 0)
			dx = 1;
		// A zero component is nudged to 1 so the slope divisions below cannot divide by zero.
		if (dy == 0)
			dy = 1;

		final int iDir = dx > 0 ? 1 : -1;
		final int jDir = dy > 0 ? 1 : -1;

		// wallX is the in-cell coordinate, along the row axis, where the ray meets the next column
		// line, found from the distance to that line times the slope dx / dy.
		int wallX;
		if (jDir > 0)
			wallX = yRemainder + ((1 << 16) - xRemainder) * dx / dy;
		else
			wallX = yRemainder - xRemainder * dx / dy;

		while (true) {

			int m;
			// Splits wallX into whole rows crossed (m) and the remainder; for example 70000 gives
			// m = 1 and 4464, and -1000 gives m = -1 and 64536.
			if (wallX >= (1 << 16)) {
				m = wallX / (1 << 16);
				wallX %= (1 << 16);
			} else if (wallX < 0) {
				m = (wallX / (1 << 16)) - 1;
				wallX %= (1 << 16);
				wallX += (1 << 16);
			} else
				m = 0;

			// Checks the cells of the current column in every row the ray passes through before it
			// reaches the next column line, stepping by iDir; iDir * m is the number of rows
			// crossed.
			for (int i = 0; i <= iDir * m; i++) {
				final int mapIndex = (mapX + i * iDir) * 32 + mapY;
				// Every cell the ray passes is recorded for the mini map, and open cells list the
				// sprites standing in them.
				visibleMap[mapIndex] = mapTiles[mapIndex];
				if (mapTiles[mapIndex] == 0)
					markVisible(mapIndex);
				else {

					// A hit on a row line: the distance along the row axis to that line, divided
					// by dx, gives the distance along the ray.
					int wallY = Math.abs((mapX + i * iDir + (iDir > 0 ? 0
							: 1)) * (1 << 16) - (playerY << 10));

					// With ray -1 only the distance is wanted, and the per-ray arrays stay
					// untouched.
					if (ray == -1) {
						return Math.abs(wallY / dx);
					} else {
						rayTiles[ray] = (byte) (mapTiles[mapIndex] - 1);

						// The texture column comes from where the ray crosses the row line, in
						// whole units modulo 64, counted from the other edge when iDir is
						// negative.
						if (iDir > 0) {
							rayColumns[ray] = (byte) (Math
									.abs(63 - (xRemainder + wallY * dy / dx >> 10) % 64) % 64);
						} else {
							rayColumns[ray] = (byte) (63 - Math.abs(63 - (xRemainder - wallY * dy / dx >> 10) % 64) % 64);
						}
					}
					return Math.abs(wallY / dx);
				}

			}

			// Moves to the next column, carrying over the rows already crossed.
			mapX += m;
			mapY += jDir;

			// sight detection
			final int mapIndex = mapX * 32 + mapY;
			// The cell just entered across the column line is handled like those in the row walk
			// above.
			visibleMap[mapIndex] = mapTiles[mapIndex];
			if (mapTiles[mapIndex] == 0)
				markVisible(mapIndex);

			else {
				// A hit on a column line: the distance along the column axis to that line, divided
				// by dy.
				int wallDist = Math.abs(((mapY + (jDir > 0 ? 0 : 1)) * (1 << 16) - (playerX << 10)) / dy);
				if (ray == -1) {
					return wallDist;
				} else if (ray != -1) {
					rayTiles[ray] = (byte) (mapTiles[mapIndex] - 1);

					// Here the texture column is the whole-unit part of wallX, mirrored when the
					// ray moves toward lower columns.
					if (jDir > 0) {
						rayColumns[ray] = (byte) ((Math
								.abs(wallX >> 10) % 64));
					} else {
						rayColumns[ray] = (byte) (Math.abs(63 - (wallX >> 10)) % 64);
					}

					return wallDist;
				}
			}

			// Each further column moves wallX by one full cell times the slope.
			wallX = wallX + (jDir * (1 << 16) * dx / dy);
		}

	}

	/**
	 * Marks the sprite standing on the given map cell as visible.
	 * 
	 * @param pos
	 */
	public final void markVisible(final int pos) {
		// Ignores the -1 and -2 markers, because only non-negative cells hold sprite indices.
		byte sprNum;
		// The assignment inside the test prefers an actor in hitMap, and only if there is none
		// does it try itemMap.
		if ((sprNum = hitMap[pos]) > -1
				|| (sprNum = itemMap[pos]) > -1) {

			// The listed flag keeps a sprite that several rays pass from taking more than one
			// slot.
			if (sprites[sprNum].listed == false) {
				visibleSlots[visibleCount] = sprNum;
				visibleCount++;
				sprites[sprNum].listed = true;
			}
		}
	}

	/**
	 * Updates the camera relative position and size of the visible sprites.
	 */
	public final void updateSprites() {

		// For each listed sprite that is active: rotate its offset into view space, then derive
		// its bearing, depth, bottom screen row, size and left screen x, and hide it if it is too
		// close, off screen or behind a wall.
		for (int i = 0; i < visibleSlots.length; i++) {
			if (visibleSlots[i] != -1) {
				Sprite sprite = sprites[visibleSlots[i]];
				if (sprite.active) {
					sprite.visible = true;
					int x = sprite.x - playerX;
					int y = sprite.y - playerY;

					// Rotates by -heading so the view direction becomes the ux axis, and shifts
					// back by the trig tables' 20 fraction bits.
					int sin = MathUtil.sin(-heading);
					int cos = MathUtil.cos(-heading);
					int ux = (x * cos - y * sin) >> 20;
					int uy = (x * sin + y * cos) >> 20;

					// Zero components are nudged to 1 so the divisions below cannot divide by
					// zero.
					if (ux == 0)
						ux = 1;
					if (uy == 0)
						uy = 1;

					// angle in degrees from the fixed point radians
					int angle = FixedMath.toInt(FixedMath.div(FixedMath.mul(
							FixedMath.atan2(uy, ux),
							FixedMath.toFixed(180)),
							FixedMath.PI));
					// Bearing in degrees from the view direction, which positions the sprite
					// horizontally.
					sprite.angle = (short) angle;

					// Depth is the larger of the two view-space components.
					if (Math.abs(ux) >= Math.abs(uy)) {
						sprite.depth = ux;
						// The bottom row sits at (96 + projected height) / 2 + 21; at depth 128
						// that is (96 + 51) / 2 + 21 = 94.
						sprite.screenY = (96 + Math
								.abs((viewScale << 6) / Math.abs(ux)) >> 1) + 21;
					} else {
						sprite.depth = uy;
						sprite.screenY = (96 + Math
								.abs((viewScale << 6) / Math.abs(uy)) >> 1) + 21;
					}

					// Past row 204 the sprite is too close to draw and is hidden.
					if (sprite.screenY <= 204) {
						if (sprite.isActor == true) {
							// Actors grow with their bottom row at 4/3 height and half width: row
							// 94 gives height 37 and width 18, both then made even, giving 36 and
							// 18.
							sprite.height = ((sprite.screenY - (16 + 50)) * 4) / 3;
							sprite.width = sprite.height >> 1;
						} else {
							// Items are drawn flatter: 2/5 of that height and 1.75 times as wide.
							sprite.height = ((sprite.screenY - (16 + 50)) * 2) / 5;
							sprite.width = (sprite.height * 175) / 100;

						}
						// Even sizes are required by scaleBitmap's half-and-mirror fill.
						sprite.height >>= 1;
						sprite.height <<= 1;
						sprite.width >>= 1;
						sprite.width <<= 1;
					} else
						sprite.visible = false;
					// Two pixels per degree of bearing, with the sprite's middle on the bearing:
					// bearing -10 and width 18 give 68 - 20 - 9 = 39.
					sprite.screenX = 68 + ((angle * 120) / 60) - (sprite.width >> 1);

					// Sprites well outside the 120-pixel view are hidden.
					if (sprite.screenX < -80 || sprite.screenX > 180) {
						sprite.visible = false;
					}

					// Occlusion test: a sprite whose bottom row is above the bottom of the wall
					// drawn at its left edge is behind that wall.
					int rayAngle = (((sprite.screenX - 4) * 60) / 120);
					int rayHeight;
					if (rayAngle < 0)
						rayAngle = 0;
					else if (rayAngle > 59)
						rayAngle = 59;

					// Wall bottom on screen: (92 - h) / 2 + 21 + h, which is the top margin plus
					// the wall height.
					rayHeight = (92 - wallHeights[rayAngle] >> 1) + 21 + wallHeights[rayAngle];

					if (sprite.screenY < rayHeight) {
						sprite.visible = false;
					}

					if (sprite.visible) {
						// The right edge is tested the same way, so a sprite hidden at either edge
						// is hidden whole.
						rayAngle = ((sprite.screenX + sprite.width - 4) * 60) / 120;

						if (rayAngle < 0)
							rayAngle = 0;
						else if (rayAngle > 59)
							rayAngle = 59;

						rayHeight = (92 - wallHeights[rayAngle] >> 1) + 21 + wallHeights[rayAngle];

						if (sprite.screenY < rayHeight) {
							sprite.visible = false;
						}

					}
				}
			}
		}
		// Sorting follows so that drawing and hit tests see the new depths.
		sortVisible();

	}

	/**
	 * Recomputes the same view-space depth as updateSprites for one sprite, so movePlayer can use
	 * the position after a step.
	 */
	public final int spriteDepth(Sprite sprite) {

		int x = sprite.x - playerX;
		int y = sprite.y - playerY;

		int sin = MathUtil.sin(-heading);
		int cos = MathUtil.cos(-heading);
		int ux = (x * cos - y * sin) >> 20;
		int uy = (x * sin + y * cos) >> 20;

		if (Math.abs(ux) >= Math.abs(uy))
			return ux;
		else
			return uy;
	}

	/**
	 * Compacts the visible slots and sorts them far to near.
	 */
	public final void sortVisible() {
		// Resets every sorted slot first, so entries left from the previous frame cannot remain.
		for (int i = 0; i < 8; i++)
			sortedSlots[i] = -1;

		// Packs entries forward: count is the number of empty slots seen so far, and each entry
		// moves up by that many places.
		int count = 0;
		for (int i = 0; i < 8; i++)
			if (visibleSlots[i] != -1)
				sortedSlots[i - count] = visibleSlots[i];
			else
				count++;

		// With fewer than two entries there is nothing to order.
		if (sortedSlots[1] == -1)
			return;

		int tmp;
		boolean moved;
		// Bubble sort, largest depth first, so drawing in array order paints far sprites before
		// near ones.
		do {
			moved = false;
			// 8 - count is the number of packed entries.
			for (int i = 1; i < (8 - count); i++) {
				if (sprites[sortedSlots[i - 1]].depth < sprites[sortedSlots[i]].depth) {

					tmp = sortedSlots[i];
					sortedSlots[i] = sortedSlots[i - 1];
					sortedSlots[i - 1] = tmp;

					moved = true;
				}
			}
		} while (moved);
	}

	/**
	 * Lets each listed sprite run its own update; the play loop calls this only on every second
	 * tick.
	 */
	public final void triggerVisible() {
		for (byte b = 0; b < visibleSlots.length; b++) {
			if (visibleSlots[b] != -1) {
				Sprite.update(sprites[visibleSlots[b]]);
			}
		}
	}

	/**
	 * Starts the five-tick shake and a 150 ms vibration, unless a shake is already running.
	 */
	public static final void shake() {
		if (shaking == false) {
			shaking = true;
			shakeStep = 0;
			SoundController.vibrate(150);
		}
	}

	/**
	 * Acts on lastKey once per tick; each digit key is paired with a negative device code that is
	 * handled the same way.
	 */
	public final void handleKey() {

		switch (lastKey) {
		// Opens the main menu and remembers play as the state to return to.
		case -7:
			menu.currentMenu = menu.mainMenu;
			MenuScreen.playButton.enabled = true;
			menu.mainMenu.selectItem(MenuScreen.playButton);
			state = 1;
			nextState = 4;
			SoundController.play(0);
			break;
		// Toggles pause and consumes the key so it does not toggle again on the next tick.
		case -6:

			paused = !paused;
			keyPressed(0);
			break; // set key0

		// Fire stops a run and starts an attack unless one is running.
		case -5:
		case Canvas.KEY_NUM5:
			moveHeld = false;
			if (!attacking)
				attacking = true;
			break;

		case Canvas.KEY_NUM6:
		case -4:
			// A held key keeps lastKey set, so this runs every tick and speeds up: 5, 5, 5, 10,
			// 10, 15, 15, then 20 degrees per tick, 85 degrees in the first eight ticks.
			switch (turnCount) {
			case 0:
			case 1:
			case 2:
				heading += 5;
				turnCount++;
				break;
			case 3:
			case 4:
				heading += 10;
				turnCount++;
				break;
			case 5:
			case 6:
				heading += 15;
				turnCount++;
				break;
			default:
				heading += 20;
			}
			// Keeps heading inside 0-359, which the trig tables and the mini map pointer expect.
			if (heading >= 360) {
				heading = heading - 360;
			}
			break;
		case Canvas.KEY_NUM4:
		case -3:
			switch (turnCount) {
			case 0:
			case 1:
			case 2:
				heading -= 5;
				turnCount++;
				break;
			case 3:
			case 4:
				heading -= 10;
				turnCount++;
				break;
			case 5:
			case 6:
				heading -= 15;
				turnCount++;
				break;
			default:
				heading -= 20;
			}
			if (heading < 0) {
				heading = heading + 360;
			}

			break;

		case Canvas.KEY_NUM8:
		case -2:
			tickWeaponBob();

			// A double tap back starts the half turn instead of stepping back.
			if (doubleTap) {
				if (!turningAbout)
					turningAbout = true;
				break;
			} else {
				moveHeld = false;
				movePlayer(-180);
			}
			break;
		case Canvas.KEY_NUM2:
		case -1:

			tickWeaponBob();
			// A double tap forward starts a run that the play tick continues.
			if (doubleTap) {
				moveHeld = true;

			} else {
				moveHeld = false;
				movePlayer(0);
			}
			break;

		// Keys 3 and 1 sidestep at plus and minus 90 degrees from the heading.
		case Canvas.KEY_NUM3:
			moveHeld = false;
			movePlayer(90);

			break;
		case Canvas.KEY_NUM1:
			moveHeld = false;
			movePlayer(-90);
			break;
		// Map toggle, weapon keys and this case call keyReleased(0), which marks the key as up so
		// that the check below clears it; each press acts only once.
		case Canvas.KEY_POUND:
			if (mapView) {
				mapView = false;
			} else {
				mapView = true;
			}
			keyReleased(0); // set key0
			break;
		case Canvas.KEY_NUM7:
			cycleWeapon(false);
			keyReleased(0); // set key0
			break;
		case Canvas.KEY_STAR:
		case Canvas.KEY_NUM9:
			cycleWeapon(true);
			keyReleased(0); // set key0
			break;

		}
		// Clears the key only once it is released, so held keys repeat every tick.
		if (keyDown == false)
			lastKey = 0; // clear key value for next repetition
	}

	public final void handleIntro() {
		// Keys act only once the panel is fully open at 55.
		if (scrollOffset == 55) {

			// -7 goes to the menu; fire or -6 starts play, recording the score and start time used
			// at level end.
			switch (lastKey) {
			case -7:

				menu.currentMenu = menu.mainMenu;
				menu.mainMenu.selectItem(MenuScreen.playButton);
				state = 1;
				nextState = 3;
				SoundController.play(0);
				break;

			case Canvas.KEY_NUM5:
			case -5:
			case -6:
				state = 4;
				tickWait = 0;
				scrollOffset = 1;
				lastScore = score;
				startTime = System.currentTimeMillis();
				break;

			}

		} else if (tickWait == 14)
			scrollOffset = 55;

		// Consumes the key so one press acts once.
		keyPressed(0);
		if (keyDown == false)
			lastKey = 0;
	}

	public final void handleLevelEnd() {
		if (scrollOffset != 55)
			scrollOffset = 55;
		else {
			// The first key opens the panel fully; the next chooses the menu, or, after a level
			// other than 10, name entry for a high score and the closing screen otherwise.
			switch (lastKey) {
			case -7:
				menu.currentMenu = menu.mainMenu;
				menu.mainMenu.selectItem(MenuScreen.playButton);
				state = 1;
				nextState = 6;
				SoundController.play(0);
				break;

			case Canvas.KEY_NUM5:
			case -5:
			case -6:
				// After level 10 the game returns to the menu instead of loading another level.
				if (level == 10) {
					menu.currentMenu = menu.mainMenu;
					menu.mainMenu.selectItem(MenuScreen.playButton);
					state = 1;
				} else {
					if (isHighScore()) {
						state = 8;
					} else
						state = 7;
				}

				break;

			}
		}
		keyPressed(0); // set key0
		if (keyDown == false)
			lastKey = 0;
	}

	public final void handleNameEntry() {
		// Up and down step through alphabet with wraparound and write the letter into the current
		// position.
		if (lastKey == Canvas.KEY_NUM2 || lastKey == -1) {
			letterIndex++;
			if (letterIndex >= alphabet.length)
				letterIndex = 0;

			selectedName[nameIndex] = alphabet[letterIndex];
		} else if (lastKey == Canvas.KEY_NUM8 || lastKey == -2) {
			letterIndex--;
			if (letterIndex < 0)
				letterIndex = alphabet.length - 1;
			selectedName[nameIndex] = alphabet[letterIndex];
		} else if (lastKey == Canvas.KEY_NUM6 || lastKey == -4) {
			nameIndex++;
			if (nameIndex >= selectedName.length)
				nameIndex = 0;
			letterIndex = indexOfLetter(selectedName[nameIndex]);
		} else if (lastKey == Canvas.KEY_NUM4 || lastKey == -3) {
			nameIndex--;
			if (nameIndex < 0)
				nameIndex = selectedName.length - 1;
			letterIndex = indexOfLetter(selectedName[nameIndex]);
		} else if (lastKey == KEY_NUM5 || lastKey == -5 || lastKey == -6) {
			sortHighScores();
			state = 7;
			scrollOffset -= 2;
		} else if (lastKey == -7) {
			menu.currentMenu = menu.mainMenu;
			menu.mainMenu.selectItem(MenuScreen.playButton);
			state = 1;
			nextState = 8;
			SoundController.play(0);
		}

		keyPressed(0); // set key0
		if (keyDown == false)
			lastKey = 0;
	}

	public final void handleScoreScreen() {
		// A key skips the closing animation; at 1 the loop starts the next level on its next tick.
		if (scrollOffset != 1)
			scrollOffset = 1;

		keyPressed(0); // set key0
		if (keyDown == false)
			lastKey = 0;
	}

	public final void handlePause() {
		// While paused, -7 opens the menu and fire or -6 resumes; every other key is consumed.
		switch (lastKey) {

		case -7:
			menu.currentMenu = menu.mainMenu;
			MenuScreen.playButton.enabled = true;
			menu.mainMenu.selectItem(MenuScreen.playButton);
			state = 1;
			nextState = 4;
			SoundController.play(0);
			break;
		case KEY_NUM5:
		case -5:
		case -6:
			paused = false;
			break;
		}

		keyPressed(0); // set key0
		if (keyDown == false)
			lastKey = 0;
	}

	// TIME
	// ===================================================
	// After start menu
	public final void primeTimer() {
		// Sets the splash counter to its limit so the splash ends on the next tick.
		tickWait = 60;
		keyPressed(0); // set key0
	}

	// INPUT
	// ===================================================
	public final void tickWeaponBob() {
		// Weapon bob cycles 0-5 while walking, but holds still during an attack.
		if (attacking == false) {
			weaponBob++;
			if (weaponBob >= 6 /* number of bob frames */)
				weaponBob = 0;
		}
	}

	public final void movePlayer(final int angle) {

		// Moves 20 units toward heading + angle, sliding along walls, then pushes out of nearby
		// actors, keeps 20 units from walls, and looks for a door or the exit on each side.
		final int step = 20;
		// collision detection
		int col = playerX >> 6;
		// Cells are tested by row * 32 + column, with the row from y and the column from x.
		int row = playerY >> 6;

		// Destination cell; the cosine moves x and the sine moves y, with the product shifted back
		// by 20 fraction bits.
		int nextCol = playerX + ((MathUtil.cos(heading + angle) * step) >> 20) >> 6;
		int nextRow = playerY + ((MathUtil.sin(heading + angle) * step) >> 20) >> 6;

		// if no wall at x,y and next x,y
		if (mapTiles[nextRow * 32 + nextCol] == 0 && mapTiles[row * 32 + nextCol] == 0
				&& mapTiles[nextRow * 32 + col] == 0) {
			// Moves freely when the target and both side cells are open; otherwise it keeps only
			// the axis whose cell is open, so the player slides along a wall.
			playerX += (MathUtil.cos(heading + angle) * step) >> 20;
			playerY += (MathUtil.sin(heading + angle) * step) >> 20;
		} else if (mapTiles[row * 32 + nextCol] == 0)
			playerX += (MathUtil.cos(heading + angle) * step) >> 20;
		else if (mapTiles[nextRow * 32 + col] == 0)
			playerY += (MathUtil.sin(heading + angle) * step) >> 20;

		// push the player back out of nearby actors
		for (int i = 0; i < visibleSlots.length; i++) {
			// Each listed active actor closer than 64, except those in the states excluded below,
			// pushes the player back by the overlap; at depth 40 the push is 24 units.
			int index = visibleSlots[i];
			if (index != -1) {
				Sprite spr = sprites[index];
				if (spr.active) {
					if (spr.isActor) {
						if (spr.state != 150) {
							if (spr.state != 200) {
								if (spr.state != 210) {
									if (spr.state != 152) {
										int dist = Math.abs(spriteDepth(spr));
										if (dist <= 64) {
											dist = 64 - dist;

											playerX += (MathUtil.cos(heading + angle + 180) * dist) >> 20;
											playerY += (MathUtil.sin(heading + angle + 180) * dist) >> 20;
										}
									}
								}
							}
						}

					}

				}
			}
		}
		// Snaps back to 20 units from any wall within 20 along the world axes; for example a wall
		// 15 units ahead in x moves the player to 44 inside the cell.
		if (castRay(0, -1) <= 20)
			playerX = (playerX >> 6) * 64 + 44;
		else if (castRay(180, -1) <= 20) {
			playerX = (playerX >> 6) * 64 + 20;
		}
		if (castRay(90, -1) <= 20)
			playerY = (playerY >> 6) * 64 + 44;
		else if (castRay(270, -1) <= 20)
			playerY = (playerY >> 6) * 64 + 20;

		// Probes 22 units on each side, a little past the 20-unit wall margin, in the order lower
		// x, higher x, lower y, higher y; the first probe that finds a door number wins.
		col = (playerX - 22) >> 6;
		row = playerY >> 6;
		// -hitMap - 10 turns a block id into a door number: open (-1) gives -9, solid (-2) gives
		// -8, and a sprite index gives a negative value too.
		doorAhead = (byte) (-hitMap[row * 32 + col] - 10);
		doorSide = 0;
		if (doorAhead < 0) {
			col = (playerX + 22) >> 6;
			row = playerY >> 6;
			doorAhead = (byte) (-hitMap[row * 32 + col] - 10);
			doorSide = 1;
			if (doorAhead < 0) {
				col = playerX >> 6;
				row = (playerY - 22) >> 6;
				doorAhead = (byte) (-hitMap[row * 32 + col] - 10);
				doorSide = 2;
				if (doorAhead < 0) {
					col = playerX >> 6;
					row = (playerY + 22) >> 6;
					doorAhead = (byte) (-hitMap[row * 32 + col] - 10);
					doorSide = 3;
				}
			}
		}

		// The exit clears the listed sprites and hands over to the level-finished state.
		if (doorAhead == 89)
			try {
				for (int i = 0; i < visibleSlots.length; i++)
					visibleSlots[i] = -1;
				state = 5;
				keyReleased(0);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("Screen.movePlayer()");
			}
		else if (doorAhead >= 0 ? unlockedDoors[doorAhead] : false) {
			// A door whose key is owned starts the passage run by the play loop.
			doorStep = 0;
			actionLock = true;

		}
	}

	public final void fireShot(final boolean fireall) {
		Sprite sprite;

		// Walks sortedSlots from the back, which is the nearest entry, and damages only the first
		// actor in range.
		for (int i = 7; i >= 0; i--) {
			if (sortedSlots[i] == -1)
				continue;

			sprite = sprites[sortedSlots[i]];

			// Only actors below state 150 can be hit.
			if (sprite.isActor && sprite.state < 150) {
				int dist = Math.abs(sprite.depth);
				// Horizontal middle of the sprite on screen, tested against a narrow band around
				// the view centre.
				int midpoint = sprite.screenX + (sprite.width >> 1);

				// Weapons 0-3 reach depth 76 within x 52-76; a charged attack uses heavyHit
				// instead.
				if (weapon != 4 && dist <= 76
						&& midpoint >= 52 && midpoint <= 76) {
					SoundController.play(1);
					if (!fireall) {
						switch (MathUtil.random(2)) {
						case 0:
						case 1:
						case 2:
							Sprite.hit(sprite);
							break;
						}
						return;
					}
					Sprite.heavyHit(sprite);
					return;
				}
				// Weapon 4 reaches depth 304 but within the narrower band x 60-68, and needs ammo.
				if (weapon == 4 && dist <= 304
						&& midpoint >= 60 && midpoint <= 68 && ammo != 0) {
					SoundController.play(1);
					Sprite.hit(sprite);
					return;
				}
			}
		}
		// Nothing was hit, so the miss sound plays.
		SoundController.play(4);

	}

	/**
	 * Called by the platform, and with 0 by this class to consume the current key; both paths
	 * reset turning speed and restart double-tap timing.
	 */
	public final void keyPressed(final int key) {
		keyTime = System.currentTimeMillis();
		keyDown = true;
		lastKey = key;
		turnCount = 0;
		// A double tap is the same key as the one last released, pressed again after 80-380 ms;
		// pressing 2 at 1000 ms and again at 1250 ms counts.
		if (key == prevKey && ((keyTime - lastKeyTime) <= 380)
				&& ((keyTime - lastKeyTime) >= 80)) {
			doubleTap = true;
		} else {
			doubleTap = false;
		}
		lastKeyTime = keyTime;
	}

	public final void keyReleased(final int key) {
		keyDown = false;
		prevKey = lastKey;
		// In play, releasing fire after holding it for at least a second starts the charged attack
		// at step 4, except with weapon 4.
		if (state == 4) {
			if (key == KEY_NUM5 || key == -5) {
				releaseTime = System.currentTimeMillis();
				if (attacking == false && releaseTime - keyTime >= 1000) {
					if (weapon != 4) {
						attackStep = 4;
						attacking = true;
					}
				}
			}
		}
	}

	public final void paint(final Graphics g) {
		// Clears the whole screen, then draws the screen for the current state.
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);
		if (state == 0) {
			// Anchor 20 is TOP|LEFT in MIDP Graphics; the splash image is centred horizontally.
			g.drawImage(images[21],
					(128 - (images[21]).getWidth()) / 2, 71, 20);
		} else if (state == 1 || state == 2) {
			menu.draw(g);
		} else if (state == 3)
			drawTitle(g);
		else if (state == 6 || state == 7)
			drawLevelEnd(g);
		else if (state == 8) {
			drawNameEntry(g);
		} else if (state == 4 || state == 11)
			renderGame(g);

	}

	public final void drawTitle(final Graphics g) {
		// Level intro: the loading bar while tickWait is at most 13, then the opening panel with
		// the level number and name.
		g.setClip(0, 0, 128, 160);
		g.drawImage(images[22], 0, 0, 20);
		g.setColor(0);
		g.fillRect(0, 0, 128, 43);
		if (tickWait <= 13) {

			g.drawImage(images[23], 5, 80, 20);
			g.drawImage(images[24], 5, 91, 20);
			g.setColor(88, 81, 72);
			g.fillRect(5, 86, 128 - 10, 5);

			g.setColor(255, 255, 255);
			// The bar grows from the centre in proportion to tickWait; at 13 it spans 59 pixels to
			// the left and 58 to the right.
			g.drawLine(64, 88, 64 - ((tickWait * 59) / 13), 88);
			g.drawLine(64, 88, 64 + ((tickWait * 58) / 13), 88);
			g.setColor(0, 246, 255);
			g.fillRect(64 - ((tickWait * 59) / 13), 86, (tickWait * 59) / 13, 2);
			g.fillRect(64 - ((tickWait * 59) / 13), 89, (tickWait * 59) / 13, 2);
			g.fillRect(64, 86, (tickWait * 59) / 13, 2);
			g.fillRect(64, 89, (tickWait * 59) / 13, 2);

		} else {

			// The panel body is built from 2-pixel strips whose number grows with scrollOffset.
			for (int i = 0; i <= (scrollOffset >> 1) + 2; i++) {
				g.drawImage(images[25], 5, 86 + i * 2, 20);
			}
			g.drawImage(images[23], 5, 80, 20);
			g.drawImage(images[24], 5, 91 + scrollOffset, 20);
			if (scrollOffset == 55) {
				int lineWidth = ImageFont.stringWidth(ImageFont.texts[49][0] + " " + level, 0,
						0);
				ImageFont.drawString(ImageFont.texts[49][0] + " " + level, (128 - lineWidth) / 2, 90, 0,
						0, g);

				// Level names are stored from text 8, so level 1 uses texts[8].
				lineWidth = ImageFont.stringWidth(ImageFont.texts[7 + level][0], 0, 0);
				ImageFont.drawString(ImageFont.texts[7 + level][0], (128 - lineWidth) / 2, 105, 0, 0,
						g);

				if (animFrame <= 4) {
					lineWidth = ImageFont.stringWidth(ImageFont.texts[48][0], 0, 0);
					ImageFont.drawString(ImageFont.texts[48][0], (128 - lineWidth) / 2, 132, 2, 0, g);
				}
			}
		}
	}

	public final void drawLevelEnd(final Graphics g) {
		// Results panel: its top and bottom move apart as scrollOffset grows, and the statistics
		// show at 55.
		g.setClip(0, 0, 128, 160);
		g.drawImage(images[22], 0, 0, 20);
		g.setColor(0);
		g.fillRect(0, 0, 128, 43);

		for (int i = 0; i <= scrollOffset + 1; i++)
			g.drawImage(images[25], 5, 89 - (scrollOffset + 2) + i * 2, 20);
		g.drawImage(images[23], 5, 82 - scrollOffset, 20);
		g.drawImage(images[24], 5, 91 + scrollOffset, 20);
		if (scrollOffset == 55) {
			int lineWidth = ImageFont.stringWidth(
					ImageFont.texts[49][0] + " " + level, 0, 0);
			ImageFont.drawString(ImageFont.texts[49][0] + " " + level, (128 - lineWidth) / 2, 36,
					2, 0, g);

			lineWidth = ImageFont.stringWidth(ImageFont.texts[7 + level][0], 0,
					0);
			ImageFont.drawString(ImageFont.texts[7 + level][0], (128 - lineWidth) / 2, 51, 2,
					0, g);

			lineWidth = ImageFont.stringWidth(ImageFont.texts[50][0], 0, 0);
			ImageFont.drawString(ImageFont.texts[50][0], (128 - lineWidth) / 2, 66, 2, 0, g);

			// elapsedTime 83500 ms gives 1 minute and 83 - 60 = 23 seconds, shown as 1:23.
			final int mins = (int) elapsedTime / 60000;
			final int secs = (int) ((elapsedTime / 1000)
					- (mins * 60));

			lineWidth = ImageFont.stringWidth(ImageFont.texts[51][0], 0, 0);
			ImageFont.drawString(ImageFont.texts[51][0], 62 - lineWidth, 62 + 19, 0, 0, g);
			// Pads the level's points to six digits, so 420 shows as 000420.
			if (lastScore <= 9)
				ImageFont.drawString("00000" + lastScore, 62 + 4, 62 + 19, 0, 0, g);
			else if (lastScore <= 99)
				ImageFont.drawString("0000" + lastScore, 62 + 4, 62 + 19, 0, 0, g);
			else if (lastScore <= 999)
				ImageFont.drawString("000" + lastScore, 62 + 4, 62 + 19, 0, 0, g);
			else if (lastScore <= 9999)
				ImageFont.drawString("00" + lastScore, 62 + 4, 62 + 19, 0, 0, g);
			else if (lastScore <= 99999)
				ImageFont.drawString("0" + lastScore, 62 + 4, 62 + 19, 0, 0, g);
			else
				ImageFont.drawString(lastScore + "", 62 + 4, 62 + 19, 0, 0, g);

			lineWidth = ImageFont.stringWidth(ImageFont.texts[52][0], 0, 0);
			ImageFont.drawString(ImageFont.texts[52][0], 62 - lineWidth, 93, 0, 0, g);
			if (secs <= 9)
				ImageFont.drawString(mins + ":0" + secs, 62 + 3, 93, 0, 0, g);
			else
				ImageFont.drawString(mins + ":" + secs, 62 + 3, 93, 0, 0, g);

			lineWidth = ImageFont.stringWidth(ImageFont.texts[53][0], 0, 0);
			ImageFont.drawString(ImageFont.texts[53][0], 62 - lineWidth, 105, 0, 0, g);
			ImageFont.drawString(enemiesKilled + "/" + enemyTotal, 62 + 3, 105, 0, 0, g);

			lineWidth = ImageFont.stringWidth(ImageFont.texts[54][0], 0, 0);
			ImageFont.drawString(ImageFont.texts[54][0], 62 - lineWidth, 117, 0, 0, g);
			ImageFont.drawString(secretsFound + "/" + secretTotal, 62 + 3, 117, 0,
					0, g);
			// Blinking prompt: shown for animFrame 0-4 only.
			if (animFrame <= 4) {
				lineWidth = ImageFont.stringWidth(ImageFont.texts[48][0], 0, 0);
				ImageFont.drawString(ImageFont.texts[48][0], (128 - lineWidth) / 2, 133, 2, 0,

				g);

			}
		}
	}

	public final void drawNameEntry(final Graphics g) {
		g.setClip(0, 0, 128, 160);
		g.drawImage(images[22], 0, 0, 20);
		g.setColor(0);
		g.fillRect(0, 0, 128, 43);

		// Fixed, fully open panel with two prompt lines and the six-letter name.
		for (int i = 0; i <= 56; i++)
			g.drawImage(images[25], 5, 14 + 18 + i * 2, 20);
		g.drawImage(images[23], 5, 14 + 13, 20);
		g.drawImage(images[24], 5, 146, 20);

		int lineWidth = ImageFont.stringWidth(ImageFont.texts[62][0], 0, 0);
		ImageFont.drawString(ImageFont.texts[62][0], (128 - lineWidth) / 2, 14 + 18 + 14, 0, 0, g);

		lineWidth = ImageFont.stringWidth(ImageFont.texts[62][1], 0, 0);
		ImageFont.drawString(ImageFont.texts[62][1], (128 - lineWidth) / 2, 14 + 18 + 14 + 22,
				0, 0, g);

		for (int i = 0; i < selectedName.length; i++) {
			// The character under the cursor blinks in a different style from the others.
			if (nameIndex == i && animFrame <= 4) {
				ImageFont.drawString(String.valueOf(selectedName[i]), 34 + i * 10,
						14 + 18 + 14 + 50, 0, 0, g);

			} else if (nameIndex != i)
				ImageFont.drawString(String.valueOf(selectedName[i]), 34 + i * 10,
						14 + 18 + 14 + 50, 2, 0, g);

		}

		lineWidth = ImageFont.stringWidth(ImageFont.texts[63][0], 0, 0);
		ImageFont.drawString(ImageFont.texts[63][0], (128 - lineWidth) / 2, 14 + 18 + 14 + 72, 2, 0, g);

		lineWidth = ImageFont.stringWidth(ImageFont.texts[63][1], 0, 0);
		ImageFont.drawString(ImageFont.texts[63][1], (128 - lineWidth) / 2, 14 + 18 + 14 + 85, 2, 0, g);

	}

	public final void sortHighScores() {
		// Inserts score into the sorted list by carrying the displaced entry down: with 500, 300,
		// 100, 0, 0 and score 350 the list becomes 500, 350, 300, 100, 0. Ties go below the
		// existing entry, and the last entry falls off.
		int tmpScore = score;
		char[] tmpName = new char[selectedName.length];
		char[] tmpName2 = new char[selectedName.length];

		for (int i = 0; i < selectedName.length; i++) {
			tmpName[i] = selectedName[i];
		}

		// Each swap also moves the matching name, so names keep their scores.
		for (int i = 0; i < topScores.length; i++) {
			if (tmpScore > topScores[i]) {

				int lower = topScores[i];
				topScores[i] = tmpScore;
				tmpScore = lower;

				for (int j = 0; j < tmpName2.length; j++) {
					tmpName2[j] = topNames[i][j];
				}
				for (int j = 0; j < selectedName.length; j++) {
					topNames[i][j] = tmpName[j];
				}

				for (int j = 0; j < selectedName.length; j++) {
					tmpName[j] = tmpName2[j];
				}
			}
		}
	}

	public final boolean isHighScore() {
		// True if score beats any entry; since the list is sorted, that means it beats the lowest.
		for (int i = 0; i < topScores.length; i++) {
			if (score > topScores[i]) {
				return true;
			}
		}
		return false;
	}

	public static final int indexOfLetter(final char letter) {
		// Returns -1 for a character that is not in the table.
		for (int i = 0; i < alphabet.length; i++) {
			if (alphabet[i] == letter)
				return i;
		}
		return -1;
	}

	public final void renderGame(final Graphics g) {

		try {

			// Layers in drawing order: HUD frame, walls, sprites, door icon, passage black-out,
			// weapon, effect icons, ammo, keys, score, pause text, death overlay, red frame, then
			// health and armor bars.
			if (!mapView) {
				g.setClip(0, 0, 128, 160);
				g.drawImage(images[26], 0, 0, 20);
				// Clip to the 120x92 view that starts at (4, 21).
				g.setClip(4, 21, 120, 92);
				renderWalls(g);
				renderSprites(g);

				// A locked door ahead shows the icon for its key; door 0 is never shown because
				// its key is always owned.
				if (doorAhead > 0 ? !unlockedDoors[doorAhead] : false) {
					g.setClip(61 - 8, 30,
							22, 12);
					// Clipping to a 22x12 window and shifting the strip left by 22 per icon shows
					// one icon.
					g.drawImage(images[20],
							(61 - 8) - (16 + doorAhead) * 22, 30, 20);
					g.setClip(4, 21, 120, 92);
				}

				// Steps 1-3 of a door passage black out the view.
				if (actionLock == true) {
					g.setColor(0);

					switch (doorStep) {
					case 1:
					case 2:
					case 3:
						g.fillRect(4, 21, 120, 92);
						break;

					}
				}
				// During an attack the pose and offsets follow attackStep; image 30 + weapon * 2
				// is the ready pose and 31 + weapon * 2 the second pose.
				if (attacking) {

					switch (weapon) {

					// Weapon 4 shows the second pose for the shot, then the lowered pose moved by
					// attackOffset.
					case 4:

						switch (attackStep) {
						case 1:
						case 2:
						case 3:
							g.drawImage(images[(31 + weapon * 2)],
									spriteOffsets[weapon * 8 + 2],
									spriteOffsets[weapon * 8 + 3], 20);
							break;
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
							g.drawImage(images[(31 + weapon * 2)],
									spriteOffsets[weapon * 8],
									spriteOffsets[weapon * 8 + 1] + attackOffset, 20);
							break;
						case 14:
						case 15:
						case 16:
						case 17:
						case 18:
						case 19:
							g.drawImage(images[(30 + weapon * 2)],
									spriteOffsets[weapon * 8],
									spriteOffsets[weapon * 8 + 1] + attackOffset, 20);
							break;
						}
						break;
					// Default weapons: strike and flash at step 1, recovery at steps 2-3, and the
					// charged sequence from step 4 with extra images.
					default:
						switch (attackStep) {
						case 1:
							g.drawImage(images[(31 + weapon * 2)],
									spriteOffsets[weapon * 8 + 4],
									spriteOffsets[weapon * 8 + 5], 20);
							g.drawImage(images[42],
									spriteOffsets[weapon * 8 + 6],
									spriteOffsets[weapon * 8 + 7], 20);
							break;
						case 2:
							g.drawImage(images[(30 + weapon * 2)],
									spriteOffsets[weapon * 8 + 2],
									spriteOffsets[weapon * 8 + 3], 20);
							break;
						case 3:
							g.drawImage(images[(30 + weapon * 2)],
									spriteOffsets[weapon * 8],
									spriteOffsets[weapon * 8 + 1], 20);
							break;
						case 4:
						case 5:
							g.drawImage(images[(30 + weapon * 2)],
									spriteOffsets[weapon * 8] + 5,
									spriteOffsets[weapon * 8 + 1], 20);
							g.drawImage(images[40], 19, 78, 20);
							break;
						case 6:
						case 7:
							g.drawImage(images[(30 + weapon * 2)],
									spriteOffsets[weapon * 8] + 10,
									spriteOffsets[weapon * 8 + 1], 20);
							g.drawImage(images[41], 19, 63, 20);
							break;
						case 8:
							g.drawImage(images[(30 + weapon * 2)],
									spriteOffsets[weapon * 8] + 10,
									spriteOffsets[weapon * 8 + 1], 20);
							g.drawImage(images[40], 16, 80, 20);
							break;
						case 9:
							g.drawImage(images[(30 + weapon * 2)],
									spriteOffsets[weapon * 8] + 5,
									spriteOffsets[weapon * 8 + 1], 20);
							g.drawImage(images[40], 13, 88, 20);
							break;
						}
					}

				} else {

					// Idle bob moves the weapon by 2 pixels across frames 0-5.
					switch (weaponBob) {
					case 0:
						// Weapon 4 without ammo is drawn in its second pose.
						if (weapon == 4 && ammo == 0) {
							g.drawImage(images[(31 + weapon * 2)],
									2 + spriteOffsets[weapon * 8 + 2],
									spriteOffsets[weapon * 8 + 1], 20);
						} else
							g.drawImage(images[(30 + weapon * 2)],
									2 + spriteOffsets[weapon * 8],
									spriteOffsets[weapon * 8 + 1], 20);
						break;
					case 1:
					case 5:
						if (weapon == 4 && ammo == 0) {
							g.drawImage(images[(31 + weapon * 2)],
									2 + spriteOffsets[weapon * 8 + 2],
									2 + spriteOffsets[weapon * 8 + 1], 20);
						} else
							g.drawImage(images[(30 + weapon * 2)],
									2 + spriteOffsets[weapon * 8],
									2 + spriteOffsets[weapon * 8 + 1], 20);
						break;
					case 2:
					case 4:
						if (weapon == 4 && ammo == 0) {
							g.drawImage(images[(31 + weapon * 2)],
									spriteOffsets[weapon * 8 + 2],
									2 + spriteOffsets[weapon * 8 + 1], 20);
						} else
							g.drawImage(images[(30 + weapon * 2)],
									spriteOffsets[weapon * 8],
									2 + spriteOffsets[weapon * 8 + 1], 20);
						break;
					case 3:
						if (weapon == 4 && ammo == 0) {
							g.drawImage(images[(31 + weapon * 2)],
									spriteOffsets[weapon * 8 + 2],
									spriteOffsets[weapon * 8 + 1], 20);
						} else
							g.drawImage(images[(30 + weapon * 2)],
									spriteOffsets[weapon * 8],
									spriteOffsets[weapon * 8 + 1], 20);
						break;
					}

				}

				// The item icon in a frame over the view while hintItem is set.
				if (hintItem != 0) {
					g.drawImage(images[43], 51, 80,
							20);
					g.setClip(61 - 8, 80 + 3,
							22, 12);
					g.drawImage(images[20],
							(61 - 8) - (hintItem - 1) * 22, 80 + 3, 20);
					g.setClip(0, 0, 128, 160);
				}
				// Effect icons blink by showing only on even ticks of their timers.
				if (poisonOn) {
					if (poisonTick % 2 == 0) {
						g.setClip(3, 25, 22, 12);
						g.drawImage(images[20], -173, 25, 20);
						g.setClip(0, 0, 128, 160);

					}
				}
				if (shieldOn) {
					if (shieldTick % 2 == 0) {
						g.setClip(3, 40, 22, 12);
						g.drawImage(images[20], -107, 40, 20);
						g.setClip(0, 0, 128, 160);

					}
				}
				if (powerOn) {
					if (powerTick % 2 == 0) {
						g.setClip(3, 55, 22, 12);
						g.drawImage(images[20], -129, 55, 20);
						g.setClip(0, 0, 128, 160);

					}
				}
				// One 3-pixel-spaced tick per round of ammo.
				if (weapon == 4) {
					for (int i = 0; i < ammo; i++) {
						g.setColor(255, 255, 255);
						g.drawLine(6 + i * 3, 103, 6 + i * 3, 113);
					}
				}

				// Icons for door keys 1-3 along the bottom, with the clip reset after each.
				for (int i = 1; i < 4; i++) {
					if (unlockedDoors[i]) {
						g.setClip((i - 1) * 19, 143, 22, 12);
						g.drawImage(images[20], -374 + -i * 3, 143, 20);

					}
					g.setClip(0, 0, 128, 160);
				}
				// Pads the score to six digits, so 420 becomes 000420.
				String scoreText = "";
				if (score <= 9)
					scoreText = scoreText + "00000";
				else if (score <= 99)
					scoreText = scoreText + "0000";
				else if (score <= 999)
					scoreText = scoreText + "000";
				else if (score <= 9999)
					scoreText = scoreText + "00";
				else if (score <= 99999)
					scoreText = scoreText + "0";

				scoreText = scoreText + Integer.toString(score);
				int scoreX = 128 - ImageFont.stringWidth(scoreText, 3, -1);
				ImageFont.drawString(scoreText, scoreX, 144, 3, -1, g);

				if (paused) {
					int lineWidth = ImageFont.stringWidth(ImageFont.texts[55][0], 0, 0);
					ImageFont.drawString(ImageFont.texts[55][0], (128 - lineWidth) / 2, 60 + 1, 2, 0, g);
				}

				// While dying, covers the view with the overlay on every second row.
				if (waitTimer != 0) {
					g.setClip(4, 21, 120, 92);
					for (int i = 0; i < 92 >> 1; i++) {
						g.drawImage(images[50], 4, 21 + i * 2, 20);
					}
				}

				// Drawn for one frame per damage event, then cleared.
				if (flashRed) {
					g.setClip(0, 0, 128, 160);
					g.setColor(255, 0, 0);
					g.fillRect(2, 21, 2, 92);
					g.fillRect(124, 21, 2, 92);
					g.fillRect(2, 19, 124, 2);
					g.fillRect(2, 113, 124, 2);
					flashRed = false;
				}
				// Clipping to a width equal to the value shows that many pixels of the bar, so
				// health 25 shows 25 pixels.
				g.setClip(1, 122, healthBar, 5);
				g.drawImage(images[28], 1, 122, 20);
				// Armor grows leftward from the right edge at x = 127.
				g.setClip(127 - armorBar, 122, armorBar, 5);
				g.drawImage(images[29], 94, 122, 20);

			} else {
				renderMiniMap(g);
				if (paused) {
					g.setClip(0, 0, 120, 92);
					g.setColor(255, 255, 255);
					int lineWidth = ImageFont.stringWidth(ImageFont.texts[55][0], 0, 0);
					ImageFont.drawString(ImageFont.texts[55][0], (128 - lineWidth) / 2, 72 + 2, 2, 0, g);
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Screen.paint()");
		}
	}

	public final void renderMiniMap(final Graphics g) {
		// Draws seen cells at 4 pixels each, 16 pixels down: open cells light, walls dark, and
		// orange where a door block sits on a tile with texture number 10 or more.
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);
		g.setClip(0, 0, 128, 160);
		g.drawImage(images[27], 0, 0 + 16, 20);
		for (int i = 0; i < 32; i++) {
			for (int j = 0; j < 32; j++) {
				// Unseen cells stay -1 and are skipped, so the map shows only what the rays have
				// reached.
				if (visibleMap[i * 32 + j] == 0) {
					g.setColor(224, 219,
							207);
					g.fillRect(4 * j + 0, 4 * i
							+ 0 + 16, 4, 4);
				} else if (visibleMap[i * 32 + j] > 0) {
					g.setColor(0, 0, 0);
					g.fillRect(4 * j + 0, 4 * i + 0
							+ 16, 4, 4);
					if (hitMap[i * 32 + j] <= -10
							&& wallGraphics[mapTiles[i * 32 + j]] >= 10) {
						g.setColor(255, 152,
								0);
						g.fillRect(4 * j + 0, 4 * i
								+ 0 + 16, 4, 4);
					}
				}
			}
		}

		// player marker plus a pixel showing the heading
		g.setColor(32, 63, 253);
		// A 2x2 player marker plus one or two pixels on the side of the heading.
		g.fillRect((playerX >> 6) * 4 + 1 + 0,
				(playerY >> 6) * 4 + 1
						+ 16, 2, 2);
		// Only headings that are multiples of 15 have a case here; other headings draw no pointer.
		switch (heading) {
		case 0:
			g.fillRect((playerX >> 6) * 4 + 3
					+ 0, (playerY >> 6) * 4 + 1
					+ 16, 1, 1 + 1);
			break;
		case 15:
		case 30:
			g.fillRect((playerX >> 6) * 4 + 3
					+ 0, (playerY >> 6) * 4 + 2
					+ 16, 1, 1);
			break;
		case 45:
			g.fillRect((playerX >> 6) * 4 + 3
					+ 0, (playerY >> 6) * 4 + 3
					+ 16, 1, 1);
			break;
		case 60:
		case 75:
			g.fillRect((playerX >> 6) * 4 + 2
					+ 0, (playerY >> 6) * 4 + 3
					+ 16, 1, 1);
			break;
		case 90:
			g.fillRect((playerX >> 6) * 4 + 1
					+ 0, (playerY >> 6) * 4 + 3
					+ 16, 1 + 1, 1);
			break;
		case 105:
		case 120:
			g.fillRect((playerX >> 6) * 4 + 1
					+ 0, (playerY >> 6) * 4 + 3
					+ 16, 1, 1);
			break;
		case 135:
			g.fillRect((playerX >> 6) * 4 + 0,
					(playerY >> 6) * 4 + 3
							+ 16, 1, 1);
			break;
		case 150:
		case 165:
			g.fillRect((playerX >> 6) * 4 + 0,
					(playerY >> 6) * 4 + 2
							+ 16, 1, 1);
			break;
		case 180:
			g.fillRect((playerX >> 6) * 4 + 0,
					(playerY >> 6) * 4 + 1
							+ 16, 1, 1 + 1);
			break;
		case 195:
		case 210:
			g.fillRect((playerX >> 6) * 4 + 0,
					(playerY >> 6) * 4 + 1
							+ 16, 1, 1);
			break;
		case 225:
			g.fillRect((playerX >> 6) * 4 + 0,
					(playerY >> 6) * 4 + 0
							+ 16, 1, 1);
			break;
		case 240:
		case 255:
			g.fillRect((playerX >> 6) * 4 + 1
					+ 0, (playerY >> 6) * 4 + 0
					+ 16, 1, 1);
			break;
		case 270:
			g.fillRect((playerX >> 6) * 4 + 1
					+ 0, (playerY >> 6) * 4 + 0
					+ 16, 1 + 1, 1);
			break;
		case 285:
		case 300:
			g.fillRect((playerX >> 6) * 4 + 2
					+ 0, (playerY >> 6) * 4 + 0
					+ 16, 1, 1);
			break;
		case 315:
			g.fillRect((playerX >> 6) * 4 + 3
					+ 0, (playerY >> 6) * 4 + 0
					+ 16, 1, 1);
			break;
		case 330:
		case 345:
			g.fillRect((playerX >> 6) * 4 + 3
					+ 0, (playerY >> 6) * 4 + 1
					+ 16, 1, 1);
			break;
		}

	}

	/**
	 * Builds the view in a 120x92 pixel buffer, grouping neighbouring columns of the same tile and
	 * similar height into one strip, then draws it as one image.
	 */
	public final void renderWalls(final Graphics g) {
		final int width = 2;
		// Untouched pixels stay 0, which createRGBImage with alpha draws as transparent, so the
		// HUD background shows above and below the walls.
		final int[] buffer = new int[(60 * 2) * 92];
		int height = wallHeights[0];
		int tile = rayTiles[0];
		int stripWidth = width;
		boolean fullHeight = false;
		// neighbouring columns of similar height and the same tile are drawn as one strip
		for (int i = 0; i < (60 << 1); i = i + (width)) {
			// Two pixels per ray: x = 50 uses ray 25.
			final int ray = i * 60 / (60 << 1);

			// A run that starts at or above the view height uses the cropped full-height strip.
			if (height >= 92)
				fullHeight = true;
			int dif = Math.abs((wallHeights[ray] - height));
			if (((dif <= width && fullHeight == false) || (fullHeight == true && wallHeights[ray] >= 92))
					&& rayTiles[ray] == tile && i != (60 << 1) - width) {
				// The run continues while the height stays within 2 (or stays full height) and the
				// tile is the same; the last column always flushes.
				stripWidth += width;
			} else {
				// Flushes the run with the height and tile it started with, at x = i - stripWidth
				// + width.
				final int[] strip;
				if (fullHeight) {
					strip = buildStrip(tile, rayColumns[ray], height, stripWidth, i - stripWidth + width, (byte) 1);
					copyStrip(buffer, strip, stripWidth, 92, i - stripWidth + width, 0);
				} else {
					strip = buildStrip(tile, rayColumns[ray], height, stripWidth, i - stripWidth + width, (byte) 0);
					copyStrip(buffer, strip, stripWidth, height, i - stripWidth + width,
							(92 - height) >> 1);
				}

				// The next run starts from this ray's values.
				height = wallHeights[ray];
				tile = rayTiles[ray];
				stripWidth = width;
				fullHeight = false;

			}
		}

		// One image per frame instead of one per strip.
		Image scene = Image.createRGBImage(buffer, 60 << 1, 92, true);
		g.drawImage(scene, 4 + shakeX, 21 + shakeY, 20);

	}

	public final void copyStrip(final int[] dest, final int[] strip, final int stripWidth,
			final int stripHeight, final int xPos, final int yPos) {
		for (int i = 0; i < stripWidth; i++) {
			for (int j = 0; j < stripHeight; j++) {

				// Writes the strip into the 120-wide buffer at (xPos, yPos); callers centre short
				// walls with yPos = (92 - height) / 2.
				dest[yPos * (60 << 1) + xPos + j * (60 << 1) + i] = strip[j
						* stripWidth + i];
			}
		}
	}

	public final void renderSprites(final Graphics g) {

		// sortedSlots is ordered far to near, so nearer sprites are painted over farther ones.
		for (int i = 0; i < sortedSlots.length; i++) {
			if (sortedSlots[i] == -1)
				continue;
			Sprite sprite = sprites[sortedSlots[i]];
			if (sprite.visible) {
				int width = sprite.width;
				int height = sprite.height;
				// Rows past the view's bottom at 113, which scaleBitmap leaves transparent.
				int overhang = sprite.screenY - (113);

				if (sprite.isActor == true) {
					// Actors use their type's current frame from the 22x36 frames.
					int img[] = scaleBitmap(
							spritePixels[sprite.type - 1][sprite.frame], 22, 36,
							width, height, overhang);
					Image image = Image.createRGBImage(img, width, height, true);

					// screenY is the sprite's bottom row, so the image is drawn height pixels
					// above it.
					g.drawImage(image, sprite.screenX + shakeX,
							sprite.screenY + shakeY - height, 20);
				} else {
					// Items too small to have a pixel are skipped, since createRGBImage does not
					// accept zero sizes.
					if (width >= 1 && height >= 1) {
						int img[] = scaleBitmap(iconPixels[sprite.type - 1], 22,
								12, width, height, overhang);
						Image image = Image.createRGBImage(img, width, height, true);
						g.drawImage(image, sprite.screenX + shakeX, sprite.screenY
								+ shakeY - height, 20);

					}
				}

			}
		}

	}

	public final void saveLevelState() {
		// Writes the player's state into row level - 1 and the score, then hands all saved data to
		// Sitanel.saveData.
		savedLevels[level - 1][0] = healthBar;
		savedLevels[level - 1][1] = armorBar;
		for (int i = 0; i < 4; i++) {
			// Only owned weapons write a 1; other entries keep their previous value.
			if (unlockedWeapons[i])
				savedLevels[level - 1][2 + i] = 1;

		}
		// -1 marks weapon 4 as not owned, which restoreLevelState tests.
		if (unlockedWeapons[4]) {
			savedLevels[level - 1][7] = ammo;
		} else
			savedLevels[level - 1][7] = -1;

		savedLevels[level - 1][8] = (byte) weapon;
		savedScores[level - 1] = score;
		Sitanel.saveData(this);
	}

	public final void restoreLevelState(final int level) {
		// Reads row level - 2, which is what the previous level saved: starting level 3 reads row
		// 1, written when level 2 ended.
		healthBar = savedLevels[level - 2][0];
		armorBar = savedLevels[level - 2][1];

		for (int i = 0; i < 4; i++) {
			if (savedLevels[level - 2][2 + i] != 0)
				unlockedWeapons[i] = true;
		}
		// Ammo and weapon 4 come back only when that row has it owned.
		if (savedLevels[level - 2][7] != -1) {
			unlockedWeapons[4] = true;
			ammo = savedLevels[level - 2][7];
		}

		weapon = savedLevels[level - 2][8];
		score = savedScores[level - 2];
	}

	public final byte[] saveState() {

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bytes);

		try {
			// Fixed layout that loadState reads in the same order: two booleans, three bytes, 81
			// level bytes, 9 level scores, 5 top scores and 30 name chars, 202 bytes in all.
			output.writeBoolean(vibrateOn);
			output.writeBoolean(soundOn);
			output.writeByte(difficulty);
			output.writeByte(level);
			output.writeByte(maxLevel);

			for (int i = 0; i < 9; i++)
				for (int j = 0; j < 9; j++)
					output.writeByte(savedLevels[i][j]);
			for (int i = 0; i < 9; i++)
				output.writeInt(savedScores[i]);
			for (int i = 0; i < 5; i++)
				output.writeInt(topScores[i]);
			for (int i = 0; i < topNames.length; i++)
				for (int j = 0; j < topNames[i].length; j++)
					output.writeChar(topNames[i][j]);

			output.close();
			bytes.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Screen.toByteArray()");
		}
		// On a write error the bytes written so far are still returned.
		return bytes.toByteArray();
	}

	public final void loadState(final byte[] data) {
		ByteArrayInputStream bytes = new ByteArrayInputStream(data);
		DataInputStream input = new DataInputStream(bytes);
		// On short or bad data the values read before the error are kept, and the rest stay as
		// they were.
		try {
			vibrateOn = input.readBoolean();
			soundOn = input.readBoolean();
			difficulty = input.readByte();
			level = input.readByte();
			maxLevel = input.readByte();
			for (int i = 0; i < 9; i++)
				for (int j = 0; j < 9; j++)
					savedLevels[i][j] = input.readByte();
			for (int i = 0; i < 9; i++)
				savedScores[i] = input.readInt();
			for (int i = 0; i < 5; i++)
				topScores[i] = input.readInt();
			for (int i = 0; i < topNames.length; i++)
				for (int j = 0; j < topNames[i].length; j++)
					topNames[i][j] = input.readChar();

			input.close();
			bytes.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Screen.fromByteArray()");
		}
	}

	public static final void unlockWeapon(final int type_) {
		// A newly gained weapon is equipped at once unless an attack is running; otherwise it is
		// only marked owned.
		if (unlockedWeapons[type_] == false && attacking == false) {
			unlockedWeapons[type_] = true;
			weapon = type_;
		} else
			unlockedWeapons[type_] = true;

	}

	public final void cycleWeapon(final boolean forward) {
		// Does nothing during an attack, and keeps the current weapon when no other weapon is
		// owned.
		if (attacking == false) {
			int newWeapon = weapon;
			if (forward) {
				for (int i = 0; i < 5; i++) {
					// Searches forward with wraparound: from weapon 1 with 0, 1 and 3 owned, it
					// finds 3.
					int weaponIdx = (weapon + i + 1) % 5;
					if (unlockedWeapons[weaponIdx]) {
						newWeapon = weaponIdx;
						break;
					}
				}
			} else {
				// Searches backward with wraparound: from weapon 0 with weapon 4 locked and 3
				// owned, it finds 3.
				for (int i = 1; i < 5; i++) {
					int weaponIdx = weapon - i;
					if (weaponIdx < 0)
						weaponIdx += 5;
					if (unlockedWeapons[weaponIdx]) {
						newWeapon = weaponIdx;
						break;
					}
				}
			}
			if (newWeapon != weapon)
				weapon = newWeapon;
		}
	}

	public static final void addHealth(final int value) {
		// Fills up to 33: health 30 plus 10 gives 33.
		int room = 33 - healthBar;
		if (value >= room)
			healthBar += room;
		else
			healthBar += value;
	}

	public static final void takeDamage(final int value) {
		// Floors at 0, and zero health starts the dying state.
		if (healthBar - value <= 0)
			healthBar = 0;
		else
			healthBar -= value;
		if (healthBar <= 0) {
			state = 11;
			waitTimer = 0;
		}
	}

	public static final void addArmor(final int value) {
		// Fills up to 33 like addHealth.
		int room = 33 - armorBar;
		if (value >= room)
			armorBar += room;
		else
			armorBar += value;
	}

	public static final void takeArmor(final int value) {
		// Floors at 0.
		if (armorBar - value <= 0)
			armorBar = 0;
		else
			armorBar -= value;
	}

	public static final void addAmmo(final int value) {

		// Caps ammo at 8.
		if (ammo + value >= 8)
			ammo = 8;
		else
			ammo += value;
	}

	public static final void damageWithArmor(final int hp, final int arm) {
		// Armor takes arm first, and any shortfall is added to the health damage: armor 3, arm 5
		// and hp 4 leave armor 0 and cost 6 health.
		flashRed = true;
		final int armorLeft = armorBar - arm;
		takeArmor(arm);
		if (armorLeft < 0)
			takeDamage(hp - armorLeft);
		else {
			takeDamage(hp);
		}
	}

	public final void resetGame() {
		// Clears progress and high scores and disables the level buttons 2-10; the sound,
		// vibration and difficulty settings are left as they are.
		MenuScreen.levelTwoButton.enabled = false;
		MenuScreen.levelThreeButton.enabled = false;
		MenuScreen.levelFourButton.enabled = false;
		MenuScreen.levelFiveButton.enabled = false;
		MenuScreen.levelSixButton.enabled = false;
		MenuScreen.levelSevenButton.enabled = false;
		MenuScreen.levelEightButton.enabled = false;
		MenuScreen.levelNineButton.enabled = false;
		MenuScreen.levelTenButton.enabled = false;
		level = 1;
		maxLevel = 1;

		for (int i = 0; i < savedLevels.length; i++) {
			for (int j = 0; j < savedLevels[i].length; j++) {
				savedLevels[i][j] = 0;
			}
		}
		for (int i = 0; i < savedScores.length; i++) {
			savedScores[i] = 0;
		}
		for (int i = 0; i < topScores.length; i++) {
			topScores[i] = 0;
		}
		for (int i = 0; i < topNames.length; i++) {
			for (int j = 0; j < topNames[i].length; j++) {
				topNames[i][j] = 0;
			}
		}
	}
}
