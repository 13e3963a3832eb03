/*
 * Holds the state that screens share as statics: the MIDlet, the settings, this player's record
 * and the single progress panel. Its helpers read image packs and cut sprite sheets, and draw the
 * common background, title bar, frames and buttons at the fixed 176 by 204 size. Others show text
 * on the progress panel, play sounds, map key codes and convert strings. GLWorld.startApp sets app
 * and loadingPanel, and the panel helpers need both.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import room.GLWorld;

/**
 * Shared state and helpers: the image packs, the drawing of boxes and buttons, the progress
 * panel, sounds and key mapping.
 *
 * An image pack is the project's own plain format: an int count, then for each image an int
 * length and that many bytes of PNG.
 */
public final class ImageSlicer
{
	public static GLWorld app;
	public static Preferences settings;
	/* this player's own record; room is the table that the player sits at */
	public static Player session = new Player();
	/**
	 * The one panel reused for progress text; MessageBox.show never returns to it.
	 */
	public static MessageBox loadingPanel;
	
	public static Image scrollBarImage;
	public static Image arrowImage;
	public static Image cornerImage;
	public static Image headerImage;
	
	/**
	 * Reads every image of a pack; null when the pack cannot be read.
	 */
	public static Image[] loadImages( InputStream in )
	{
		try {
			DataInputStream data = new DataInputStream( in );
			// Any read or decode failure, including a short stream, ends in the catch and gives
			// null for the whole pack.
			Image[] images = new Image[ data.readInt() ];
			
			for( int i = 0; i < images.length; ++i )
				images[i] = readImage( data );
			
			data.close();
			
			return images;
		} catch( Exception e ) {
			return null;
		}
	}
	
	/**
	 * Reads the image at index, skipping the ones before it; null when it cannot be read.
	 */
	public static Image loadImage( InputStream in, int index )
	{
		try {
			DataInputStream data = new DataInputStream( in );
			
			// An index past the count gives null without reading further.
			if( index >= data.readInt() )
				return null;
			
			for( int i = 0; i < index; ++i )
				data.skipBytes( data.readInt() );
			
			Image img = readImage( data );
			
			data.close();
			
			return img;
		} catch( Exception e ) {
			return null;
		}
	}
	
	private static Image readImage( DataInputStream data ) throws Exception
	{
		// The length prefix sizes the buffer; readFully throws on a short stream, which the
		// callers turn into null.
		byte[] b = new byte[ data.readInt() ];
		
		data.readFully( b );
		
		return Image.createImage( b, 0, b.length );
	}
	
	/**
	 * Cuts count cells of w by h from the given row of the sheet.
	 */
	public static Image[] sliceRow( Image sheet, int w, int h, int count, int row )
	{
		Image[] cells = new Image[ count ];
		
		for( int i = 0; i < count; ++i )
			cells[i] = Image.createImage( sheet, i * w, row * h, w, h, 0 );
		
		return cells;
	}
	
	/**
	 * Cuts a grid of cols by rows cells; the result is indexed [column][row].
	 */
	public static Image[][] sliceGrid( Image sheet, int w, int h, int cols, int rows )
	{
		// Indexed [column][row], so the outer array has one entry per column.
		Image[][] cells = new Image[ cols ][ rows ];
		
		for( int r = 0; r < rows; ++r ) {
			Image[] row = sliceRow( sheet, w, h, cols, r );
			
			for( int c = 0; c < cols; ++c )
				cells[c][r] = row[c];
		}
		
		return cells;
	}
	
	/**
	 * As sliceGrid for the rows that the sheet holds; each row below them is the first row's
	 * cell with the overlay drawn over it, which gives the focused state.
	 */
	public static Image[][] sliceGrid( Image sheet, int w, int h, int cols, int rows, Image overlay )
	{
		// Rows that the sheet does not hold are built: a 40-pixel-high sheet with h 20 and rows 3
		// gives have 2, and row 2 is made from row 0.
		int have = Math.min( rows, sheet.getHeight() / h );
		Image[][] cells = new Image[ cols ][ rows ];
		Image[][] cut = sliceGrid( sheet, w, h, cols, have );
		
		for( int c = 0; c < cols; ++c ) {
			for( int r = 0; r < rows; ++r ) {
				if( r < have ) {
					cells[c][r] = cut[c][r];
				} else {
					// A new mutable image gets row 0's cell drawn first and the overlay on top.
					cells[c][r] = Image.createImage( w, h );
					Graphics g = cells[c][r].getGraphics();
					g.drawImage( cut[c][0], 0, 0, Graphics.TOP | Graphics.LEFT );
					g.drawImage( overlay, 0, 0, Graphics.TOP | Graphics.LEFT );
				}
			}
		}
		
		return cells;
	}
	
	public static void drawBackground( Graphics g )
	{
		g.setColor( 0xFFF4D6 );
		g.fillRect( 0, 0, 176, 204 );
	}
	
	public static void drawTitle( Graphics g, String title )
	{
		g.setFont( Style.font );
		if( null != headerImage ) {
			// The header image is tiled across the full width; without it only the title text is
			// drawn.
			for( int x = 0; x < 176; x += headerImage.getWidth() )
				g.drawImage( headerImage, x, 0, Graphics.TOP | Graphics.LEFT );
		}
		g.setColor( 0 );
		g.drawString( title, 88, 2, Graphics.TOP | Graphics.HCENTER );
	}
	
	/**
	 * Draws a label and, after it, the text on one line.
	 */
	public static void drawText( Graphics g, String label, String text, int x, int y )
	{
		g.setFont( Style.font );
		g.setColor( 0 );
		g.drawString( label + text, x + 2, y + 1, Graphics.TOP | Graphics.LEFT );
	}
	
	public static void drawFrame( Graphics g, int x, int y, int w, int h )
	{
		g.setColor( 0x804000 );
		g.drawRect( x, y, w, h );
		if( null != cornerImage ) {
			g.drawImage( cornerImage, x, y, Graphics.TOP | Graphics.LEFT );
			// The same corner image is anchored at the top-left and the bottom-right corners.
			g.drawImage( cornerImage, x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT );
		}
	}
	
	public static void drawButton( Graphics g, String label, int x, int y, int w, int h )
	{
		if( null != MessageBox.buttonImage )
			g.drawImage( MessageBox.buttonImage, x, y, Graphics.TOP | Graphics.LEFT );
		else
			drawFrame( g, x, y, w - 1, h - 1 );
		g.setFont( Style.font );
		g.setColor( 0 );
		// Centred vertically: with h 20 and a font 14 high, the text starts 3 pixels down.
		g.drawString( label, x + w / 2, y + (h - Style.fontHeight) / 2, Graphics.TOP | Graphics.HCENTER );
	}
	
	/**
	 * Draws the w by h part of img at (sx, sy) to (x, y); restore puts back the full clip.
	 */
	public static void drawRegion( int x, int y, int w, int h, Image img, int sx, int sy, Graphics g, boolean restore )
	{
		g.setClip( x, y, w, h );
		// Shifting the image by (sx, sy) puts that point of it at (x, y), and the clip hides the
		// rest.
		g.drawImage( img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT );
		if( restore )
			g.setClip( 0, 0, 176, 204 );
	}
	
	public static void showProgress( String text )
	{
		// No listener and no labels make a panel that keys do not close.
		loadingPanel.show( "", text, null, 0, null, null );
	}
	
	/**
	 * A progress panel with a cancel button, answered to listener as NO with id 2.
	 */
	public static void showWaiting( String text, DialogListener listener )
	{
		loadingPanel.show( "", text, listener, 2, null, "取消" );
	}
	
	public static void showStatus( String text )
	{
		showProgress( text );
	}
	
	public static void playSound( int n )
	{
		// Silent when sound is off or before the MIDlet is set; any failure to play is ignored.
		if( !Preferences.soundEnabled || null == app )
			return;
		
		try {
			( 0 == n ? AlertType.INFO : AlertType.CONFIRMATION ).playSound( app.display );
		} catch( Exception e ) { }
	}
	
	/**
	 * Maps a raw key code to the game's: 1 up, 6 down, 2 left, 5 right, 20 fire, 21 left soft,
	 * 22 right soft, 23 back (clear). Digits, * and # stay as they are.
	 */
	public static int mapKey( int code )
	{
		// Only the codes -1 to -8 are changed; Canvas digit codes are 48 to 57, so they pass
		// through without clashing with 1 to 23.
		switch( code ) {
		case -1: return 1;
		case -2: return 6;
		case -3: return 2;
		case -4: return 5;
		case -5: return 20;
		case -6: return 21;
		case -7: return 22;
		case -8: return 23;
		default: return code;
		}
	}
	
	/**
	 * A seat's info for the user screen; own adds this player's game account.
	 */
	public static String formatUserInfo( String info, boolean own )
	{
		if( null == info || info.length() == 0 )
			return "（空位）";
		
		// The account is added only for this player's own info, and only when settings is set.
		if( own && null != settings )
			return info + "\n游戏帐号：" + settings.getAccount();
		
		return info;
	}
	
	public static String decodeString( byte[] b, int offset, int length )
	{
		try {
			// Falls back to the platform's default encoding when UTF-8 is not supported.
			return new String( b, offset, length, "UTF-8" );
		} catch( Exception e ) {
			return new String( b, offset, length );
		}
	}
	
	public static byte[] encodeString( String s )
	{
		try {
			return s.getBytes( "UTF-8" );
		} catch( Exception e ) {
			return s.getBytes();
		}
	}
	
	public static boolean isConnected()
	{
		// False until the MIDlet and a connection exist and the connection is open.
		return null != app && null != app.connection && app.connection.isOpen();
	}
}
