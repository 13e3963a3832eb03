/*
 * Draws one playing card from a shared sprite sheet and tracks its selected, focused and
 * highlighted state. The first card built loads the sheet and a one-card off-screen buffer into
 * static fields that every later card reuses. setCard or setCode turn an id into a sprite index,
 * and paint copies that cell through the buffer before adding selection and focus outlines.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Card extends Widget
{
	/* Static resources */
	private static Image spriteSheet = null;
	private static Image cardBuffer = null;
	private static Graphics bufferGraphics = null;
	private static int cardWidth, cardHeight; // runtime card height and width
	
	/* Published properties */
	public boolean selected;
	public int code;
	
	/* Implementation properties */
	private int spriteIndex;
	private int liftOffset;
	public boolean highlighted;
	private Canvas canvas;
	private boolean interactive = true;
	
	public Card( Canvas _canvas ) 
	{
		loadImages( "/gameres.png", TableCanvas.cellWidth, TableCanvas.cellHeight );
		
		super.focusable = true;
		liftOffset = 6;
		canvas = _canvas;
	}
	
	/**
	 * Loads only once: after a successful load, later calls return true at once and ignore path, w
	 * and h. On any failure, all three images are reset to null, so the next call tries again.
	 */
	public final boolean loadImages( String path, int w, int h ) {

		if( null != spriteSheet &&
			null != bufferGraphics )
		{
			return true;
		}

		try {
			cardWidth = w;
			cardHeight = h;
			
			spriteSheet = ImageSlicer.loadImages( getClass().getResourceAsStream( path ) )[ 1 ];
			cardBuffer = Image.createImage( w, h );
			bufferGraphics = cardBuffer.getGraphics();

			bufferGraphics.setColor( 0x66C473 );
			bufferGraphics.fillRect( 0, 0, cardWidth, cardHeight );
		} catch ( Exception e ) {
			spriteSheet = null;
			cardBuffer = null;
			bufferGraphics = null;

			return false;
		}
		
		return true;
	}
	
	/**
	 * Sets the card's id, bounding box, and visibility
	 */
	public final void setCard( int id, Rect bb, boolean shown )
	{
		bounds.set( bb.x, bb.y, bb.width, bb.height );
		
		super.visible = shown;

		code = id;
		spriteIndex = toSpriteIndex( id );
	}
	
	/**
	 * Sets the Card's id
	 */
	public final void setCode( int id )
	{
		// Id -8 is stored as 54, which toSpriteIndex maps to sprite 46.
		if( -8 == id ) {
			code = 54; 
		} else {
			code = id;
		}
		
		spriteIndex = toSpriteIndex( code );
	}
	
	public final void setSelected( boolean s )
	{
		if( selected == s )
			return;
		
		// When not interactive, the selected flag stays unchanged, yet the repaint and the
		// listener event below still go ahead with the requested value s.
		if( interactive )
			selected = s;
		
		if( visible )
			repaint();

		if( null != listener )
			listener.widgetEvent( this, s ? CARD_SELECTED : CARD_DESELECTED );
	}
	
	/**
	 * Override Widget.paint(Graphics)
	 * 
	 * @param	g the destination graphics context
	 */
	public final void paint(Graphics g) 
	{
		if( !super.visible )
			return;
		
		drawFace( g );
		
		if( selected && interactive ) {
			
			/* outer light select */
			g.setColor( 0xFFFF00 );
			g.drawRect( bounds.x + 1, bounds.y + 1, 
				bounds.width - 3, bounds.height - 3 );

			/* outer dark select */
			g.setColor( 0xFF8000 );
			g.drawRect( bounds.x, bounds.y, 
				bounds.width - 1, bounds.height - 1 );
		}
		
		// Focus outlines redraw the same two rectangles, so they replace the selection colors: red
		// tones when selected and interactive, blue tones otherwise.
		if( isFocused() ) {

			/* inner light select */
			if( selected && interactive )
				g.setColor( 0xFF0000 );
			else
				g.setColor( 0xFF );

			g.drawRect( bounds.x + 1, bounds.y + 1, 
				bounds.width - 3, bounds.height - 3 );
				
			/* inner dark select */
			if( selected && interactive )
				g.setColor( 0x800000 );
			else
				g.setColor( 0x80 );

			g.drawRect( bounds.x, bounds.y, 
				bounds.width - 1, bounds.height - 1 );
		}
	}
	
	/**
	 * drawFace 
	 * 
	 * @param	g graphics context
	 */
	private final int drawFace( Graphics g ) 
	{
		// Sheet cells run 16 per row; only columns 1 to 14 and rows 1 to 4 (index / 16 + 1) are
		// accepted, otherwise nothing is drawn and -1 is returned.
		int x, y;

		/*	fail if card index is invalid 
		 */

		if( (x = spriteIndex % 16) < 1 || x > 14 ) { return -1; }
		if( (y = (spriteIndex + 16) / 16) < 1 || y > 4 ) { return -1; }
		
		// Negative offsets shift the sheet so the wanted cell lands at the buffer origin; for
		// example, index 33 gives column 1, row 3 and offset (0, -2 * cardHeight).
		x = -cardWidth * (x - 1);
		y = -cardHeight * (y - 1);
		
		bufferGraphics.fillRect( 0, 0, cardWidth, cardHeight );
		bufferGraphics.drawImage( spriteSheet, x, y, ANCHOR );
		g.drawImage( cardBuffer, bounds.x, bounds.y, ANCHOR );
		
		if( highlighted ) {
			g.setColor( 0x0 );
			g.fillArc( bounds.x + TableCanvas.cellWidth - 5, bounds.y + TableCanvas.cellHeight - 5, 3, 3, 0, 360 );
		}
		
		return 0;
	}

	/** 
	 * toSpriteIndex translates a card id into its index on the sprite sheet:
	 * row * 16 + column, with 16 columns per row.
	 */
	private final int toSpriteIndex( int id )
	{
		if( 54 == id )
			return 46;
		
		int c = id % 54;
		
		if( c >= 52 ) {
			if( 53 == c ) {
				return 14;
			} else if( 52 == c ) {
				return 30;
			}
		}
		
		int s = c / 13;
		
		// Suits are reordered onto sheet rows: 0 to 2, 1 to 3, 2 to 1 and 3 to 0. For example, id
		// 14 gives c 14, suit 1 on row 3, and rank 1 in column 2, so index 50.
		if( 0 == s ) {
			s = 2;
		} else if( 1 == s ) {
			s = 3;
		} else if( 2 == s ) {
			s = 1;
		} else if( 3 == s ) {
			s = 0;
		}
		
		int d = c % 13;
		
		++d;
		if( d > 13 )
			d -= 13;
		
		return ( s * 16 ) + d;
	}
	
	public final void highlight()
	{
		highlighted = true;
	}
	
	public final void unhighlight()
	{
		highlighted = false;
	}
	
	public final boolean handleKey( int key )
	{
		/* catch 'fire' keys and toggle selected state */
		if( ACTION_FIRE == key ) {
			// Only ACTION_FIRE is handled here, and Widget.handleKey is not called, so no
			// EVENT_FIRE reaches the listener; other keys return false for the group to handle.
			setSelected( !selected );
			
			/* we've handled it; return true */
			return true;
		}
		
		/* we didn't meet qualifications => return false, event not handled */
		return false;
	}
	
	public final void repaint()
	{
		if( !super.visible )
			return;
		
		if( null != canvas ) {
			// An unselected card also repaints liftOffset pixels above its top; cards built with a
			// null canvas, as in CardGrid, send the request through their parent group instead.
			canvas.repaint( bounds.x,
				selected ? bounds.y : bounds.y - liftOffset,
				cardWidth, cardHeight + liftOffset );
		} else if( null != parent ) {
			parent.repaintRegion( bounds.x,
				selected ? bounds.y : bounds.y - liftOffset, 
				cardWidth, cardHeight + liftOffset );
		}
	}
	
	/* flags */
	public static final int ANCHOR = Graphics.TOP | Graphics.LEFT;

	/* internal events */
	public static final int CARD_SELECTED = 2001;
	public static final int CARD_DESELECTED = 2002;
}
