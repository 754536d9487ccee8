import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's sounds through MMAPI players: 0 menu music (loops), 1 a hit, 2 a pickup or
 * an enemy's blow, 3 the level-complete jingle, 4 a miss. A sound that cannot play is skipped.
 */
public final class SoundController {

	private static final String[] files = { "/s0.wav", "/s1.wav", "/s2.wav", "/s3.wav", "/s4.wav" };

	private static Player player;

	public static final void play(final int id) {
		if (!GameScreen.soundOn)
			return;
		stop();
		try {
			player = Manager.createPlayer(SoundController.class.getResourceAsStream(files[id]), "audio/x-wav");
			if (id == 0)
				player.setLoopCount(-1);
			player.start();
		} catch (Exception e) {
			System.out.println("SoundController.play(" + id + "): " + e);
		}
	}

	/**
	 * Stops the sound that plays.
	 */
	public static final void play() {
		try {
			if (player != null)
				player.stop();
		} catch (Exception e) {
			System.out.println("SoundController.play(): " + e);
		}
	}

	public static final void stop() {
		play();
		if (player != null)
			player.close();
		player = null;
	}

	public static final void vibrate(final int ms) {
		if (GameScreen.vibrateOn)
			Sitanel.display.vibrate(ms);
	}
}
