/*
 * Calls Sprite's update and hit methods directly on sprites built at chosen cells and checks the
 * GameScreen static fields they change. Each test reloads level 1 and puts the player at the
 * centre of cell (3, 3), with weapon, score, kills and power reset, because static fields carry
 * over between tests.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of enemies and items, with the numbers of s.cfg, on level 1's first room (x 1-6,
 * y 1-5) while the game waits in its menu.
 */
public class SpriteTest {

	@BeforeClass
	public static void startGame() {
		GameDriver.start();
	}

	@Before
	public void freshLevel() {
		GameDriver.screen.startLevel(1);
		GameScreen.weapon = 0;
		GameScreen.score = 0;
		GameScreen.enemiesKilled = 0;
		GameScreen.powerOn = false;
		GameScreen.playerX = 3 * 64 + 32;
		GameScreen.playerY = 3 * 64 + 32;
	}

	/**
	 * Builds an enemy at the centre of cell (x, y). Its index 50 + x + y * 8 differs for each cell
	 * of the room, and its hit points are the first of three enemyHitPoints entries for its type.
	 */
	static Sprite actor(int x, int y, int type) {
		return new Sprite(50 + x + y * 8, x * 64 + 32, y * 64 + 32, type,
				GameScreen.enemyHitPoints[(type - 1) * 3], true);
	}

	/**
	 * With the player 30 pixels off in both x and y from the item at (5, 1), one update takes the
	 * item.
	 */
	static Sprite takeItem(int type) {
		Sprite item = new Sprite(40, 5 * 64 + 32, 1 * 64 + 32, type, 0, false);
		GameScreen.playerX = item.x + 30;
		GameScreen.playerY = item.y - 30;
		Sprite.update(item);
		assertFalse(item.active);
		assertEquals(-1, GameScreen.itemMap[1 * 32 + 5]);
		assertEquals(type, GameScreen.hintItem);
		return item;
	}

	@Test
	public void itemsDoTheirEffect() {
		// At 40 pixels away in x, the item is not taken and keeps its itemMap entry.
		Sprite far = new Sprite(40, 5 * 64 + 32, 1 * 64 + 32, 1, 0, false);
		GameScreen.playerX = far.x - 40;
		GameScreen.playerY = far.y;
		Sprite.update(far);
		assertTrue(far.active);
		assertEquals(40, GameScreen.itemMap[1 * 32 + 5]);

		GameScreen.healthBar = 30;
		takeItem(1);
		assertEquals(33, GameScreen.healthBar);
		GameScreen.armorBar = 0;
		takeItem(3);
		assertEquals(GameScreen.itemValues[2], GameScreen.armorBar);
		GameScreen.ammo = 7;
		takeItem(5);
		assertEquals(8, GameScreen.ammo);
		takeItem(6);
		assertTrue(GameScreen.shieldOn);
		takeItem(7);
		assertTrue(GameScreen.powerOn);
		takeItem(9);
		assertTrue(GameScreen.poisonOn);
		takeItem(17);
		assertEquals(GameScreen.itemValues[16], GameScreen.score);
		takeItem(11);
		assertEquals(2, GameScreen.weapon);
		assertTrue(GameScreen.unlockedWeapons[2]);
		GameScreen.ammo = 0;
		takeItem(13);
		assertEquals(4, GameScreen.weapon);
		assertEquals(GameScreen.itemValues[12], GameScreen.ammo);
		takeItem(20);
		assertTrue(GameScreen.unlockedDoors[3]);
		int secrets = GameScreen.secretsFound;
		takeItem(21);
		assertEquals(secrets + 1, GameScreen.secretsFound);
	}

	@Test
	public void blowsHurtThenKillAndTheDeadFallInTurn() {
		Sprite enemy = actor(5, 1, 2);
		int hp = enemy.hp;
		Sprite.hit(enemy);
		assertEquals(hp - GameScreen.weaponDamage[0], enemy.hp);
		assertEquals(3, enemy.state);
		assertEquals(GameScreen.spriteFrames[12 + 6], enemy.frame);
		Sprite.update(enemy);
		assertEquals(0, enemy.state);
		GameScreen.powerOn = true;
		Sprite.hit(enemy);
		// The powered blow takes twice the base damage, so the two blows total 3 *
		// weaponDamage[0].
		assertEquals(hp - 3 * GameScreen.weaponDamage[0], enemy.hp);
		while (enemy.state < 150)
			Sprite.hit(enemy);
		assertEquals(150, enemy.state);
		// A kill scores killPoints[type - 1], here killPoints[1].
		assertEquals(1, GameScreen.enemiesKilled);
		assertEquals(GameScreen.killPoints[1], GameScreen.score);
		// The first update keeps state 150 and changes only the frame, and the second update
		// reaches 152.
		Sprite.update(enemy);
		assertEquals(150, enemy.state);
		assertEquals(GameScreen.spriteFrames[12 + 8], enemy.frame);
		Sprite.update(enemy);
		assertEquals(152, enemy.state);
		assertEquals(GameScreen.spriteFrames[12 + 9], enemy.frame);

		Sprite other = actor(5, 4, 1);
		// A heavy hit sets state 200, and a single update jumps to 210 and counts the kill.
		Sprite.heavyHit(other);
		assertEquals(200, other.state);
		Sprite.update(other);
		assertEquals(210, other.state);
		assertEquals(2, GameScreen.enemiesKilled);
	}

	@Test
	public void theBossEndsTheGameOnceItsDeathIsShown() {
		Sprite boss = actor(5, 1, 6);
		boss.hp = 1;
		Sprite.hit(boss);
		// The boss's kill is not counted, and two updates then set the game state to 1 and then to
		// 10, which returns to 1 within a second.
		assertEquals(0, GameScreen.enemiesKilled);
		Sprite.update(boss);
		assertEquals(1, GameScreen.state);
		Sprite.update(boss);
		assertEquals(10, GameScreen.state);
		GameDriver.await(() -> GameScreen.state == 1, 1000);
	}

	@Test
	public void enemiesChaseOnFloorAndKeepOutOfEachOthersCells() {
		Sprite enemy = actor(6, 1, 1);
		int speed = GameScreen.enemyStats[0];
		GameScreen.playerX = 1 * 64 + 32;
		GameScreen.playerY = 5 * 64 + 32;
		for (int i = 0; i < 6; i++)
			Sprite.update(enemy);
		// Each update moves the enemy speed pixels on each axis toward the player: x falls and y
		// rises.
		assertEquals(6 * 64 + 32 - 6 * speed, enemy.x);
		assertEquals(1 * 64 + 32 + 6 * speed, enemy.y);
		// hitMap, with 32 cells per row, now holds the enemy's index at its new cell and -1 at (6,
		// 1).
		assertEquals(enemy.index, GameScreen.hitMap[(enemy.y >> 6) * 32 + (enemy.x >> 6)]);
		assertEquals(-1, GameScreen.hitMap[1 * 32 + 6]);

		// it keeps 24 pixels off a wall on the way: the player is beyond the room's east wall
		Sprite walled = actor(6, 4, 1);
		GameScreen.playerX = 9 * 64 + 32;
		GameScreen.playerY = 4 * 64 + 32;
		for (int i = 0; i < 5; i++)
			Sprite.update(walled);
		// The wall begins at 7 * 64 = 448, so x + 24 stays below it while one more step would
		// reach it.
		assertTrue(walled.x + 24 < 7 * 64 && walled.x + speed + 24 >= 7 * 64);

		// another actor's cell is taken
		Sprite blocker = actor(2, 1, 1);
		Sprite chaser = actor(3, 1, 1);
		GameScreen.playerX = -200;
		GameScreen.playerY = 1 * 64 + 32;
		for (int i = 0; i < 5; i++)
			Sprite.update(chaser);
		// The chaser starts at x = 224 and moves west by at most 8 pixels, keeping x - 24 at or
		// past 192, the west edge of cell 3, because cell 2 holds the blocker.
		assertTrue(chaser.x - 24 >= 3 * 64 && chaser.x < 3 * 64 + 32);
		assertEquals(blocker.index, GameScreen.hitMap[1 * 32 + 2]);
	}

	@Test
	public void aStrikeWindsUpThenHarmsUnlessShielded() {
		Sprite enemy = actor(4, 3, 1);
		GameScreen.healthBar = 33;
		GameScreen.armorBar = 10;
		// Next to the player, the first update only winds up to state 1, and the second update
		// takes enemyStats[1] from health and enemyStats[2] from armour.
		Sprite.update(enemy);
		assertEquals(1, enemy.state);
		assertEquals(33, GameScreen.healthBar);
		Sprite.update(enemy);
		assertEquals(33 - GameScreen.enemyStats[1], GameScreen.healthBar);
		assertEquals(10 - GameScreen.enemyStats[2], GameScreen.armorBar);
		assertTrue(GameScreen.shaking);
		Sprite.update(enemy);
		assertEquals(0, enemy.state);
		GameScreen.shieldOn = true;
		Sprite.update(enemy);
		Sprite.update(enemy);
		assertEquals(33 - GameScreen.enemyStats[1], GameScreen.healthBar);
		// shieldOn is reset here because the per-test setup does not clear it.
		GameScreen.shieldOn = false;
	}
}
