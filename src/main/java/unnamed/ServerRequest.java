/*
 * Sends a list request, waits for its answer and shows the entries in an implicit List. Selecting
 * an entry stores its id in the settings and saves them, and any command returns to the world's
 * menu. ids keeps the entries in display order, so a selected index maps straight to its id.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import room.GLWorld;

/**
 * Fetches the server's list of matches and lets the player choose one; the choice is kept in the
 * settings (Preferences.getMatch).
 */
public final class ServerRequest implements CommandListener
{
	public static final int MATCHES = 0x01000002;
	
	private final GLWorld world;
	private final Command backCommand = new Command( "返回", Command.BACK, 1 );
	private String[] ids;
	
	public ServerRequest( GLWorld w )
	{
		world = w;
	}
	
	public final void execute()
	{
		Packet p = new Packet( 8 );
		
		p.putInt( 0, MATCHES );
		// If connecting, sending or getting an answer within readPacket's wait fails, the loading
		// panel is hidden and the menu returns with an alert.
		if( !world.connect() || !world.connection.send( p, -1 )
			|| !world.connection.readPacket( p ) )
		{
			ImageSlicer.loadingPanel.hide();
			world.display.setCurrent( world.menu );
			new MessageBox().showAlert( "提示", "无法读取比赛列表。" );
			
			return;
		}
		
		// The answer holds the entry count at 8 and 24-byte entries from 12, each a 20-byte name
		// followed by an int; entry 1 has its name at 36 and its int at 56.
		ids = new String[ p.getInt( 8 ) ];
		List list = new List( "比赛列表", List.IMPLICIT );
		
		for( int i = 0; i < ids.length; ++i ) {
			ids[i] = p.getString( 12 + 24 * i, 20 );
			// The entry that equals the stored match gets a check mark after its text.
			list.append( ids[i] + "（" + p.getInt( 32 + 24 * i ) + "局）"
				+ ( ids[i].equals( ImageSlicer.settings.getMatch() ) ? " √" : "" ), null );
		}
		list.addCommand( backCommand );
		list.setCommandListener( this );
		world.display.setCurrent( list );
	}
	
	public final void commandAction( Command c, Displayable d )
	{
		if( c == List.SELECT_COMMAND ) {
			ImageSlicer.settings.setMatch( ids[ ((List)d).getSelectedIndex() ] );
			ImageSlicer.settings.save( true );
		}
		world.display.setCurrent( world.menu );
	}
}
