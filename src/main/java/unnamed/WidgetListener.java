/*
 * Lets widgets report focus changes and numbered events to one owner, which tells them apart by
 * source.
 */
package unnamed;

/**
 * Told by a widget when it gains or loses focus and when it fires an event or passes on a key.
 */
public interface WidgetListener
{
	public void focusChanged( Object source, boolean focused );
	
	public void widgetEvent( Object source, int event );
}
