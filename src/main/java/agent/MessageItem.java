package agent;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * One screen line of a ChatCanvas: an optional icon cell, then parts (ItemPart) that are either
 * text in a colour or a smiley cell. Cells are square, as high as the image they are cut from. The
 * id is the row id that selections report; all lines of one message share it.
 */
public class MessageItem {
	int id;
	int icon = -1;
	int backgroundColor = -1;
	boolean customFont = false;
	Vector parts = new Vector();

	static {
		MultiME.classLoaded("agent.MessageItem");
	}

	public MessageItem(int aIcon, String aText, int aColor, int aId) {
		id = aId;
		icon = aIcon;
		if (aText != null) {
			addText(aText, aColor);
		}
	}

	public MessageItem(int aId) {
		id = aId;
	}

	public void setBackgroundColor(int aColor) {
		backgroundColor = aColor;
	}

	public void setCustomFont(boolean aCustom) {
		customFont = aCustom;
	}

	public void addText(String aText, int aColor) {
		if (aText == null) {
			return;
		}
		ItemPart part = new ItemPart();
		part.text = aText;
		part.color = aColor;
		parts.addElement(part);
	}

	public void addSmile(int aIndex) {
		ItemPart part = new ItemPart();
		part.smileId = aIndex;
		parts.addElement(part);
	}

	private int fontHeight() {
		return customFont ? JAgent.font.getHeight() : Font.getDefaultFont().getHeight();
	}

	/**
	 * The line is as high as its font or as the cells of the current image, whichever is higher.
	 */
	public int getHeight(int aIconHeight) {
		return Math.max(fontHeight(), aIconHeight) + 2;
	}

	private static void drawCell(Graphics g, Image image, int index, int x, int y) {
		int size = image.getHeight();
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		g.clipRect(x, y, size, size);
		g.drawImage(image, x - index * size, y, Graphics.LEFT | Graphics.TOP);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Draws the line from x at y within width and returns the y of the next line.
	 */
	public int paint(Graphics g, Image image, int y, int width, boolean selected, int x) {
		int cell = image.getHeight();
		int height = getHeight(cell);
		if (backgroundColor != -1) {
			g.setColor(backgroundColor);
			g.fillRect(0, y, width, height);
		}
		int textY = y + (height - fontHeight()) / 2;
		int cellY = y + (height - cell) / 2;
		if (icon >= 0) {
			drawCell(g, image, icon, x, cellY);
			x += cell + 2;
		}
		Font font = Font.getDefaultFont();
		for (int i = 0; i < parts.size(); i++) {
			ItemPart part = (ItemPart) parts.elementAt(i);
			part.position = x;
			if (part.smileId != -1) {
				drawCell(g, image, part.smileId, x, cellY);
				x += cell + 2;
			} else if (customFont) {
				JAgent.font.drawText(g, x, textY, part.text, part.color);
				x += JAgent.font.stringWidth(part.text);
			} else {
				g.setFont(font);
				g.setColor(part.color);
				g.drawString(part.text, x, textY, Graphics.LEFT | Graphics.TOP);
				x += font.stringWidth(part.text);
			}
		}
		return y + height;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.MessageItem");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
