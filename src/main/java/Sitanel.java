import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: starts the game screen with the saved progress and saves it on the way out.
 */
public final class Sitanel extends MIDlet {

	public static Display display;

	public GameScreen screen;

	public final void startApp() {
		display = Display.getDisplay(this);
		if (screen == null) {
			screen = new GameScreen(this);
			try {
				RecordStore store = RecordStore.openRecordStore("save", true);
				if (store.getNumRecords() > 0)
					screen.loadState(store.getRecord(1));
				store.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("Sitanel.startApp()");
			}
			screen.init();
		}
		display.setCurrent(screen);
	}

	public final void pauseApp() {
	}

	public final void destroyApp(final boolean unconditional) {
		saveData(screen);
		GameScreen.running = false;
		notifyDestroyed();
	}

	/**
	 * Keeps the game's state as the one record of the record store.
	 */
	public static final void saveData(final GameScreen screen) {
		try {
			final byte[] data = screen.saveState();
			RecordStore store = RecordStore.openRecordStore("save", true);
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Sitanel.saveData()");
		}
	}
}
