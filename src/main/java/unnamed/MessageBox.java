/*
 * Takes over the display with a text box, keeps the screen to go back to, and sends the chosen
 * button to a listener. show() does the work; the other show methods fix the labels and the
 * listener. Keys act on release, and only if they were pressed while the box was shown. Up and
 * down scroll, while the soft keys or fire pick a button through answer(), which first switches
 * the display and then calls the listener.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-screen box: title, wrapped text that scrolls with up and down, and up to two soft-key
 * buttons. An answer first goes back to the listener's screen (or to the screen that was shown
 * before the box) and then reaches the listener as onDialogResult(button, id). A box without
 * buttons but with a listener closes on any key and answers CLOSED; one without either is a
 * progress panel that keys do not close.
 */
public final class MessageBox extends Canvas
{
	public static final int YES = 30;
	public static final int NO = 31;
	public static final int CLOSED = 32;
	
	public static Image buttonImage;
	public static Image buttonFocusImage;
	
	private String title = "";
	/**
	 * The wrapped lines of the text; topLine is the first one drawn.
	 */
	private Vector lines = new Vector();
	private int topLine;
	private DialogListener listener;
	private int id;
	private String leftLabel;
	private String rightLabel;
	/**
	 * Where the display goes back to when the listener is not itself a screen.
	 */
	private Displayable previous;
	/**
	 * Code of the last key pressed on this box; 0 once its release has been handled.
	 */
	private int pressedKey;
	
	public MessageBox()
	{
		Style.setup( this, true );
	}
	
	/**
	 * One button, labelled label, that answers NO.
	 */
	public final void showText( String t, String text, DialogListener l, int _id, String label, int buttons )
	{
		show( t, text, l, _id, null, label );
	}
	
	public final void showNotice( String t, String text, DialogListener l, int _id )
	{
		show( t, text, l, _id, null, null );
	}
	
	/**
	 * 确定 on the left answers YES, 取消 on the right answers NO.
	 */
	public final void showConfirm( String t, String text, DialogListener l, int _id )
	{
		show( t, text, l, _id, "确定", "取消" );
	}
	
	public final void showInfo( String t, String text, DialogListener l )
	{
		show( t, text, l, 0, null, "确定" );
	}
	
	public final void showAlert( String t, String text )
	{
		show( t, text, null, 0, null, "确定" );
	}
	
	public final void show( String t, String text, DialogListener l, int _id, String left, String right )
	{
		title = t;
		listener = l;
		id = _id;
		leftLabel = left;
		rightLabel = right;
		lines = wrap( text );
		topLine = 0;
		
		Displayable current = ImageSlicer.app.display.getCurrent();
		// a box never goes back to the progress panel, but to the screen below it
		if( current == ImageSlicer.loadingPanel )
			current = ImageSlicer.loadingPanel.previous;
		// When the box is shown again over itself, the screen remembered before is kept.
		if( current != this )
			previous = current;
		
		ImageSlicer.app.display.setCurrent( this );
		repaint();
	}
	
	/**
	 * Empties the panel so that it draws only its background; the shown screen is left as it is.
	 */
	public final void hide()
	{
		title = "";
		lines = new Vector();
		// Title and lines are cleared, so the box repaints as background alone until it is shown
		// again.
		repaint();
	}
	
	private final Vector wrap( String text )
	{
		Vector v = new Vector();
		int width = 176 - 12;
		StringBuffer line = new StringBuffer();
		
		for( int i = 0; i < text.length(); ++i ) {
			char c = text.charAt( i );
			
			// A line breaks at a newline, which is dropped, or before the character that would
			// take it past 164 pixels.
			if( c == '\n' || Style.font.stringWidth( line.toString() + c ) > width ) {
				v.addElement( line.toString() );
				line.setLength( 0 );
				if( c == '\n' )
					continue;
			}
			line.append( c );
		}
		// The last line is always added, so empty text gives one empty line.
		v.addElement( line.toString() );
		
		return v;
	}
	
	private final int visibleLines()
	{
		// With a line height of 20 and a font 16 high, (204 - 40 - 8) / 16 = 9 lines fit.
		return ( 204 - 2 * Style.lineHeight - 8 ) / Style.fontHeight;
	}
	
	public final void paint( Graphics g )
	{
		draw( g, 0, 0, 176, 204 );
	}
	
	public final void draw( Graphics g, int x, int y, int w, int h )
	{
		g.setClip( x, y, w, h );
		ImageSlicer.drawBackground( g );
		ImageSlicer.drawTitle( g, title );
		g.setColor( 0 );
		
		int top = Style.lineHeight + 4;
		// Drawing stops at the end of the lines or at the visible count, whichever comes first.
		int n = Math.min( visibleLines(), lines.size() - topLine );
		
		for( int i = 0; i < n; ++i )
			g.drawString( (String)lines.elementAt( topLine + i ), 6, top + i * Style.fontHeight, Graphics.TOP | Graphics.LEFT );
		
		if( lines.size() > visibleLines() && null != ImageSlicer.scrollBarImage ) {
			// The bar moves in proportion to topLine: 18 lines, 9 visible, a font 16 high and
			// topLine 9 give 9 * 144 / 18 = 72 pixels below the text top.
			int barY = top + topLine * ( visibleLines() * Style.fontHeight ) / lines.size();
			g.drawImage( ImageSlicer.scrollBarImage, 172, barY, Graphics.TOP | Graphics.LEFT );
		}
		
		int by = 204 - Style.lineHeight - 1;
		
		if( null != leftLabel )
			ImageSlicer.drawButton( g, leftLabel, 2, by, 58, Style.lineHeight );
		if( null != rightLabel )
			ImageSlicer.drawButton( g, rightLabel, 116, by, 58, Style.lineHeight );
	}
	
	public final void keyPressed( int code )
	{
		pressedKey = code;
	}
	
	/**
	 * Acts on the release of a key pressed on the box, not on one whose press opened it.
	 */
	public final void keyReleased( int code )
	{
		// A release without a matching press on this box is ignored.
		if( code != pressedKey )
			return;
		pressedKey = 0;
		
		int key = ImageSlicer.mapKey( code );
		
		// Scrolling is checked first, so up and down never answer, even on a box with buttons.
		if( Widget.KEY_UP == key || Canvas.KEY_NUM2 == key ) {
			if( topLine > 0 )
				--topLine;
		} else if( Widget.KEY_DOWN == key || Canvas.KEY_NUM8 == key ) {
			if( topLine + visibleLines() < lines.size() )
				++topLine;
		} else if( null == leftLabel && null == rightLabel ) {
			// Without a listener this is a progress panel, and it stays shown.
			if( null != listener )
				answer( CLOSED );
		} else if( 21 == key && null != leftLabel ) {
			answer( YES );
		} else if( 22 == key && null != rightLabel ) {
			answer( NO );
		} else if( Widget.ACTION_FIRE == key || Canvas.KEY_NUM5 == key ) {
			// Fire picks the left button when there is one, else the right: a box with only 确定
			// answers NO.
			answer( null != leftLabel ? YES : NO );
		}
		repaint();
	}
	
	private final void answer( int button )
	{
		DialogListener l = listener;
		
		// Cleared before the call, so a listener that shows this box again keeps its new listener
		// and labels.
		listener = null;
		leftLabel = null;
		rightLabel = null;
		// The display switches before the callback, so any screen that the listener shows from
		// there wins.
		ImageSlicer.app.display.setCurrent( l instanceof Displayable ? (Displayable)l : previous );
		if( null != l )
			l.onDialogResult( button, id );
	}
}
