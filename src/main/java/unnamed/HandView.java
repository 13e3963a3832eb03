/*
 * A root widget group sized to the 176 by 204 screen that passes the widget tree's repaints to its
 * canvas and turns keys 2 and 8 into focus moves.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * The root of a canvas's widgets. Repaints that reach it go to the canvas.
 */
public final class HandView extends FocusGroup
{
	private final Canvas canvas;
	
	public HandView( Canvas c )
	{
		super( new Rect( 0, 0, 176, 204 ) );
		
		canvas = c;
	}
	
	public final void repaintRegion( int x, int y, int width, int height )
	{
		canvas.repaint( x, y, width, height );
	}
	
	/**
	 * Redraws the whole canvas once the children are placed.
	 */
	public final void layout()
	{
		canvas.repaint();
	}
	
	/**
	 * The number keys 2 and 8 move the focus as up and down do.
	 */
	public final void onAction( int key )
	{
		if( Canvas.KEY_NUM2 == key )
			key = KEY_UP;
		else if( Canvas.KEY_NUM8 == key )
			key = KEY_DOWN;
		
		super.onAction( key );
	}
}
