/**
 * Integer trigonometry in whole degrees, scaled by 2^20, and the game's random numbers.
 */
public final class MathUtil {

	public static long seed = 0L;

	private static final int[] sines = new int[360];

	static {
		for (int i = 0; i < 360; i++) {
			sines[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * (1 << 20) + 0.5);
		}
	}

	public static final int sin(final int degrees) {
		int angle = degrees % 360;
		if (angle < 0)
			angle += 360;
		return sines[angle];
	}

	public static final int cos(final int degrees) {
		return sin(degrees + 90);
	}

	/**
	 * A number from 0 to n inclusive, from the same 48-bit generator as java.util.Random.
	 */
	public static final int random(final int n) {
		seed = (seed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
		return (int) (seed >>> 17) % (n + 1);
	}
}
