/*
 * Walks the menus by keys on one emulator session, the tests in name order, each starting from the
 * selection the previous one left. Besides the current menu and item it checks colours painted on
 * screen rows: 0xFFD200 for the highlighted row, 0x808080 for a locked one and 0xFFFFFF for text,
 * the colours ImageFont uses for its font numbers. The settings d changes, hard difficulty and
 * sound off, are what h finds in the saved record.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus, played with keys from the main menu of a first start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	static boolean splashShown;

	@BeforeClass
	public static void startGame() {
		GameDriver.start();
	}

	static MenuScreen menu() {
		return GameDriver.menu;
	}

	/** The colours painted in the rows y0..y1 of the screen. */
	static java.util.Set<Integer> colours(int y0, int y1) {
		// Paints the whole 128 by 160 screen off screen, then reads back y1 - y0 rows starting at
		// y0.
		Image image = Image.createImage(128, 160);
		GameDriver.screen.paint(image.getGraphics());
		int[] rgb = new int[128 * (y1 - y0)];
		image.getRGB(rgb, 0, 128, 0, y0, 128, y1 - y0);
		java.util.Set<Integer> set = new java.util.HashSet<>();
		// The mask drops the alpha byte so the set compares with plain RGB values.
		for (int c : rgb)
			set.add(c & 0xFFFFFF);
		return set;
	}

	@Test
	public void a_startShowsTheMainMenuWithContinueLocked() {
		assertEquals(1, GameScreen.state);
		assertSame(menu().mainMenu, menu().currentMenu);
		assertFalse(MenuScreen.playButton.enabled);
		assertSame(MenuScreen.newGameButton, menu().mainMenu.currentItem());
		// the current row is highlighted, the locked Continue above it greyed
		assertTrue(colours(112, 124).contains(0xFFD200));
		assertTrue(colours(99, 111).contains(0x808080));
	}

	@Test
	public void b_menuMovesWrapAndBackReturns() {
		GameDriver.keys(GameDriver.DOWN);
		assertSame(MenuScreen.configButton, menu().mainMenu.currentItem());
		// Three UPs from configButton end on quitButton, so moving up past the top wraps to the
		// bottom.
		GameDriver.keys(GameDriver.UP, GameDriver.UP, GameDriver.UP);
		assertSame(MenuScreen.quitButton, menu().mainMenu.currentItem());
		GameDriver.keys(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
		assertSame(menu().newGameMenu, menu().currentMenu);
		GameDriver.keys(GameDriver.SOFT_RIGHT);
		assertSame(menu().mainMenu, menu().currentMenu);
		// so does choosing the Back row, the last
		GameDriver.keys(GameDriver.FIRE, GameDriver.UP, GameDriver.FIRE);
		assertSame(menu().mainMenu, menu().currentMenu);
		// the main menu has nowhere to go back to
		GameDriver.keys(GameDriver.SOFT_RIGHT);
		assertSame(menu().mainMenu, menu().currentMenu);
	}

	@Test
	public void c_levelsAboveTheHighestReachedAreLocked() {
		// levelOneButton sits one row below the first row of the new game menu.
		GameDriver.keys(GameDriver.FIRE, GameDriver.DOWN);
		assertSame(MenuScreen.levelOneButton, menu().newGameMenu.currentItem());
		assertTrue(colours(125, 137).contains(0x808080));
		// Fire on the locked level two changes nothing: the game stays in state 1 with the same
		// menu on show.
		GameDriver.keys(GameDriver.DOWN, GameDriver.FIRE);
		assertSame(MenuScreen.levelTwoButton, menu().newGameMenu.currentItem());
		assertEquals(1, GameScreen.state);
		assertSame(menu().newGameMenu, menu().currentMenu);
		GameDriver.keys(GameDriver.SOFT_RIGHT);
		assertSame(MenuScreen.newGameButton, menu().mainMenu.currentItem());
	}

	@Test
	public void d_settingsStepAndToggle() {
		GameDriver.keys(GameDriver.DOWN, GameDriver.FIRE);
		assertSame(menu().configMenu, menu().currentMenu);
		// Left and right step the difficulty through 0, 1 and 2, wrapping at either end.
		GameDriver.keys(GameDriver.RIGHT);
		assertEquals(1, GameScreen.difficulty);
		GameDriver.keys(GameDriver.RIGHT);
		assertEquals(2, GameScreen.difficulty);
		GameDriver.keys(GameDriver.RIGHT);
		assertEquals(0, GameScreen.difficulty);
		GameDriver.keys(GameDriver.LEFT);
		assertEquals(2, GameScreen.difficulty);
		assertSame(MenuScreen.difficultyHigh, menu().configMenu.currentItem());
		GameDriver.keys(GameDriver.DOWN, GameDriver.FIRE);
		assertFalse(GameScreen.soundOn);
		assertSame(MenuScreen.soundEffectsOff, menu().configMenu.currentItem());
		GameDriver.keys(GameDriver.DOWN, GameDriver.LEFT);
		assertFalse(GameScreen.vibrateOn);
		GameDriver.keys(GameDriver.RIGHT);
		assertTrue(GameScreen.vibrateOn);
		// Gives the reset something to undo; the reset row ignores right and acts only on fire,
		// setting maxLevel back to 1 and clearing the top score.
		GameScreen.maxLevel = 4;
		GameScreen.topScores[0] = 500;
		GameDriver.keys(GameDriver.DOWN, GameDriver.RIGHT);
		assertSame(menu().configMenu, menu().currentMenu);
		GameDriver.keys(GameDriver.FIRE);
		assertSame(menu().resultMenu, menu().currentMenu);
		assertEquals(1, GameScreen.maxLevel);
		assertEquals(0, GameScreen.topScores[0]);
		GameDriver.keys(GameDriver.FIRE);
		assertSame(menu().configMenu, menu().currentMenu);
		GameDriver.keys(GameDriver.SOFT_RIGHT);
		assertSame(menu().mainMenu, menu().currentMenu);
	}

	@Test
	public void e_helpItemAndInfoPagesTurnAndLeave() {
		GameDriver.keys(GameDriver.DOWN, GameDriver.FIRE, GameDriver.FIRE);
		assertSame(menu().howToPlayMenu, menu().currentMenu);
		assertSame(MenuScreen.howToPlayPageOne, menu().howToPlayMenu.currentItem());
		// Up and down turn the pages, and down past the last page leaves for the help menu.
		GameDriver.keys(GameDriver.DOWN);
		assertSame(MenuScreen.howToPlayPageTwo, menu().howToPlayMenu.currentItem());
		GameDriver.keys(GameDriver.UP);
		assertSame(MenuScreen.howToPlayPageOne, menu().howToPlayMenu.currentItem());
		GameDriver.keys(GameDriver.DOWN, GameDriver.DOWN);
		assertSame(menu().helpMenu, menu().currentMenu);
		GameDriver.keys(GameDriver.DOWN, GameDriver.FIRE);
		assertSame(MenuScreen.itemsPageOne, menu().itemsMenu.currentItem());
		// the item pages draw their icons beside the text
		assertTrue(colours(11, 23).contains(0x00E0E0));
		GameDriver.keys(GameDriver.FIRE);
		assertSame(MenuScreen.itemsPageTwo, menu().itemsMenu.currentItem());
		// Two backs are needed from the second item page to reach the help menu.
		GameDriver.keys(GameDriver.SOFT_RIGHT, GameDriver.SOFT_RIGHT);
		assertSame(menu().helpMenu, menu().currentMenu);
		GameDriver.keys(GameDriver.DOWN, GameDriver.FIRE);
		assertSame(menu().infoMenu, menu().currentMenu);
		// Back from the info pages goes straight to the main menu, past the help menu.
		GameDriver.keys(GameDriver.DOWN, GameDriver.SOFT_RIGHT);
		assertSame(menu().mainMenu, menu().currentMenu);
	}

	@Test
	public void f_highScoresListTheTable() {
		// Puts a known row in the table so there is text to paint.
		GameScreen.topScores[0] = 1234;
		GameScreen.topNames[0] = "ANNA__".toCharArray();
		GameDriver.keys(GameDriver.DOWN, GameDriver.FIRE);
		assertSame(menu().scoreMenu, menu().currentMenu);
		// the rows of the table are drawn in text colour
		assertTrue(colours(58, 70).contains(0xFFFFFF));
		// Up leaves the score table for the main menu.
		GameDriver.keys(GameDriver.UP);
		assertSame(menu().mainMenu, menu().currentMenu);
	}

	@Test
	public void g_aboutPageOpensAndCloses() {
		GameDriver.keys(GameDriver.DOWN, GameDriver.FIRE);
		assertSame(menu().aboutMenu, menu().currentMenu);
		// The row is checked by its id, not by its text.
		assertEquals(39, ((MenuScreen.MenuItem) menu().aboutMenu.items.elementAt(0)).id);
		GameDriver.keys(GameDriver.FIRE);
		assertSame(menu().mainMenu, menu().currentMenu);
	}

	@Test
	public void h_quitAsksThenEndsWithTheSettingsSaved() throws Exception {
		GameDriver.keys(GameDriver.DOWN, GameDriver.FIRE);
		assertSame(menu().quitMenu, menu().currentMenu);
		// Back declines the question and returns to the main menu with quit still selected, so two
		// fires open the question again and confirm it.
		GameDriver.keys(GameDriver.SOFT_RIGHT);
		assertSame(menu().mainMenu, menu().currentMenu);
		GameDriver.keys(GameDriver.FIRE);
		GameDriver.keys(GameDriver.FIRE);
		GameDriver.await(() -> !GameScreen.running, 2000);
		RecordStore store = RecordStore.openRecordStore("save", false);
		// Record 1 keeps the settings test d left, hard and sound off.
		byte[] saved = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(0, saved[1]); // sound off
		assertEquals(2, saved[2]); // hard
	}
}
