/*
 * Receives every packet not taken elsewhere and either acts on it (login answers, the table list,
 * join answers, chat lines) or passes it to the current game. Its own thread does one of two jobs,
 * chosen by ticking: a single login call, or a loop that drives the open table's timer four times
 * a second until onReturn stops it. The lobby list is asked for whenever the canvas is shown,
 * drawn as a scrolling list and moved through with keys. Joining sends a request whose answer
 * opens the table canvas.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import room.GLWorld;

/**
 * The room: it logs in for the menu (state 9 registers, state 0 logs in with the stored account,
 * start() resumes the stored session), and in its lobby state (-1) shows the server's tables. It
 * takes every packet that no screen has taken, and hands a table's packets to its game.
 */
public final class GameHost extends Canvas implements PacketListener, Runnable
{
	public static final int ACCOUNT = 0x80000000;
	public static final int LOGIN = 0x81000001;
	public static final int TABLES = 0x02000001;
	public static final int JOIN = 0x02000002;
	public static final int CHAT_ON = 0x0200000B;
	
	/**
	 * -1 is the lobby; run() registers instead of logging in when it is 9.
	 */
	public int state = -1;
	public Image roomImage;
	/**
	 * The open table's state; cleared by GameState.finish, after which table packets are no longer
	 * passed on.
	 */
	public GameState game;
	public boolean matchLogin;
	
	private final GLWorld world;
	private TableCanvas table;
	/* per table: id, seats taken, playing */
	private int[][] tables = new int[0][];
	/**
	 * Index into tables of the highlighted row; reset to 0 when a new list is shorter.
	 */
	private int selected;
	/**
	 * Chooses what run() does: false logs in once, true keeps the table timer loop going.
	 */
	private boolean ticking;
	
	public GameHost( GLWorld w )
	{
		world = w;
		Style.setup( this, true );
		roomImage = ImageSlicer.loadImage( getClass().getResourceAsStream( "/roomres.png" ), 4 );
	}
	
	/**
	 * Logs in as the state says, showing progress meanwhile.
	 */
	public final void show()
	{
		ImageSlicer.showProgress( "正在登录…" );
		new Thread( this ).start();
	}
	
	public final void start()
	{
		show();
	}
	
	public final void loginFailed()
	{
		ImageSlicer.loadingPanel.hide();
		new MessageBox().showConfirm( "登录失败", "无法登录游戏服务器，是否重试？", world.menu, 5 );
	}
	
	public final void run()
	{
		// The login branch returns at once; the reply comes back later through onPacket.
		if( !ticking ) {
			world.login( 9 == state, false );
			
			return;
		}
		
		// while a table is open, its timer is driven from here
		while( ticking ) {
			table.onTick( System.currentTimeMillis() );
			try {
				Thread.sleep( 250L );
			} catch( InterruptedException e ) { }
		}
	}
	
	/**
	 * Asks the server for its tables, connecting first when needed.
	 */
	public final void refresh()
	{
		// The result of connect is not checked; send then returns false and the list stays as it
		// was.
		world.connect();
		send( TABLES, 0, 0 );
	}
	
	public final void setChatEnabled( boolean enabled )
	{
		send( CHAT_ON, enabled ? 1 : 0, 0 );
	}
	
	/**
	 * Back from a table: the room's list again.
	 */
	public final void onReturn()
	{
		// Clearing the flag ends the timer loop within one 250 ms sleep.
		ticking = false;
		state = -1;
	}
	
	/**
	 * The list is asked for each time the room is shown.
	 */
	protected final void showNotify()
	{
		refresh();
	}
	
	/**
	 * Sends a request with two int fields; false when it cannot be sent.
	 */
	public final boolean send( int id, int a, int b )
	{
		Packet p = new Packet( 16 );
		
		p.putInt( 0, id );
		p.putInt( 4, 8 );
		p.putInt( 8, a );
		p.putInt( 12, b );
		
		// Nothing is sent unless the connection is open; the 16-byte packet carries the id, body
		// length 8 and the two ints.
		return ImageSlicer.isConnected() && world.connection.send( p, -1 );
	}
	
	public final boolean onPacket( int id, Packet p )
	{
		Preferences s = ImageSlicer.settings;
		
		switch( id ) {
		case ACCOUNT:
			// The new account is read from the 20-character string at offset 12 and stored before
			// the lobby is shown.
			s.setAccount( p.getString( 12, 20 ) );
			s.save( true );
			ImageSlicer.loadingPanel.hide();
			world.showLobby();
			return true;
			
		case LOGIN:
			// A non-zero status at offset 8 means the login was refused.
			if( p.getInt( 8 ) != 0 ) {
				loginFailed();
				return true;
			}
			s.accountData = p.getBytes( 12, 11 );
			s.sessionData = p.getBytes( 24, 16 );
			s.showBadge = p.getInt( 40 ) != 0;
			ImageSlicer.session.name = p.getString( 44, 20 );
			// The exit link and image are packed back to back from offset 72: with a link length
			// of 30 at 64 and an image length of 500 at 68, the link is bytes 72 to 101 and the
			// image starts at 102.
			int urlLength = p.getInt( 64 );
			s.exitUrlData = p.getBytes( 72, urlLength );
			s.exitImageData = p.getBytes( 72 + urlLength, p.getInt( 68 ) );
			++s.loginCount;
			s.save( true );
			// A match login goes straight to the lobby; a plain one lets the menu continue.
			if( matchLogin )
				world.showLobby();
			else
				world.menu.onReady();
			return true;
			
		// Replies carry the request id with the top bit set. The count is at offset 8 and each
		// table takes 12 bytes from 12, so field j of table i sits at 12 + 12i + 4j; table 1's
		// seat count is at 28.
		case TABLES | 0x80000000:
			int[][] t = new int[ p.getInt( 8 ) ][ 3 ];
			for( int i = 0; i < t.length; ++i )
				for( int j = 0; j < 3; ++j )
					t[i][j] = p.getInt( 12 + 12 * i + 4 * j );
			tables = t;
			if( selected >= t.length )
				selected = 0;
			repaint();
			return true;
			
		case JOIN | 0x80000000:
			if( p.getInt( 8 ) != 0 ) {
				new MessageBox().showAlert( "提示", "无法加入这张桌子。" );
				return true;
			}
			if( null == table )
				table = new TableCanvas( world, this );
			// The table canvas is created once and reused for every join; it is shown only if
			// joinGame accepts the answer.
			if( table.joinGame( new Move( p ) ) ) {
				world.display.setCurrent( table );
				// ticking is set before the thread starts so that run() enters the timer loop
				// rather than the login branch.
				ticking = true;
				new Thread( this ).start();
				// With auto-raise on, a seated player's first action button is fired at once;
				// watchers skip it.
				if( ImageSlicer.settings.autoRaise && !game.watching )
					table.widgetEvent( table.actionButtons[0], Widget.EVENT_FIRE );
			}
			return true;
			
		case ChatWindow.LINE:
			// the server sends no lines while chat is blocked
			if( null != table && null != game && ImageSlicer.settings.chatEnabled ) {
				if( null == table.chatWindow )
					table.chatWindow = new ChatWindow( table, ImageSlicer.session.room, this );
				// The name is the 20-character string at 8 and the text the 100-character one at
				// 28; the window is created on the first line.
				table.chatWindow.addLine( p.getString( 8, 20 ), p.getString( 28, 100 ) );
			}
			return true;
			
		default:
			// Packets for the table go to the game; with no game they are left unhandled.
			return null != game && game.onPacket( id, p );
		}
	}
	
	public final void paint( Graphics g )
	{
		ImageSlicer.drawBackground( g );
		ImageSlicer.drawTitle( g, "游戏大厅" );
		g.setColor( 0 );
		if( tables.length == 0 )
			g.drawString( "正在读取桌子列表…", 6, Style.lineHeight + 4, Graphics.TOP | Graphics.LEFT );
		
		// Rows fit between the title and the button bar: with a line height of 20, (204 - 40 - 8)
		// / 20 = 7 rows.
		int rows = ( 204 - 2 * Style.lineHeight - 8 ) / Style.lineHeight;
		// The list scrolls only when the selection passes the last row: with 7 rows and selected
		// 9, rows 3 to 9 are drawn with the selection at the bottom.
		int first = Math.max( 0, selected - rows + 1 );
		
		for( int i = first; i < tables.length && i < first + rows; ++i ) {
			int y = Style.lineHeight + 4 + ( i - first ) * Style.lineHeight;
			
			if( i == selected )
				ImageSlicer.drawFrame( g, 2, y - 1, 171, Style.lineHeight - 1 );
			g.setColor( 0 );
			g.drawString( "第" + tables[i][0] + "桌  " + tables[i][1] + "/4人"
				+ ( tables[i][2] != 0 ? "  游戏中" : "" ), 6, y + 1, 20 );
		}
		ImageSlicer.drawButton( g, "进入", 2, 204 - Style.lineHeight - 1, 58, Style.lineHeight );
		ImageSlicer.drawButton( g, "返回", 116, 204 - Style.lineHeight - 1, 58, Style.lineHeight );
	}
	
	/**
	 * Up and down choose a table; fire, 5 or the left soft key joins it (a full table is
	 * watched); the right soft key goes back to the menu.
	 */
	public final void keyReleased( int code )
	{
		int key = ImageSlicer.mapKey( code );
		
		if( ( Widget.KEY_UP == key || KEY_NUM2 == key ) && selected > 0 ) {
			--selected;
		} else if( ( Widget.KEY_DOWN == key || KEY_NUM8 == key ) && selected < tables.length - 1 ) {
			++selected;
		} else if( ( Widget.ACTION_FIRE == key || KEY_NUM5 == key || 21 == key ) && tables.length > 0 ) {
			// The second int asks to watch when the table already has four players.
			send( JOIN, tables[ selected ][0], tables[ selected ][1] >= 4 ? 1 : 0 );
		} else if( 22 == key ) {
			// The right soft key makes a new menu screen rather than reusing the old one, which
			// showLobby has released.
			world.menu = new GameScreen( world, 2 );
			world.display.setCurrent( world.menu );
		}
		repaint();
	}
}
