/**
 * 16.16 fixed point arithmetic.
 */
public final class FixedMath {

	private static final int ONE = 1 << 16;

	public static final int PI = 205887;

	public static final int toFixed(final int value) {
		return value << 16;
	}

	public static final int toInt(final int value) {
		return value >> 16;
	}

	public static final int mul(final int a, final int b) {
		return (int) (((long) a * b) >> 16);
	}

	public static final int div(final int a, final int b) {
		return (int) (((long) a << 16) / b);
	}

	/**
	 * The angle of the point x, y in radians, -PI to PI, from a rational approximation of atan
	 * on 0..1 (within a quarter of a degree).
	 */
	public static final int atan2(final int y, final int x) {
		final int ax = Math.abs(x);
		final int ay = Math.abs(y);
		if (ax == 0 && ay == 0)
			return 0;
		final int z = ax >= ay ? div(ay, ax) : div(ax, ay);
		int angle = mul(z, PI / 4) + mul(mul(z, 17893), ONE - z);
		if (ay > ax)
			angle = PI / 2 - angle;
		if (x < 0)
			angle = PI - angle;
		if (y < 0)
			angle = -angle;
		return angle;
	}
}
