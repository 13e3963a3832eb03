/*
 * Runs the menu's server jobs in name order on one login. Entering the room fetches a game
 * account, and the match login warns until a match is picked from the list. Inviting checks phone
 * numbers. Last, the server is stopped. Order matters: b needs no stored match, c stores one, and
 * e stops the server for good. fire() is the shared way in: it waits for the menu and presses one
 * button of its main column.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/**
 * The menu's server jobs against the stand-in: the game account and the room, the match list,
 * the match login and inviting a friend.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class ServerJobsTest
{
	@BeforeClass
	public static void login() throws Exception
	{
		Emulator.start( true );
		Emulator.loginToMenu();
	}
	
	/**
	 * From the menu as onReady leaves it, fires button i of the main column.
	 */
	private static void fire( int i ) throws Exception
	{
		// The earlier step may still have a room, box or list on screen, so this waits for the
		// menu. ImageSlicer.app.menu is read afresh here because going back from the room builds a
		// new menu.
		Emulator.waitForMenu();
		ImageSlicer.app.menu.setActive( true );
		for( int n = 0; n < i; ++n )
			Emulator.press( Emulator.DOWN );
		Emulator.press( Emulator.FIRE );
	}
	
	private static void waitForTables() throws Exception
	{
		Emulator.waitForScreen( GameHost.class );
		// The room can show before its tables arrive, so this polls until tables has six rows. The
		// catch treats an unset field or a failed read as not ready yet.
		Emulator.waitFor( "the tables", new Emulator.Condition() { public boolean holds() {
			try {
				return ((int[][])Emulator.field( ImageSlicer.app.roomScreen, "tables" )).length == 6;
			} catch( Exception e ) {
				return false;
			}
		} } );
	}
	
	@Test
	public void aEnterFetchesAGameAccountOnceThenShowsTheRoom() throws Exception
	{
		// The account starts empty, so the first entry must fetch one. Afterwards the length check
		// only shows that something came back.
		assertEquals( "", ImageSlicer.settings.getAccount() );
		fire( 1 );
		waitForTables();
		String account = ImageSlicer.settings.getAccount();
		assertTrue( account.length() > 1 );
		
		int[][] tables = (int[][])Emulator.field( ImageSlicer.app.roomScreen, "tables" );
		// The last of the six rows must hold 4 in column 1 and 1 in column 2.
		assertEquals( 4, tables[5][1] );
		assertEquals( 1, tables[5][2] );
		Emulator.press( Emulator.DOWN );
		// One DOWN from the first table moves selected to 1. The field is compared as an object,
		// so the expected 1 is boxed to an Integer.
		assertEquals( 1, Emulator.field( ImageSlicer.app.roomScreen, "selected" ) );
		
		// back: a new menu; entering again keeps the account
		Emulator.press( Emulator.RIGHT_SOFT );
		Emulator.waitForMenu();
		fire( 1 );
		waitForTables();
		// The second entry reuses the stored account rather than fetching another.
		assertEquals( account, ImageSlicer.settings.getAccount() );
		Emulator.press( Emulator.RIGHT_SOFT );
	}
	
	@Test
	public void bMatchLoginWithoutAMatchWarnsAndComesBack() throws Exception
	{
		// No match is stored yet. Test c stores one, which is why this test has to run before it.
		assertNull( ImageSlicer.settings.getMatch() );
		fire( 0 );
		// FIRE on button 0 opened the side column with the focus on 6. FIRE again tries the match
		// login, which without a match shows the warning. FIRE on that box leads to the loading
		// panel, which RIGHT_SOFT leaves.
		Emulator.press( Emulator.FIRE );
		assertTrue( Emulator.boxText().contains( "您尚未参加任何比赛" ) );
		Emulator.press( Emulator.FIRE );
		Emulator.waitFor( "the waiting box", new Emulator.Condition() { public boolean holds() {
			return Emulator.current() == ImageSlicer.loadingPanel; } } );
		Emulator.press( Emulator.RIGHT_SOFT );
		Emulator.waitForMenu();
	}
	
	@Test
	public void cMatchListKeepsTheChoiceAndTheMatchLoginOpensItsRoom() throws Exception
	{
		fire( 0 );
		Emulator.press( Emulator.DOWN );
		// DOWN moves to the second side button, which opens the match list.
		Emulator.press( Emulator.FIRE );
		Emulator.waitForScreen( List.class );
		List list = (List)Emulator.current();
		assertEquals( 3, list.size() );
		list.setSelectedIndex( 1, true );
		// Selecting an item does not invoke the List's command by itself, so SELECT_COMMAND is
		// delivered through the display access as a real pick would be.
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction( List.SELECT_COMMAND, list );
		// The choice is stored at once by the command, since this is checked before any wait.
		assertEquals( "周末擂台", ImageSlicer.settings.getMatch() );
		Emulator.waitForMenu();
		
		fire( 0 );
		Emulator.press( Emulator.FIRE );
		waitForTables();
		// With a match stored, the same side button now logs into the match and shows the room
		// with matchLogin set.
		assertTrue( ImageSlicer.app.roomScreen.matchLogin );
		Emulator.press( Emulator.RIGHT_SOFT );
	}
	
	@Test
	public void dInviteChecksTheNumberAndShowsTheAnswer() throws Exception
	{
		fire( 2 );
		// Button 2 opens the invite form and sets inviting. The RIGHT_SOFT after the loop must
		// clear it.
		assertEquals( Boolean.TRUE, Emulator.field( ImageSlicer.app.menu, "inviting" ) );
		// Each number is paired with the text its answer box must contain: a ten-digit number, an
		// eleven-digit one beginning 13, and an eleven-digit one beginning 2.
		String[] numbers = { "1380013800", "13800138000", "23800138000" };
		String[] answers = { "请您检查输入的手机号码。", "邀请发送成功。", "邀请失败" };
		
		for( int i = 0; i < numbers.length; ++i ) {
			Emulator.press( Emulator.FIRE );
			Emulator.waitForScreen( TextBox.class );
			TextBox box = (TextBox)Emulator.current();
			// The box opens prefilled with 13 every time, so each case starts from the same
			// prefix.
			assertEquals( "13", box.getString() );
			box.setString( numbers[i] );
			// okCommand is read from the menu, so the same Command instance the text box holds is
			// the one delivered.
			MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(
				(javax.microedition.lcdui.Command)Emulator.field( ImageSlicer.app.menu, "okCommand" ), box );
			Emulator.waitFor( "the form", new Emulator.Condition() { public boolean holds() {
				return Emulator.current() == ImageSlicer.app.menu; } } );
			assertEquals( numbers[i], Emulator.field( ImageSlicer.app.menu, "phoneNumber" ).toString() );
			// LEFT_SOFT on the form sends the invite. RIGHT_SOFT then closes the answer box, and
			// the form must come back.
			Emulator.press( Emulator.LEFT_SOFT );
			assertTrue( Emulator.boxText().contains( answers[i] ) );
			Emulator.press( Emulator.RIGHT_SOFT );
			Emulator.waitFor( "the form", new Emulator.Condition() { public boolean holds() {
				return Emulator.current() == ImageSlicer.app.menu; } } );
		}
		Emulator.press( Emulator.RIGHT_SOFT );
		assertEquals( Boolean.FALSE, Emulator.field( ImageSlicer.app.menu, "inviting" ) );
	}
	
	@Test
	public void eWithoutTheServerEnterGoesBackToTheRoom() throws Exception
	{
		// Last in name order because the stopped server is never restarted. Waiting until
		// isConnected is false ensures the next entry begins without a connection.
		Emulator.stopServer();
		Emulator.waitFor( "the connection to close", new Emulator.Condition() { public boolean holds() {
			return !ImageSlicer.isConnected(); } } );
		// Clearing the account forces the entry to fetch one, which cannot succeed. The room still
		// shows and the account stays empty.
		ImageSlicer.settings.setAccount( "" );
		fire( 1 );
		Emulator.waitForScreen( GameHost.class );
		assertFalse( ImageSlicer.isConnected() );
		assertEquals( "", ImageSlicer.settings.getAccount() );
	}
}
