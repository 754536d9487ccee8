/*
 * Drives one game, started once, by key presses and checks the static fields of the game and menu
 * after each step. The tests run in name order, and each continues the game where the previous one
 * left it, so reordering them or running one alone changes what it sees. Positions are in pixels
 * with 64 per map cell, so a cell's centre is cell * 64 + 32.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game, played on level 1 with the keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

	@BeforeClass
	public static void startGame() {
		GameDriver.start();
	}

	@Test
	public void a_newGameRunsTheStoryThenLevelOnesIntro() {
		// Two FIREs reach story page one, four DOWNs step to page five, and one more DOWN leaves
		// the story.
		GameDriver.keys(GameDriver.FIRE, GameDriver.FIRE);
		assertSame(MenuScreen.storyPageOne, GameDriver.menu.storyMenu.currentItem());
		GameDriver.keys(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN);
		assertSame(MenuScreen.storyPageFive, GameDriver.menu.storyMenu.currentItem());
		GameDriver.keys(GameDriver.DOWN);
		assertEquals(3, GameScreen.state);
		assertEquals(1, GameScreen.level);
		// FIRE is sent only once scrollOffset reaches 55, and the test fails after three seconds
		// otherwise.
		GameDriver.await(() -> GameScreen.scrollOffset == 55, 3000);
		GameDriver.keys(GameDriver.FIRE);
		assertEquals(4, GameScreen.state);
		assertEquals(3 * 64 + 32, GameScreen.playerX);
		assertEquals(25, GameScreen.healthBar);
	}

	@Test
	public void b_walkTurnAndStepAside() {
		int x = GameScreen.playerX, y = GameScreen.playerY;
		GameDriver.keys(GameDriver.UP);
		assertTrue(GameScreen.playerX > x);
		assertEquals(y, GameScreen.playerY);
		GameDriver.keys(GameDriver.RIGHT);
		// Each turn key steps 5 degrees and heading wraps: from 5, two LEFTs give -5, which is
		// held as 355.
		assertEquals(5, GameScreen.heading);
		GameDriver.keys(GameDriver.LEFT, GameDriver.LEFT);
		assertEquals(355, GameScreen.heading);
		GameDriver.keys(GameDriver.RIGHT);
		x = GameScreen.playerX;
		GameDriver.keys('3');
		assertTrue(GameScreen.playerY > y);
		assertEquals(x, GameScreen.playerX);
		GameDriver.keys('1');
		assertEquals(y, GameScreen.playerY);
		// the view shows the wall ahead where the map has it: four cells east of the start
		GameDriver.place(3, 3, 0);
		assertNotEquals(0, GameScreen.mapTiles[3 * 32 + 7]);
		// Worked: 103 * 64 = 6592, divided by 224 gives 29, and clearing the low bit gives 28.
		assertEquals(103 * 64 / (3 * 64 + 32) & ~1, GameScreen.wallHeights[30]);
	}

	@Test
	public void c_runAndTurnAbout() {
		// At heading 90, forward movement raises playerY, which the run check measures.
		GameDriver.place(1, 1, 90);
		GameDriver.doubleTap(GameDriver.UP);
		assertTrue(GameScreen.moveHeld);
		int y = GameScreen.playerY;
		// With moveHeld set, the player keeps moving for 300 ms with no further keys.
		GameDriver.sleep(300);
		assertTrue(GameScreen.playerY > y);
		GameDriver.keys(GameDriver.DOWN);
		assertFalse(GameScreen.moveHeld);
		GameDriver.doubleTap(GameDriver.DOWN);
		GameDriver.await(() -> !GameScreen.turningAbout, 2000);
		// Turning about from heading 90 ends at 270.
		assertEquals(270, GameScreen.heading);
	}

	@Test
	public void d_mapAndWeapons() {
		GameDriver.keys('#');
		assertTrue(GameScreen.mapView);
		GameDriver.keys('#');
		assertFalse(GameScreen.mapView);
		GameDriver.keys('9');
		assertEquals(0, GameScreen.weapon);
		// take the first weapon from the floor: it is drawn at once, then the keys switch weapons
		Sprite sword = GameDriver.find(10, false);
		// Shifting right by 6 divides the pixel position by 64, giving the sprite's cell.
		GameDriver.place(sword.x >> 6, sword.y >> 6, 0);
		GameDriver.await(() -> GameScreen.weapon == 1, 2000);
		GameDriver.keys('9');
		assertEquals(0, GameScreen.weapon);
		GameDriver.keys('*');
		assertEquals(1, GameScreen.weapon);
		GameDriver.keys('7');
		assertEquals(0, GameScreen.weapon);
	}

	@Test
	public void e_pauseAndResume() {
		GameDriver.keys(GameDriver.SOFT_LEFT);
		assertTrue(GameScreen.paused);
		int x = GameScreen.playerX;
		GameDriver.keys(GameDriver.UP);
		assertEquals(x, GameScreen.playerX);
		GameDriver.keys(GameDriver.FIRE);
		assertFalse(GameScreen.paused);
	}

	@Test
	public void f_menuAndContinueResumeThePlay() {
		int x = GameScreen.playerX;
		// The menu is state 1, and FIRE on the selected Play returns to state 4 without moving the
		// player.
		GameDriver.keys(GameDriver.SOFT_RIGHT);
		assertEquals(1, GameScreen.state);
		assertTrue(MenuScreen.playButton.enabled);
		assertSame(MenuScreen.playButton, GameDriver.menu.mainMenu.currentItem());
		GameDriver.keys(GameDriver.FIRE);
		assertEquals(4, GameScreen.state);
		assertEquals(x, GameScreen.playerX);
	}
}
