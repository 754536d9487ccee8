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

	/** Starts the MIDlet and waits for the main menu. */
	public static void start() {
		Headless.main(new String[] { "--appclassloader", "system", "Sitanel" });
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
}
