/*
 * Holds a position and a size in public fields; the two-argument constructor leaves width and
 * height at zero.
 */
package unnamed;

/**
 * A rectangle in screen coordinates.
 */
public final class Rect
{
	public int x;
	public int y;
	public int width;
	public int height;
	
	public Rect( int _x, int _y )
	{
		x = _x;
		y = _y;
	}
	
	public Rect( int _x, int _y, int w, int h )
	{
		set( _x, _y, w, h );
	}
	
	public final void set( int _x, int _y, int w, int h )
	{
		x = _x;
		y = _y;
		width = w;
		height = h;
	}
}
