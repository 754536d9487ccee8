/*
 * Plays the ends of a level on one emulator session, the tests in name order: a finishes level 1
 * at its exit and enters a high score, b dies twice on level 2, first retrying and then leaving,
 * and c kills the boss of level 10. Each test starts where the previous one stopped, on a level's
 * intro or the main menu.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The ends of a level: its exit, the player's death, and the boss of level 10.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

	@BeforeClass
	public static void startGame() {
		GameDriver.start();
		GameDriver.playLevel(1);
	}

	@Test
	public void a_exitCompletesSavesAndTakesTheNameOfAHighScore() throws Exception {
		// Item type 8 adds its value to the score, expected to be 10, so the level ends with a
		// score for the table.
		Sprite treasure = GameDriver.find(8, false);
		GameDriver.place(treasure.x >> 6, treasure.y >> 6, 0);
		GameDriver.await(() -> GameScreen.score == 10, 2000);
		GameDriver.faceBlock(99);
		GameDriver.keys(GameDriver.UP);
		GameDriver.await(() -> GameScreen.state == 6, 2000);
		assertEquals(2, GameScreen.maxLevel);
		assertTrue(MenuScreen.levelTwoButton.enabled);
		assertEquals(10, GameScreen.savedScores[0]);
		RecordStore store = RecordStore.openRecordStore("save", false);
		// the record holds the level's health, after the settings and levels
		assertEquals(GameScreen.healthBar, store.getRecord(1)[5]);
		assertEquals(2, store.getRecord(1)[4]); // and the level reached
		store.closeRecordStore();
		GameDriver.await(() -> GameScreen.scrollOffset == 55, 3000);
		GameDriver.keys(GameDriver.FIRE);
		assertEquals(8, GameScreen.state);
		// The test expects these keys to spell AB, leaving the other four letters as underscores.
		GameDriver.keys(GameDriver.UP, GameDriver.RIGHT, GameDriver.UP, GameDriver.UP, GameDriver.FIRE);
		assertEquals("AB____", new String(GameScreen.topNames[0]));
		assertEquals(10, GameScreen.topScores[0]);
		GameDriver.await(() -> GameScreen.state == 3, 3000);
		assertEquals(2, GameScreen.level);
		assertEquals(10, GameScreen.score);
	}

	@Test
	public void b_deathAsksToTryAgainOrLeave() {
		GameDriver.await(() -> GameScreen.scrollOffset == 55, 3000);
		GameDriver.keys(GameDriver.FIRE);
		Sprite enemy = GameDriver.find(2, true);
		// One cell away the enemy is within 80 px, so it winds up at once without walking, and its
		// first blow on a health bar of 1 kills the player: state 11, then the try-again menu.
		GameScreen.healthBar = 1;
		GameDriver.place((enemy.x >> 6) - 1, enemy.y >> 6, 0);
		GameDriver.await(() -> GameScreen.state == 11, 3000);
		GameDriver.await(() -> GameScreen.state == 1, 5000);
		assertSame(GameDriver.menu.tryAgainMenu, GameDriver.menu.currentMenu);
		GameDriver.keys(GameDriver.SOFT_LEFT);
		assertEquals(3, GameScreen.state);
		assertEquals(2, GameScreen.level);
		GameDriver.await(() -> GameScreen.scrollOffset == 55, 3000);
		GameDriver.keys(GameDriver.FIRE);
		// the level starts again with the health that level 1 ended with
		assertEquals(GameScreen.savedLevels[0][0], GameScreen.healthBar);
		// Damage of the full bar, 33, kills the player again, this time leaving for the main menu.
		GameScreen.takeDamage(33);
		GameDriver.await(() -> GameScreen.state == 1, 5000);
		GameDriver.keys(GameDriver.SOFT_RIGHT);
		assertSame(GameDriver.menu.mainMenu, GameDriver.menu.currentMenu);
	}

	@Test
	public void c_theBossesDeathEndsTheGame() {
		GameDriver.playLevel(10);
		Sprite boss = GameDriver.find(6, true);
		// One hit point makes a single blow a kill; Sprite.update then sets the game state to 10
		// after the dying frames.
		boss.hp = 1;
		GameDriver.place((boss.x >> 6) - 1, boss.y >> 6, 0);
		GameDriver.keys(GameDriver.FIRE);
		GameDriver.await(() -> GameScreen.state == 1, 3000);
		assertSame(GameDriver.menu.endingMenu, GameDriver.menu.currentMenu);
		// Sprite.damage leaves the boss out of enemiesKilled, which reaches 1 only after the
		// ending pages are read and the level completes.
		assertEquals(0, GameScreen.enemiesKilled);
		GameDriver.keys(GameDriver.FIRE, GameDriver.FIRE, GameDriver.FIRE);
		assertSame(MenuScreen.endingPageFour, GameDriver.menu.endingMenu.currentItem());
		GameDriver.keys(GameDriver.FIRE);
		GameDriver.await(() -> GameScreen.state == 6, 2000);
		assertEquals(1, GameScreen.enemiesKilled);
		GameDriver.await(() -> GameScreen.scrollOffset == 55, 3000);
		GameDriver.keys(GameDriver.FIRE);
		assertEquals(1, GameScreen.state);
		assertSame(GameDriver.menu.mainMenu, GameDriver.menu.currentMenu);
	}
}
