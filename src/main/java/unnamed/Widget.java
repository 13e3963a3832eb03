/*
 * Base class for every element of the focus tree, holding bounds, visibility and focus flags, a
 * parent FocusGroup and an optional listener. Focus is not stored here but read from the parent's
 * focused child. Repaint requests climb the parent chain through repaintRegion. handleKey only
 * reports fire and back to the listener and returns false, so the enclosing group goes on handling
 * the key.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class Widget
{
	public boolean enabled = true;
	public boolean visible = true;
	public boolean focusable = true;
	public boolean detached = false;
	
	public Rect bounds;
	public FocusGroup parent;
	public WidgetListener listener;
	
	/* standard keybindings */ 
	// Up
	public static int KEY_UP = Canvas.UP;
	// Down
	public static int KEY_DOWN = Canvas.DOWN;
	// Left
	public static int KEY_LEFT = Canvas.LEFT;
	// Right
	public static int KEY_RIGHT = Canvas.RIGHT;
	
	/**
	 * FocusGroup treats altKey like fire, to enter a group, and fireKey like back, to leave it.
	 */
	public int fireKey;
	public int altKey;
	
	public int flags;
	
	public String label;
	
	public Widget()
	{
		initialize();
	}
	
	public Widget(Rect _bounds)
	{
		initialize();
		
		// initialize must run first because it creates the Rect that set fills; the argument's
		// coordinates are copied into it.
		bounds.set( _bounds.x, _bounds.y, _bounds.width, _bounds.height );
	}
	
	public void setListener(WidgetListener l)
	{
		listener = l;
	}
	
	/** Sets the total bounds for this widget. 
	 */
	public final void setBounds(int x, int y, int w, int h)
	{
		bounds.set(x,y,w,h);
	}
	
	public final void setBoundsFrom( Rect r )
	{
		bounds.set( r.x, r.y, r.width, r.height );
	}
	
	public final int getX() { return bounds.x; }
	public final int getY()	{ return bounds.y; }
	public final int getHeight() { return bounds.height; }
	
	public final void setPosition( int x, int y )
	{
		bounds.x = x;
		bounds.y = y;
	}
	
	private void initialize()
	{
		bounds = new Rect( 0,0,0,0 );
	}
	
	public boolean isFocused()
	{
		if( null != parent ) {
			if( parent.getFocused() == this )
				return true;
			
			return false;
		}
		
		return false;
	}

	public final void requestFocus()
	{
		if( null != parent ) {
			// Ancestors are asked for focus first, so the parent group is focused in its own
			// parent before it picks this child.
			parent.requestFocus();
			
			if( isSelectable() )
				parent.focusChild( this );
		}
	}
	
	public final boolean isSelectable()
	{
		return ( (enabled & visible) & focusable);
	}

	public void setFocused( boolean v )
	{
		// Gaining focus marks the parent as entered with a focused child and clears entered on the
		// grandparent, so keys are acted on by the innermost entered group.
		if( null != parent && true == v ) {
			parent.childFocused = true;
			parent.entered = true;
			
			if( null != parent.parent )
				parent.parent.entered = false;
		}
		
		if( null != listener )
			listener.focusChanged( this, v );
	}
	
	public final void focusGained()
	{
		repaint();
	}

	public final void unfocusedRepaint()
	{
		repaint();
	}
	
	public void repaint() 
	{
		if( null != parent )
			if( visible )
				parent.repaintRegion(bounds.x,bounds.y,bounds.width,bounds.height);
	}
	public abstract void paint(Graphics g);
	
	public boolean handleKey( int key )
	{
		/* notify the listener of 'fire' and 'back' actions */
		if( ACTION_FIRE == key || key == Canvas.KEY_NUM5 ) {
			if( null != listener ) 
				listener.widgetEvent( this, EVENT_FIRE );
		
		} else if( ACTION_BACK == key ) {
			if( null != listener )
				listener.widgetEvent( this, EVENT_BACK );
		}

		return false;
	}
	
	/**
	 * Returns the old flags so a caller can restore them.
	 */
	public final int setFlags( int _flags )
	{
		int previous = flags;
		
		flags = _flags;
		
		return previous;
	}
	
	/* key actions */
	public static final int ACTION_FIRE = 20;
	public static final int ACTION_BACK = 23;
	
	/* listener events */
	public static final int EVENT_FIRE = 1001;
	public static final int EVENT_BACK = 1002;
	
	/* left and right keys move the focus within a group */
	public static final int MANAGE_FOCUS =				0x10000;
	/* up and down keys move the focus within a group */
	public static final int MANAGE_FOCUS_VERTICAL =		0x20000;
}
