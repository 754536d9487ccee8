import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator with no window, in this JVM, and plays it with keys.
 */
public final class GameDriver {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public static Sitanel midlet;
	public static GameScreen screen;
	public static MenuScreen menu;

	/** Starts the MIDlet (with the arguments given to MicroEmulator first) and waits for the main menu. */
	public static void start(String... arguments) {
		String[] all = new String[arguments.length + 3];
		System.arraycopy(arguments, 0, all, 0, arguments.length);
		all[arguments.length] = "--appclassloader";
		all[arguments.length + 1] = "system";
		all[arguments.length + 2] = "Sitanel";
		Headless.main(all);
		await(() -> MIDletBridge.getCurrentMIDlet() instanceof Sitanel, 10000);
		midlet = (Sitanel) MIDletBridge.getCurrentMIDlet();
		await(() -> GameScreen.state == 1, 10000);
		// the splash's last tick starts the music and clears the keys after it sets the state
		sleep(500);
		screen = midlet.screen;
		menu = screen.menu;
	}

	public static void await(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			sleep(10);
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Presses and releases each key in turn, waiting for the game to take it. */
	public static void keys(int... codes) {
		for (int code : codes)
			hold(code, 30);
	}

	public static void hold(int code, long millis) {
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		long before = GameScreen.keyTime;
		display.keyPressed(code);
		await(() -> GameScreen.keyTime != before, 1000);
		sleep(millis);
		display.keyReleased(code);
		try {
			await(() -> GameScreen.lastKey == 0, 1000);
		} catch (AssertionError e) {
			// a state that takes no keys
		}
		sleep(40);
	}

	/** Two presses of a key, close enough to count as a double tap. */
	public static void doubleTap(int code) {
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		for (int i = 0; i < 2; i++) {
			display.keyPressed(code);
			sleep(30);
			display.keyReleased(code);
			sleep(120);
		}
		sleep(200);
	}

	/**
	 * Starts the game from the level list of the main menu's New game, and plays its intro; the
	 * level is unlocked, and the one before it ended with full health, as reaching it would.
	 */
	public static void playLevel(int level) {
		((MenuScreen.MenuItem) menu.newGameMenu.items.elementAt(level)).enabled = true;
		if (level > 1)
			GameScreen.savedLevels[level - 2][0] = 33;
		menu.currentMenu = menu.mainMenu;
		menu.mainMenu.selectItem(MenuScreen.newGameButton);
		menu.newGameMenu.selectItem(MenuScreen.storyButton);
		keys(FIRE);
		for (int i = 0; i < level; i++)
			keys(DOWN);
		keys(FIRE);
		await(() -> GameScreen.state == 3 && GameScreen.scrollOffset == 55, 5000);
		keys(FIRE);
		await(() -> GameScreen.state == 4, 2000);
	}

	/**
	 * Puts the player, standing still, on the centre of a cell, facing heading, and forgets the
	 * sprites in sight as passing a door does.
	 */
	public static void place(int cellX, int cellY, int heading) {
		GameScreen.paused = true;
		sleep(250);
		for (int i = 0; i < 8; i++) {
			int slot = GameScreen.visibleSlots[i];
			if (slot != -1) {
				GameScreen.sprites[slot].listed = false;
				GameScreen.sprites[slot].visible = false;
				GameScreen.visibleSlots[i] = -1;
			}
		}
		screen.visibleCount = 0;
		GameScreen.playerX = cellX * 64 + 32;
		GameScreen.playerY = cellY * 64 + 32;
		GameScreen.heading = heading;
		GameScreen.moveHeld = false;
		GameScreen.paused = false;
		sleep(300);
	}

	/** The first sprite of the level of that type, an actor or an item. */
	public static Sprite find(int type, boolean actor) {
		for (Sprite sprite : GameScreen.sprites)
			if (sprite.type == type && sprite.isActor == actor)
				return sprite;
		throw new AssertionError("no sprite of type " + type);
	}

	/** Puts the player on the floor beside the first wall block of that id, facing it. */
	public static void faceBlock(int id) {
		int cell = 0;
		while (GameScreen.hitMap[cell] != -id)
			cell++;
		int[][] sides = { { -1, 0, 0 }, { 1, 0, 180 }, { 0, -1, 90 }, { 0, 1, 270 } };
		for (int[] side : sides)
			if (GameScreen.mapTiles[cell + side[0] + side[1] * 32] == 0) {
				place(cell % 32 + side[0], cell / 32 + side[1], side[2]);
				return;
			}
	}

	/**
	 * The first session of RestartTest, in its own JVM with a file-backed record store: hard, sound
	 * off, level 1 played to its exit, then quit on level 2's intro.
	 */
	public static void main(String[] args) {
		try {
			start("--rms", "file");
			keys(DOWN, FIRE, RIGHT, RIGHT, DOWN, FIRE, SOFT_RIGHT);
			playLevel(1);
			faceBlock(99);
			keys(UP);
			await(() -> GameScreen.state == 6 && GameScreen.scrollOffset == 55, 5000);
			keys(FIRE);
			await(() -> GameScreen.state == 3 && GameScreen.scrollOffset == 55, 5000);
			keys(SOFT_RIGHT, UP, FIRE, FIRE);
			await(() -> !GameScreen.running, 2000);
			System.exit(0);
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
}
