import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's text table and its text drawing. Text is drawn with the device's small font,
 * one colour per font number: 0 text, 1 disabled, 2 labels and highlight, 3 the HUD score.
 */
public final class ImageFont {

	private static final int[] colors = { 0xFFFFFF, 0x808080, 0xFFD200, 0x7CFC00 };

	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Entry N of the table is line N of /text.txt; the lines of one entry are separated by '|'.
	 */
	public static final String[][] texts = loadTexts("/text.txt");

	private static final String[][] loadTexts(final String file) {
		final Vector entries = new Vector();
		try {
			final InputStream input = ImageFont.class.getResourceAsStream(file);
			final StringBuffer line = new StringBuffer();
			Vector entry = new Vector();
			int c;
			while ((c = input.read()) != -1) {
				if (c == '|' || c == '\n') {
					entry.addElement(line.toString());
					line.setLength(0);
					if (c == '\n') {
						entries.addElement(entry);
						entry = new Vector();
					}
				} else if (c != '\r')
					line.append((char) c);
			}
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("ImageFont.loadTexts()");
		}
		final String[][] table = new String[entries.size()][];
		for (int i = 0; i < table.length; i++) {
			final Vector entry = (Vector) entries.elementAt(i);
			table[i] = new String[entry.size()];
			entry.copyInto(table[i]);
		}
		return table;
	}

	public static final void drawString(final String s, final int x, final int y, final int fontId,
			final int spacing, final Graphics g) {
		g.setFont(font);
		g.setColor(colors[fontId]);
		int left = x;
		for (int i = 0; i < s.length(); i++) {
			g.drawChar(s.charAt(i), left, y, Graphics.TOP | Graphics.LEFT);
			left += font.charWidth(s.charAt(i)) + spacing;
		}
	}

	public static final int stringWidth(final String s, final int fontId, final int spacing) {
		return font.stringWidth(s) + s.length() * spacing;
	}
}
