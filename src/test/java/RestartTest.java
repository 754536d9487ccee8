/*
 * Runs the game's main in a separate JVM with a temporary home directory. It then starts the game
 * in this JVM on that same home and checks the settings and level it finds there.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Quit keeps the progress and settings for the next start, whose Continue starts the level reached.
 */
public class RestartTest {

	@Test
	public void theNextStartKeepsSettingsAndContinuesTheLevelReached() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		Process first = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
				"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "GameDriver").inheritIO()
				.start();
		// The first run must end by itself with status 0 within two minutes.
		assertTrue(first.waitFor(2, TimeUnit.MINUTES));
		assertEquals(0, first.exitValue());

		System.setProperty("user.home", home.getPath());
		// user.home is set first so that this start, with the file option, sees the home directory
		// the first run used.
		GameDriver.start("--rms", "file");
		assertFalse(GameScreen.soundOn);
		assertEquals(2, GameScreen.difficulty);
		assertEquals(2, GameScreen.maxLevel);
		assertTrue(MenuScreen.levelTwoButton.enabled);
		assertSame(MenuScreen.playButton, GameDriver.menu.mainMenu.currentItem());
		GameDriver.keys(GameDriver.FIRE);
		assertEquals(3, GameScreen.state);
		assertEquals(2, GameScreen.level);
	}
}
