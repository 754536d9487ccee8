/*
 * Plays fights on level 1 and a locked door on level 3 through GameDriver, checking the counters
 * and maps that Sprite updates. The tests run in name order on one emulator session and each goes
 * on from the state the one before left: a's enemy dies in b, enemiesKilled reaches 2 in c, and f
 * leaves level 1 for level 3.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Enemies, items, doors and keys, played on levels 1 and 3.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {

	@BeforeClass
	public static void startGame() {
		GameDriver.start();
		GameDriver.playLevel(1);
	}

	@Test
	public void a_enemyInSightComesAndStrikes() {
		Sprite enemy = GameDriver.find(1, true);
		int x = enemy.x;
		// Two cells west the player is more than 64 px from the enemy, so each update steps it by
		// its speed towards the player and moveTo carries its index in hitMap to the new cell;
		// within 80 px it winds up and then strikes.
		GameDriver.place((enemy.x >> 6) - 2, enemy.y >> 6, 0);
		assertTrue(enemy.listed);
		int health = GameScreen.healthBar;
		GameDriver.await(() -> GameScreen.healthBar < health, 5000);
		assertTrue(enemy.x < x);
		assertEquals(-1, GameScreen.hitMap[(x >> 6) + (enemy.y >> 6) * 32]);
		assertEquals(enemy.index, GameScreen.hitMap[(enemy.x >> 6) + (enemy.y >> 6) * 32]);
	}

	@Test
	public void b_blowsKillAndCount() {
		Sprite enemy = GameDriver.find(1, true);
		GameDriver.keys(GameDriver.UP);
		int score = GameScreen.score;
		// Each 400 ms hold stays under the second that makes a heavy blow, so every blow is a
		// plain hit and a kill goes to state 150.
		for (int i = 0; i < 10 && enemy.state < 150; i++)
			GameDriver.hold(GameDriver.FIRE, 400);
		assertTrue(enemy.state >= 150);
		assertEquals(1, GameScreen.enemiesKilled);
		assertEquals(score + 10, GameScreen.score);
		GameDriver.await(() -> enemy.state == 152, 2000);
		// the player walks over the body
		int x = GameScreen.playerX;
		GameDriver.keys(GameDriver.UP, GameDriver.UP);
		assertTrue(GameScreen.playerX > x);
	}

	@Test
	public void c_heavyBlowTearsApart() {
		Sprite enemy = null;
		for (Sprite sprite : GameScreen.sprites)
			if (sprite.isActor && sprite.state == 0)
				enemy = sprite;
		GameDriver.place((enemy.x >> 6) - 1, enemy.y >> 6, 0);
		// Held 1800 ms, past a second, fire gives a heavy blow of twice the damage, whose kill
		// goes to state 200 and then 210.
		GameDriver.hold(GameDriver.FIRE, 1800);
		GameDriver.await(() -> !GameScreen.attacking, 2000);
		assertEquals(2, GameScreen.enemiesKilled);
		assertTrue(enemy.state == 200 || enemy.state == 210);
	}

	@Test
	public void d_itemsTakeEffectAndShowTheirIcon() {
		// The test expects item type 2 to take a health bar of 10 to 33.
		GameScreen.healthBar = 10;
		Sprite health = GameDriver.find(2, false);
		GameDriver.place(health.x >> 6, health.y >> 6, 0);
		GameDriver.await(() -> !health.active, 2000);
		assertEquals(33, GameScreen.healthBar);
		assertEquals(2, GameScreen.hintItem);
		assertEquals(-1, GameScreen.itemMap[(health.y >> 6) * 32 + (health.x >> 6)]);
		Sprite secret = GameDriver.find(21, false);
		GameDriver.place(secret.x >> 6, secret.y >> 6, 270);
		GameDriver.await(() -> GameScreen.secretsFound == 1, 2000);
	}

	@Test
	public void e_doorCarriesThePlayerThrough() {
		GameDriver.place(6, 3, 0);
		GameDriver.keys(GameDriver.UP);
		GameDriver.await(() -> !GameScreen.actionLock, 2000);
		assertEquals(8, GameScreen.playerX >> 6);
		assertEquals(3, GameScreen.playerY >> 6);
	}

	@Test
	public void f_lockedDoorNeedsItsKey() {
		GameDriver.keys(GameDriver.SOFT_RIGHT);
		GameDriver.playLevel(3);
		int door = 0;
		// Wall blocks sit in hitMap as minus their id, so the door is the first cell holding -11.
		while (GameScreen.hitMap[door] != -11)
			door++;
		int doorX = door % 32, doorY = door / 32;
		// the floor beside the door: along a row or a column
		int dx = GameScreen.mapTiles[door - 1] == 0 ? 1 : 0, dy = 1 - dx;
		// As in faceBlock, heading 0 faces towards larger x and 90 towards larger y.
		GameDriver.place(doorX - dx, doorY - dy, dx == 1 ? 0 : 90);
		GameDriver.keys(GameDriver.UP, GameDriver.UP);
		assertFalse(GameScreen.actionLock);
		// Without the key no action starts, and doorAhead reports 1.
		assertEquals(1, GameDriver.screen.doorAhead);
		Sprite key = GameDriver.find(18, false);
		GameDriver.place(key.x >> 6, key.y >> 6, 0);
		// Key type 18 sets unlockedDoors[18 - 17], index 1.
		GameDriver.await(() -> GameScreen.unlockedDoors[1], 2000);
		GameDriver.place(doorX - dx, doorY - dy, dx == 1 ? 0 : 90);
		GameDriver.keys(GameDriver.UP);
		GameDriver.await(() -> GameScreen.playerX >> 6 == doorX + dx && GameScreen.playerY >> 6 == doorY + dy, 2000);
	}
}
