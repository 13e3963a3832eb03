/*
 * Tests the table's rules with no server process. The test listens on the MIDlet's configured port
 * itself, records every packet the MIDlet sends, and feeds server packets straight into
 * GameState.onPacket. All tests share one table, joined as seat 2 of table 1. Each test starts
 * with reset stacks and an empty record of sent packets, and a test that changes the join restores
 * it before it ends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The table's rules, fed with the server's packets by the test, which also reads what the table
 * sends: this player sits at server seat 2.
 */
public class GameRulesTest
{
	private static TableCanvas table;
	private static GameState game;
	private static final Vector sent = new Vector();
	
	@BeforeClass
	public static void join() throws Exception
	{
		Emulator.start( false );
		Emulator.waitForScreen( GameScreen.class );
		// This binds the port start chose, which no server holds because start was told not to
		// launch one.
		final ServerSocket peer = new ServerSocket( Emulator.port );
		// Collects each length-prefixed packet the MIDlet writes into sent, in order; the thread
		// ends quietly when the stream fails.
		new Thread() { public void run() {
			try {
				DataInputStream in = new DataInputStream( peer.accept().getInputStream() );
				while( true ) {
					byte[] b = new byte[ in.readInt() ];
					in.readFully( b );
					sent.addElement( new Packet( b ) );
				}
			} catch( Exception e ) { }
		} }.start();
		// connect comes after the listening socket exists, so the connection has something to
		// reach on the port.
		assertTrue( ImageSlicer.app.connect() );
		table = new TableCanvas( ImageSlicer.app, ImageSlicer.app.roomScreen );
		// The answer puts 2 at 12 and 1 at 16, so Move reads seat 2 at table 1, and 0 at 20, so
		// the player is not watching.
		assertTrue( table.joinGame( new Move( packet( 0x82000002, 0, 2, 1, 0, 0 ) ) ) );
		game = ImageSlicer.app.roomScreen.game;
	}
	
	@Before
	public void freshTable()
	{
		// The tests share one game, so played cards and recorded packets are cleared before each
		// one.
		game.resetStacks();
		sent.removeAllElements();
	}
	
	private static Packet packet( int id, int a, int b, int c, int d, int e )
	{
		Packet p = new Packet( 104 );
		// 96 is the body length, the 104 bytes less the 8-byte header; the values a to e land at
		// offsets 8 to 24.
		int[] v = { id, 96, a, b, c, d, e };
		
		for( int i = 0; i < v.length; ++i )
			p.putInt( 4 * i, v[i] );
		
		return p;
	}
	
	private static void push( int id, int a, int b, int c )
	{
		// Only a, b and c are passed on; d and e stay zero.
		game.onPacket( id, packet( id, a, b, c, 0, 0 ) );
	}
	
	private static void deal( int[] cards )
	{
		Packet p = packet( GameState.DEAL, cards.length, 0, 0, 0, 0 );
		
		// Card codes go in as single bytes from 12, after the count at 8.
		for( int i = 0; i < cards.length; ++i )
			p.data[ 12 + i ] = (byte)cards[i];
		game.onPacket( GameState.DEAL, p );
	}
	
	private static int lastSent( int id ) throws Exception
	{
		// Waits for at least one packet, then checks the newest one's id and returns its int at 8.
		Emulator.waitFor( "a packet", new Emulator.Condition() { public boolean holds() {
			return sent.size() > 0; } } );
		Packet p = (Packet)sent.lastElement();
		assertEquals( id, p.getInt( 0 ) );
		
		return p.getInt( 8 );
	}
	
	@Test
	public void seatsTurnAroundThisPlayersSeat()
	{
		// Each SEAT packet names its seat at 24, and server seat s lands in players[s - 1].
		for( int s = 1; s <= 4; ++s ) {
			Packet p = packet( GameState.SEAT, s, 1, 0, 0, 0 );
			p.putString( 24, "seat" + s, 20 );
			game.onPacket( GameState.SEAT, p );
		}
		assertEquals( "seat1", game.players[0].name );
		assertEquals( "seat2", game.players[1].name );
		assertEquals( "seat3", game.players[2].name );
		assertEquals( "seat4", game.players[3].name );
		// A turn for seat 3, not this player's seat 2, must set phase 2.
		push( GameState.TURN, 3, 0, 0 );
		assertEquals( 2, table.phase );
	}
	
	@Test
	public void theSpade7OpensThenCardsLieNextToEitherEnd()
	{
		// Before any play only card 6 is playable.
		assertTrue( game.isPlayable( 6 ) );
		assertFalse( game.isPlayable( 19 ) );
		assertFalse( game.isPlayable( 5 ) );
		// After 6, the cards 5 and 7 on either side and 19 become playable, while 4 and 18 stay
		// closed.
		push( GameState.PLAYED, 1, 6, 0 );
		assertEquals( 6, game.lastPlayed );
		assertTrue( game.isPlayable( 19 ) );
		assertTrue( game.isPlayable( 5 ) && game.isPlayable( 7 ) );
		assertFalse( game.isPlayable( 4 ) || game.isPlayable( 18 ) );
		// Playing 5 puts it before 6 in stacks[0], which opens 4 but not 8 while 7 is still
		// missing.
		push( GameState.PLAYED, 4, 5, 0 );
		assertEquals( 5, game.stacks[0][0].code );
		assertEquals( 6, game.stacks[0][1].code );
		assertTrue( game.isPlayable( 4 ) && game.isPlayable( 7 ) );
		assertFalse( game.isPlayable( 8 ) );
	}
	
	@Test
	public void withNoPlayableCardTheTurnFoldsTheLowest() throws Exception
	{
		// With only 6 on the table none of 12, 26 and 1 can be played. The turn enters fold mode,
		// shows button 2 in place of button 1 and highlights every card.
		deal( new int[] { 12, 26, 1 } );
		push( GameState.PLAYED, 1, 6, 0 );
		push( GameState.TURN, 2, 0, 0 );
		assertTrue( game.foldMode );
		assertTrue( table.actionButtons[2].visible && !table.actionButtons[1].visible );
		for( int i = 0; i < 3; ++i )
			assertTrue( table.cardRow.cards[i].highlighted );
		assertEquals( 26, game.hintCard() );
		
		// showHint selects the hinted card, so playSelected sends PLAY with 26 at 8 and 1 at 12.
		game.showHint();
		assertTrue( game.playSelected() );
		assertEquals( 26, lastSent( GameState.PLAY ) );
		assertEquals( 1, ((Packet)sent.lastElement()).getInt( 12 ) );
		// The server's echo with 1 at 16 counts one folded card for seat 2, records 26 and leaves
		// two cards in the row.
		push( GameState.PLAYED, 2, 26, 1 );
		assertEquals( 1, game.players[1].foldedCount );
		assertEquals( 26, game.foldedCards[0] );
		assertEquals( 2, table.cardRow.itemCount );
	}
	
	@Test
	public void aPlayableCardIsPlayedAndARefusedOneIsNot() throws Exception
	{
		// 7 lies next to the played 6 and is the hint; 30 is not playable, so choosing it is
		// refused with a message box.
		deal( new int[] { 7, 30 } );
		push( GameState.PLAYED, 1, 6, 0 );
		push( GameState.TURN, 2, 0, 0 );
		assertFalse( game.foldMode );
		assertEquals( 7, game.hintCard() );
		table.cardRow.cards[1].setSelected( true );
		assertFalse( game.playSelected() );
		Emulator.waitForScreen( MessageBox.class );
		table.cardRow.cards[1].setSelected( false );
		table.cardRow.cards[0].setSelected( true );
		assertTrue( game.playSelected() );
		assertEquals( 7, lastSent( GameState.PLAY ) );
	}
	
	@Test
	public void theEndShowsEachSeatsFoldedPoints() throws Exception
	{
		// END carries each seat's points from 8, so seat 1 gets 3, seat 2 gets 10, seat 3 gets 0
		// and seat 4 gets 7, and the round stops.
		Packet p = packet( GameState.END, 3, 10, 0, 7, 0 );
		game.onPacket( GameState.END, p );
		assertEquals( 10, game.players[1].roundPoints );
		assertEquals( 3, game.players[0].roundPoints );
		assertEquals( 7, game.players[3].roundPoints );
		assertFalse( game.playing );
		// The box shows points after a full-width colon, so "：10" finds seat 2's score.
		assertTrue( Emulator.boxText().contains( "：10" ) );
	}
	
	@Test
	public void theTimerCountsWholeSecondsAndTimesOutOncePerExpiry() throws Exception
	{
		deal( new int[] { 7, 30 } );
		push( GameState.PLAYED, 1, 6, 0 );
		push( GameState.TURN, 2, 0, 0 );
		long t = System.currentTimeMillis() + 1000000000L;
		table.onTick( t );
		// The first tick at t starts the count; at 700 ms no whole second has passed, so 30
		// remains.
		table.onTick( t + 700 );
		assertEquals( 30, Emulator.field( table, "secondsLeft" ) );
		// At 1900 ms one whole second has passed, so the count shows 29 and nothing has been sent.
		table.onTick( t + 1900 );
		assertEquals( 29, Emulator.field( table, "secondsLeft" ) );
		assertEquals( 0, sent.size() );
		
		// 31 more seconds: one expiry, one timeout that plays the hint's card, and a new count
		table.onTick( t + 1900 + 31000 );
		assertEquals( 30, Emulator.field( table, "secondsLeft" ) );
		assertEquals( 7, lastSent( GameState.PLAY ) );
		// The pause leaves time for a second timeout to show up, so exactly one packet proves the
		// jump expired once.
		Thread.sleep( 200 );
		assertEquals( 1, sent.size() );
	}
	
	@Test
	public void anotherPlayersExitRequestIsAnswered() throws Exception
	{
		// The box for seat 3's request is answered with the left soft key, which must send
		// EXIT_REPLY with 1 at 8.
		push( GameState.EXIT_ASK, 3, 0, 0 );
		Emulator.waitForBox( "请求退出" );
		Emulator.press( Emulator.LEFT_SOFT );
		assertEquals( 1, lastSent( GameState.EXIT_REPLY ) );
	}
	
	@Test
	public void watchersSeeFoldedCardsOnlyWhereThePlayerAllowsIt() throws Exception
	{
		ImageSlicer.app.display.setCurrent( table );
		Emulator.waitForScreen( TableCanvas.class );
		// A single card dealt and then folded by seat 2, this player, is painted face up for its
		// owner.
		deal( new int[] { 26 } );
		push( GameState.PLAYED, 2, 26, 1 );
		// the folded card left of the bottom seat: its face (white) for the player
		assertEquals( 0xFFFFFF, Emulator.pixel( 60, 180 ) );
		
		// Rejoining with 1 at 20 turns the table into a watcher's view, and the same fold now
		// paints 0x3050C0 instead of the white face.
		assertTrue( table.joinGame( new Move( packet( 0x82000002, 0, 2, 1, 1, 0 ) ) ) );
		push( GameState.PLAYED, 2, 26, 1 );
		assertEquals( 0x3050C0, Emulator.pixel( 60, 180 ) );
		// Once seat 2 allows watching, the next paint shows the face again.
		push( GameState.SEAT, 2, 1, 0 );
		game.players[1].allowWatch = 1;
		assertEquals( 0xFFFFFF, Emulator.pixel( 60, 180 ) );
		
		// a watcher's settings have no 允许旁观
		table.widgetEvent( table.menuButtons[3], Widget.EVENT_FIRE );
		Emulator.waitForScreen( javax.microedition.lcdui.Form.class );
		assertEquals( 3, ((javax.microedition.lcdui.ChoiceGroup)Emulator.field( table, "settingsChoice" )).size() );
		// Rejoining as the playing seat 2 lets the other tests, run in any order, see the table as
		// a player.
		assertTrue( table.joinGame( new Move( packet( 0x82000002, 0, 2, 1, 0, 0 ) ) ) );
	}
}
