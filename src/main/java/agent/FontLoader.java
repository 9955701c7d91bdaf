package agent;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * A bitmap font. The .prs file holds the characters the image covers (a UTF string), the glyph
 * height, then one width byte per character; the .png holds the glyphs side by side in that
 * order. Characters the font lacks are drawn as the first glyph.
 */
public class FontLoader extends BinaryFontReader {
	private String chars = "";
	private int height;
	private int[] widths;
	private int[] offsets;
	private Image glyphs;

	static {
		MultiME.classLoaded("agent.FontLoader");
	}

	public FontLoader(String metricsPath) throws IOException {
		DataInputStream in = new DataInputStream(MultiME.getResourceAsStream(getClass(), metricsPath, "agent.FontLoader"));
		try {
			setText(in.readUTF());
			height = in.readUnsignedByte();
			widths = new int[chars.length()];
			offsets = new int[chars.length()];
			int x = 0;
			for (int i = 0; i < widths.length; i++) {
				offsets[i] = x;
				widths[i] = in.readUnsignedByte();
				x += widths[i];
			}
		} finally {
			in.close();
		}
	}

	public void load(String imagePath) throws IOException {
		setImage(MultiME.createImage(imagePath, "agent.FontLoader"));
	}

	public void setText(String text) {
		chars = text;
	}

	public void setImage(Image image) {
		glyphs = image;
	}

	private int indexOf(char ch) {
		int i = chars.indexOf(ch);
		return i < 0 ? 0 : i;
	}

	public int charWidth(char ch) {
		return widths[indexOf(ch)];
	}

	public int stringWidth(String txt) {
		int width = 0;
		for (int i = 0; i < txt.length(); i++) {
			width += charWidth(txt.charAt(i));
		}
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * The glyphs keep the colours of the image; color is not applied.
	 */
	public void drawText(Graphics g, int x, int y, String txt, int color) {
		final int clX = g.getClipX();
		final int clY = g.getClipY();
		final int clW = g.getClipWidth();
		final int clH = g.getClipHeight();
		for (int i = 0; i < txt.length(); i++) {
			int glyph = indexOf(txt.charAt(i));
			g.setClip(clX, clY, clW, clH);
			g.clipRect(x, y, widths[glyph], height);
			g.drawImage(glyphs, x - offsets[glyph], y, Graphics.LEFT | Graphics.TOP);
			x += widths[glyph];
		}
		g.setClip(clX, clY, clW, clH);
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.FontLoader");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
