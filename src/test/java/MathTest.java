/*
 * Checks the table trigonometry, the random generator and the fixed point atan2 against known
 * values, without starting the game.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MathTest {

	@Test
	public void sinAndCosTakeAnyAngle() {
		assertEquals(1 << 20, MathUtil.sin(90));
		assertEquals(1 << 20, MathUtil.cos(0));
		assertEquals(-(1 << 20), MathUtil.cos(180));
		assertEquals(MathUtil.sin(330), MathUtil.sin(-30));
		assertEquals(MathUtil.cos(45), MathUtil.cos(405));
		assertEquals(MathUtil.sin(-30), -MathUtil.sin(30));
		// the ray caster's view scale
		assertEquals(103, 60 * MathUtil.cos(30) / MathUtil.sin(30));
	}

	@Test
	public void randomStaysWithinZeroToNInclusive() {
		// Scrambles the seed as java.util.Random does, so the run repeats exactly.
		MathUtil.seed = (12345L ^ 0x5DEECE66DL) & ((1L << 48) - 1);
		boolean[] seen = new boolean[3];
		for (int i = 0; i < 300; i++) {
			int n = MathUtil.random(2);
			assertTrue(n >= 0 && n <= 2);
			seen[n] = true;
		}
		assertTrue(seen[0] && seen[1] && seen[2]);
		// the generator java.util.Random uses for the same seed
		MathUtil.seed = (42L ^ 0x5DEECE66DL) & ((1L << 48) - 1);
		// nextInt takes seed bits 47 to 16 and random takes 47 to 17, the same number shifted
		// right once; the modulus by Integer.MAX_VALUE leaves it unchanged unless it equals
		// Integer.MAX_VALUE.
		assertEquals(new java.util.Random(42).nextInt() >>> 1, MathUtil.random(Integer.MAX_VALUE - 1));
	}

	@Test
	public void atan2IsWithinHalfADegreeAllRound() {
		for (int degrees = -179; degrees <= 180; degrees++) {
			// atan2 depends only on the ratio of y to x, so scaling both down by 2^10 keeps the
			// angle.
			int y = MathUtil.sin(degrees) >> 10, x = MathUtil.cos(degrees) >> 10;
			int angle = FixedMath.atan2(y, x);
			double got = Math.toDegrees(angle / 65536.0);
			assertEquals("at " + degrees, degrees, got, 0.5);
			// as the sprite placement turns it into whole degrees
			int whole = FixedMath.toInt(FixedMath.div(FixedMath.mul(angle, FixedMath.toFixed(180)), FixedMath.PI));
			assertTrue("at " + degrees, Math.abs(whole - degrees) <= 1);
		}
		assertEquals(0, FixedMath.atan2(0, 0));
	}
}
