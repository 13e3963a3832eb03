/*
 * Holds static font sizes shared by all screens, filled in by the first call to setup. It also has
 * two helpers: one asks the platform to open an address and ignores any failure, and the other
 * compares a server's text with a number.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * The look shared by every screen: the font and its line sizes.
 */
public final class Style
{
	public static Font font;
	public static int fontHeight;
	public static int lineHeight;
	/* height of the strip at the top of a screen that the title bar takes */
	public static int topMargin;
	
	/**
	 * Puts the canvas into full-screen mode when fullScreen is true, and sets the sizes once.
	 */
	public static void setup( Canvas canvas, boolean fullScreen )
	{
		canvas.setFullScreenMode( fullScreen );
		
		if( null == font ) {
			font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
			fontHeight = font.getHeight();
			// Each line gets four pixels of spacing; with a 16-pixel font, lines are 20 apart and
			// the title strip is 20 high.
			lineHeight = fontHeight + 4;
			topMargin = lineHeight;
		}
	}
	
	/**
	 * Asks the phone to open url; it is opened once the MIDlet has ended when the phone needs that.
	 */
	public static void openUrl( MIDlet midlet, String url )
	{
		try {
			midlet.platformRequest( url );
		} catch( Exception e ) { }
	}
	
	/**
	 * True when the server's text names the same number as the one sent.
	 */
	public static boolean matches( String text, String number )
	{
		// Only the server's text is trimmed, and an empty number never matches, not even an empty
		// text.
		return number.length() > 0 && text.trim().equals( number );
	}
}
