/**
 * An enemy (actor) or an item of the level. Actors take their numbers from the tables that
 * GameScreen loads from s.cfg: hit points (enemyHitPoints), sheet frames (spriteFrames), speed and
 * damage (enemyStats), weapon damage (weaponDamage), points for a kill (killPoints) and item values
 * (itemValues).
 */
public final class Sprite {

	public int index;
	public int x;
	public int y;
	public int type;
	public int hp;
	public boolean isActor;

	public boolean active = true;
	public boolean visible = false;
	public boolean listed = false;

	/** sheet frame 0-11 */
	public int frame;
	/** 0 walking, 1 wind-up, 2 rest, 3 hurt; dying 150, corpse 152; torn apart 200, remains 210 */
	public int state = 0;
	/** the step of spriteFrames on show: 0-3 walk, 4 wind-up, 5 strike, 6 hurt, 7-8 dying, 9 corpse, 10 torn, 11 remains */
	public int step = 0;

	public int depth;
	public short angle;
	public int width;
	public int height;
	public int screenX;
	public int screenY;

	public Sprite(final int index, final int x, final int y, final int type, final int hp,
			final boolean isActor) {
		this.index = index;
		this.x = x;
		this.y = y;
		this.type = type;
		this.hp = hp;
		this.isActor = isActor;
		if (isActor) {
			setStep(0);
			GameScreen.hitMap[cell()] = (byte) index;
		} else
			GameScreen.itemMap[cell()] = (byte) index;
	}

	/** the index of the map cell the sprite stands on */
	public final int cell() {
		return cell(x, y);
	}

	/** the index of the map cell that holds the point x, y */
	public static final int cell(final int x, final int y) {
		return (y >> 6) * 32 + (x >> 6);
	}

	public final void setStep(final int step) {
		this.step = step;
		frame = GameScreen.spriteFrames[(type - 1) * 12 + step];
	}

	public static final void update(final Sprite sprite) {
		final int dx = GameScreen.playerX - sprite.x;
		final int dy = GameScreen.playerY - sprite.y;

		if (!sprite.isActor) {
			if (sprite.active && Math.abs(dx) <= 32 && Math.abs(dy) <= 32)
				take(sprite);
			return;
		}

		switch (sprite.state) {
		case 0:
			final int distance = Math.max(Math.abs(dx), Math.abs(dy));
			if (distance > 64) {
				final int speed = GameScreen.enemyStats[(sprite.type - 1) * 3];
				boolean moved = false;
				if (Math.abs(dx) > speed)
					moved = sprite.moveTo(sprite.x + (dx > 0 ? speed : -speed), sprite.y, dx > 0 ? 24 : -24, 0);
				if (Math.abs(dy) > speed)
					moved = sprite.moveTo(sprite.x, sprite.y + (dy > 0 ? speed : -speed), 0, dy > 0 ? 24 : -24)
							|| moved;
				if (moved)
					sprite.setStep((sprite.step + 1) % 4);
			}
			if (distance <= 80) {
				sprite.state = 1;
				sprite.setStep(4);
			}
			break;
		case 1:
			sprite.state = 2;
			sprite.setStep(5);
			if (!GameScreen.shieldOn)
				GameScreen.damageWithArmor(GameScreen.enemyStats[(sprite.type - 1) * 3 + 1],
						GameScreen.enemyStats[(sprite.type - 1) * 3 + 2]);
			GameScreen.shake();
			SoundController.play(2);
			break;
		case 2:
		case 3:
			sprite.state = 0;
			sprite.setStep(0);
			break;
		case 150:
		case 200:
			// dying shows frames 7 and 8, then the corpse (9); torn apart shows 10, then the remains (11)
			if (sprite.step != 7) {
				sprite.state = sprite.state == 150 ? 152 : 210;
				if (sprite.type == 6)
					GameScreen.state = 10;
			}
			sprite.setStep(sprite.step + 1);
			break;
		}
	}

	/**
	 * Steps to nx, ny when the cell ahead (ahead of the centre by aheadX, aheadY) is floor and no
	 * other actor's, moving the index in hitMap when the centre changes cell.
	 */
	public final boolean moveTo(final int nx, final int ny, final int aheadX, final int aheadY) {
		final int ahead = cell(nx + aheadX, ny + aheadY);
		if (GameScreen.mapTiles[ahead] != 0 || (GameScreen.hitMap[ahead] != -1 && GameScreen.hitMap[ahead] != index))
			return false;
		final int cell = cell();
		final int next = cell(nx, ny);
		if (next != cell) {
			GameScreen.hitMap[cell] = -1;
			GameScreen.hitMap[next] = (byte) index;
		}
		x = nx;
		y = ny;
		return true;
	}

	public static final void take(final Sprite item) {
		// item types 1-20 have a value
		final int value = item.type <= 20 ? GameScreen.itemValues[item.type - 1] : 0;
		switch (item.type) {
		case 1:
		case 2:
			GameScreen.addHealth(value);
			break;
		case 3:
			GameScreen.addArmor(value);
			break;
		case 4:
		case 5:
			GameScreen.addAmmo(value);
			break;
		case 6:
			GameScreen.shieldOn = true;
			break;
		case 7:
			GameScreen.powerOn = true;
			break;
		case 8:
		case 15:
		case 16:
		case 17:
			GameScreen.score += value;
			break;
		case 9:
			GameScreen.poisonOn = true;
			break;
		case 10:
		case 11:
		case 12:
		case 13:
			GameScreen.unlockWeapon(item.type - 9);
			if (item.type == 13)
				GameScreen.addAmmo(value);
			break;
		case 18:
		case 19:
		case 20:
			GameScreen.unlockedDoors[item.type - 17] = true;
			break;
		case 21:
			GameScreen.secretsFound++;
			break;
		}
		item.active = false;
		item.visible = false;
		GameScreen.itemMap[item.cell()] = -1;
		GameScreen.hintItem = item.type;
		SoundController.play(2);
	}

	public static final void hit(final Sprite sprite) {
		damage(sprite, GameScreen.weaponDamage[GameScreen.weapon], 150);
	}

	/**
	 * The blow of fire held a second: twice the damage, and a kill tears the enemy apart.
	 */
	public static final void heavyHit(final Sprite sprite) {
		damage(sprite, GameScreen.weaponDamage[GameScreen.weapon] * 2, 200);
	}

	public static final void damage(final Sprite sprite, final int damage, final int deathState) {
		sprite.hp -= GameScreen.powerOn ? damage * 2 : damage;
		if (sprite.hp > 0) {
			sprite.state = 3;
			sprite.setStep(6);
			return;
		}
		sprite.state = deathState;
		sprite.setStep(deathState == 150 ? 7 : 10);
		// the boss's kill is counted when the level completes
		if (sprite.type != 6)
			GameScreen.enemiesKilled++;
		GameScreen.score += GameScreen.killPoints[sprite.type - 1];
	}
}
