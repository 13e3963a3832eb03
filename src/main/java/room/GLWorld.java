/*
 * Starts the game once, builds the room canvas and the first menu, and keeps the connection that
 * every screen sends through. The menu drives the flow: login() fills a login packet from the
 * stored settings and sends it. The room canvas receives the server's answer and then either moves
 * to the lobby through showLobby() or hands control back to the menu. connect() is the only place
 * a new connection is made, and destroyApp closes it.
 */
package room;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameHost;
import unnamed.GameScreen;
import unnamed.ImageSlicer;
import unnamed.MessageBox;
import unnamed.Network;
import unnamed.Packet;

/**
 * The MIDlet. It starts the splash and menu screen and holds the connection, the room and the
 * menu that the screens share. The server's address is the JAD setting Game-Server.
 */
public final class GLWorld extends MIDlet
{
	/**
	 * Set only on the first startApp; a non-null value makes a later startApp, such as one after a
	 * pause, return at once.
	 */
	public Display display;
	/**
	 * Replaced by connect() whenever it is missing or not open; null until the first connect.
	 */
	public Network connection;
	public GameHost roomScreen;
	/**
	 * Set to null by showLobby once the room is shown.
	 */
	public GameScreen menu;
	public boolean firstLaunch = true;
	
	protected void startApp()
	{
		if( null != display )
			return;
		
		display = Display.getDisplay( this );
		// Set before any MessageBox is shown, since MessageBox.show reaches the display through
		// ImageSlicer.app.
		ImageSlicer.app = this;
		ImageSlicer.loadingPanel = new MessageBox();
		// the empty panel is shown until the splash, so that a screen is current when it shows
		display.setCurrent( ImageSlicer.loadingPanel );
		roomScreen = new GameHost( this );
		menu = new GameScreen( this, 1 );
		menu.startGame();
	}
	
	protected void pauseApp()
	{
	}
	
	protected void destroyApp( boolean unconditional )
	{
		if( null != connection )
			connection.close();
	}
	
	/**
	 * Opens the connection to the server unless it is open; false when it cannot be opened.
	 */
	public final boolean connect()
	{
		if( ImageSlicer.isConnected() )
			return true;
		// A fresh connection is made each time the old one is not open.
		connection = new Network( getAppProperty( "Game-Server" ) );
		
		return connection.isOpen();
	}
	
	/**
	 * Sends the login: a new account when register is set, the chosen match when match is set,
	 * else the stored session, or the stored account when there is no session. The room takes
	 * the answer. A failed connection or send shows the retry box (dialog 5 of the menu).
	 */
	public final boolean login( boolean register, boolean match )
	{
		roomScreen.matchLogin = match;
		
		// Mode 3 for a match, 0 to register, 2 to resume a session of at least 16 bytes, else 1
		// for the stored account; for example, a 10-byte session with neither flag set gives mode
		// 1.
		int mode = match ? 3 : register ? 0 : ( null != ImageSlicer.settings.sessionData
			&& ImageSlicer.settings.sessionData.length >= 16 ? 2 : 1 );
		Packet p = new Packet( 60 );
		
		p.putInt( 0, 0x01000001 );
		// Body length: the 60-byte packet less its 8-byte header of id and length, which is 52.
		p.putInt( 4, 52 );
		p.putInt( 8, mode );
		// Fixed slots: account bytes 12 to 22, session 24 to 39, match name 40 to 59; longer data
		// is cut to its slot and a missing value leaves its slot unwritten.
		if( null != ImageSlicer.settings.accountData )
			p.putBytes( 12, ImageSlicer.settings.accountData, Math.min( 11, ImageSlicer.settings.accountData.length ) );
		if( null != ImageSlicer.settings.sessionData )
			p.putBytes( 24, ImageSlicer.settings.sessionData, Math.min( 16, ImageSlicer.settings.sessionData.length ) );
		if( match )
			p.putString( 40, ImageSlicer.settings.getMatch(), 20 );
		
		// connect() runs first, so a send is only tried on an open connection; the reply comes
		// later to the room's onPacket, so true means only that the packet went out.
		if( !connect() || !connection.send( p, -1 ) ) {
			roomScreen.loginFailed();
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Frees the menu and shows the room's list of tables.
	 */
	public final void showLobby()
	{
		// State -1 is the room's lobby view.
		roomScreen.state = -1;
		display.setCurrent( roomScreen );
		// freed once the room is shown, so that no paint reaches the freed menu
		if( null != menu ) {
			menu.releaseResources();
			menu = null;
		}
	}
	
	public final void exitGame()
	{
		menu.enterGame();
	}
}
