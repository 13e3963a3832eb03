/*
 * Builds a form that holds past lines above an input field. Typed lines go to the server as a CHAT
 * packet for the current room, and lines passed in by the room canvas through addLine are shown.
 * Leaving the form reports to the table and shows the table again.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The table's chat room: the lines said at the table and a field to say one. A line goes to the
 * server, which relays it to everyone at the table.
 */
public final class ChatWindow implements CommandListener
{
	public static final int CHAT = 0x0200000A;
	public static final int LINE = 0x82100008;
	
	private final TableCanvas table;
	/**
	 * The room id put in every outgoing line.
	 */
	private final int room;
	private final GameHost host;
	private final Form form;
	private final TextField input;
	private final Command sendCommand = new Command( "发送", Command.OK, 1 );
	private final Command backCommand = new Command( "返回", Command.BACK, 2 );
	
	public ChatWindow( TableCanvas t, int _room, GameHost h )
	{
		table = t;
		room = _room;
		host = h;
		form = new Form( "聊天室" );
		input = new TextField( "说：", "", 50, TextField.ANY );
		form.append( input );
		form.addCommand( sendCommand );
		form.addCommand( backCommand );
		form.setCommandListener( this );
	}
	
	/**
	 * Shows the window, or hides it and goes back to the table.
	 */
	public final void show( boolean visible )
	{
		if( visible ) {
			ImageSlicer.app.display.setCurrent( form );
		} else {
			// Status 2 is passed before the table is shown again; addLine passes 1 for each new
			// line.
			table.onStatusChange( 2 );
			ImageSlicer.app.display.setCurrent( table );
		}
	}
	
	/**
	 * A line from the server; it raises the table's alert while the window is closed.
	 */
	public final void addLine( String name, String text )
	{
		// Inserted just before the last item, which is the input field, so the field stays at the
		// bottom.
		form.insert( form.size() - 1, new javax.microedition.lcdui.StringItem( null, name + "：" + text + "\n" ) );
		table.onStatusChange( 1 );
	}
	
	public final void commandAction( Command c, Displayable d )
	{
		if( c == sendCommand ) {
			String text = input.getString().trim();
			
			if( text.length() > 0 && ImageSlicer.isConnected() ) {
				// 112 bytes: 8 of header, 4 for the room and 100 for the text, so the length field
				// holds 104.
				Packet p = new Packet( 112 );
				
				p.putInt( 0, CHAT );
				p.putInt( 4, 104 );
				p.putInt( 8, room );
				p.putString( 12, text, 100 );
				ImageSlicer.app.connection.send( p, -1 );
				// The field is cleared only when the line was sent; an empty or unsent line stays
				// in it.
				input.setString( "" );
			}
		} else {
			// Any command other than send, such as back, closes the window.
			show( false );
		}
	}
}
