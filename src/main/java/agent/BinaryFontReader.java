/*
 * Measures and draws text in one small proportional system font. setText and setImage do nothing,
 * and the static instance starts null and is set back to null by both static routines.
 */
package agent;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public class BinaryFontReader {

	public static BinaryFontReader instance = null;
	
	private Font font = null;
	
	static {
		MultiME.classLoaded("agent.BinaryFontReader");
		instance = null;
	}
	
	public BinaryFontReader() {
		try {
			// If getFont throws, font stays null and every later measuring or drawing call throws
			// NullPointerException.
			font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		} catch ( Exception ex ) { }
	}
	
	public void setText( String text ) {
	}
	
	public void setImage( Image image ) {
	}
	
	public int charWidth( char ch ) {
		return font.stringWidth( String.valueOf( ch ) );
	}
	
	public int stringWidth( String txt ) {
		return font.stringWidth( txt );
	}
	
	public int getHeight() {
		return font.getHeight();
	}
	
	/**
	 * Works only for left-top, no anchor
	 * @param g
	 * @param x
	 * @param y
	 * @param txt
	 * @param color
	 */
	public void drawText( Graphics g, int x, int y, String txt, int color ) {
		
		// The clip is saved and restored around the drawing, so the caller finds the same clip
		// afterwards.
		final int clX = g.getClipX();
		final int clY = g.getClipY();
		final int clW = g.getClipWidth();
		final int clH = g.getClipHeight();
		
		g.setFont( font );
		g.setColor( color );
		g.drawString( txt, x, y, Graphics.LEFT | Graphics.TOP );
		
		g.setClip( clX, clY, clW, clH );
	}
	
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.BinaryFontReader");
		instance = null;
	}
	
	public static void staticSuperCleaningRoutine() {
		instance = null;
	}
		
}
