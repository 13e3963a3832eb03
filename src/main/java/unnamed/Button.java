/*
 * Draws one of three images for a button according to its enabled, focusable and focused flags;
 * input comes through the Widget base.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image button. Fire reaches the listener as Widget.EVENT_FIRE through Widget.handleKey.
 */
public final class Button extends Widget
{
	private Image normalImage;
	private Image focusedImage;
	private Image disabledImage;
	
	public Button()
	{
		super();
	}
	
	public Button( Rect r )
	{
		super( r );
	}
	
	/**
	 * The pressed image is not drawn: a button acts on release.
	 */
	public final void setImages( Image normal, Image focused, Image pressed, Image disabled )
	{
		normalImage = normal;
		focusedImage = focused;
		disabledImage = disabled;
	}
	
	public final boolean hasFocus()
	{
		return isFocused();
	}
	
	public final void paint( Graphics g )
	{
		if( !visible )
			return;
		
		Image img = normalImage;
		
		// A disabled or unfocusable button without a disabled image falls through to the focused
		// or normal image; with no image at all nothing is drawn.
		if( (!enabled || !focusable) && null != disabledImage )
			img = disabledImage;
		else if( isFocused() && null != focusedImage )
			img = focusedImage;
		
		if( null != img )
			g.drawImage( img, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT );
	}
}
