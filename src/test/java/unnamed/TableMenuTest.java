/*
 * Drives the table's menu row with key codes on a table joined in @BeforeClass. The tests run in
 * name order because each leaves the state the next one needs. The settings test turns on
 * autoRaise so later rounds start by themselves. The exit tests leave and rejoin other tables, and
 * the last tests watch a full table and then play in a match. menu(i) opens the row and moves its
 * focus, command() delivers Form commands, and exitFormAtTurn waits for this player's turn before
 * asking to leave.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/**
 * The table's menu row and its jobs, leaving and exit requests, and watching, against the
 * stand-in.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class TableMenuTest
{
	/**
	 * Reassigned by join(), since each join yields the TableCanvas the helpers must use from then
	 * on.
	 */
	private static TableCanvas table;
	
	@BeforeClass
	public static void enterTheRoom() throws Exception
	{
		Emulator.start( true, "30" );
		Emulator.enterRoom();
		join( 0 );
	}
	
	private static void join( int i ) throws Exception
	{
		table = Emulator.join( i );
	}
	
	private static GameState game()
	{
		return ImageSlicer.app.roomScreen.game;
	}
	
	/**
	 * Opens the menu row unless it is open and focused, and fires its button i (1 返回 ... 6 退出).
	 */
	private static void menu( int i ) throws Exception
	{
		// a row left open without the focus is closed by the left soft key first
		if( table.menuButtons[1].visible && table.handView.getFocused() != table.menuRow )
			Emulator.press( Emulator.LEFT_SOFT );
		// With the row closed, LEFT_SOFT opens it with the focus on button 1.
		if( !table.menuButtons[1].visible ) {
			Emulator.press( Emulator.LEFT_SOFT );
			assertTrue( table.menuButtons[1].isFocused() );
		}
		// Steps toward i by comparing focusIndex, for at most six presses. A row whose focus never
		// reaches i then fails the assertion instead of looping forever.
		for( int n = 0; n < 6 && !table.menuButtons[i].isFocused(); ++n )
			Emulator.press( table.menuRow.focusIndex < i ? Emulator.RIGHT : Emulator.LEFT );
		assertTrue( table.menuButtons[i].isFocused() );
		Emulator.press( Emulator.FIRE );
	}
	
	private static void command( String name, final Form form ) throws Exception
	{
		// The command is read from the table so that the instance the form holds is the one sent.
		// The wait ensures the form has gone before the test continues.
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction( (Command)Emulator.field( table, name ), form );
		Emulator.waitFor( "the form to close", new Emulator.Condition() { public boolean holds() {
			return Emulator.current() != form; } } );
	}
	
	/**
	 * At this player's turn, 退出 opens the exit form.
	 */
	private static Form exitFormAtTurn() throws Exception
	{
		Emulator.waitFor( "this player's turn", new Emulator.Condition() { public boolean holds() {
			// This player's turn means a round is playing, phase is 1 and actionButtons[3] is
			// showing, the same test TableTest uses.
			return game().playing && table.phase == 1 && table.actionButtons[3].visible; } } );
		menu( 6 );
		Emulator.waitForScreen( Form.class );
		
		return (Form)Emulator.current();
	}
	
	@Test
	public void aMenuRowOpensAndReturnClosesIt() throws Exception
	{
		// down from the start button reaches the menu tile
		Emulator.press( Emulator.DOWN );
		assertTrue( table.menuButtons[0].isFocused() );
		menu( 1 );
		assertTrue( table.menuButtons[0].visible );
		assertFalse( table.menuButtons[1].visible );
		
		// up from the open row closes it while no round is played; down leaves the empty hand again
		Emulator.press( Emulator.LEFT_SOFT );
		Emulator.press( Emulator.UP );
		assertFalse( table.menuButtons[1].visible );
		Emulator.press( Emulator.DOWN );
		assertTrue( table.handView.getFocused() == table.menuRow );
	}
	
	@Test
	public void bSettingsApplyAndSaveOrCancel() throws Exception
	{
		menu( 3 );
		Emulator.waitForScreen( Form.class );
		Form form = (Form)Emulator.current();
		ChoiceGroup choice = (ChoiceGroup)Emulator.field( table, "settingsChoice" );
		assertEquals( 4, choice.size() );
		// Item 2 is set and item 3 cleared, which OK applies as autoRaise true and allowWatch
		// false. The seat's allowWatch only changes later, hence the wait for 0.
		choice.setSelectedIndex( 2, true );
		choice.setSelectedIndex( 3, false );
		command( "okCommand", form );
		assertTrue( ImageSlicer.settings.autoRaise );
		assertFalse( ImageSlicer.settings.allowWatch );
		Emulator.waitFor( "the seat's watch flag", new Emulator.Condition() { public boolean holds() {
			return game().players[1].allowWatch == 0; } } );
		// A fresh Preferences loaded from storage shows that OK also saved the change.
		Preferences stored = new Preferences();
		stored.load();
		assertTrue( stored.autoRaise );
		
		menu( 3 );
		Emulator.waitForScreen( Form.class );
		// Clearing item 2 and then cancelling must leave autoRaise as OK set it.
		choice.setSelectedIndex( 2, false );
		command( "cancelCommand", form );
		assertTrue( ImageSlicer.settings.autoRaise );
		
		boolean sound = Preferences.soundEnabled;
		// '*' flips the static soundEnabled straight from the table.
		Emulator.press( '*' );
		assertEquals( !sound, Preferences.soundEnabled );
	}
	
	@Test
	public void cUserInfoAndHelpShowAndGoBack() throws Exception
	{
		menu( 4 );
		String text = Emulator.boxText();
		// The info box must contain the seat label and this session's name.
		assertTrue( text.contains( "右：" ) && text.contains( ImageSlicer.session.name ) );
		Emulator.press( Emulator.RIGHT_SOFT );
		Emulator.waitForScreen( TableCanvas.class );
		// '9' opens help without going through the menu row.
		Emulator.press( '9' );
		assertTrue( Emulator.boxText().contains( "打法规则" ) );
		Emulator.press( Emulator.RIGHT_SOFT );
		Emulator.waitForScreen( TableCanvas.class );
	}
	
	@Test
	public void dExitWhileWaitingAsksFirst() throws Exception
	{
		// Before a round starts, exit asks first. RIGHT_SOFT keeps the seat, while LEFT_SOFT on
		// the second try leaves, so table 0 is joined again.
		menu( 6 );
		assertTrue( Emulator.boxText().contains( "正在等待游戏开始" ) );
		Emulator.press( Emulator.RIGHT_SOFT );
		Emulator.waitForScreen( TableCanvas.class );
		menu( 6 );
		Emulator.boxText();
		Emulator.press( Emulator.LEFT_SOFT );
		join( 0 );
	}
	
	@Test
	public void eExitRequestDuringPlayIsAgreedByTheRobots() throws Exception
	{
		// auto raise is on since the settings test: the round starts by itself
		Form form = exitFormAtTurn();
		// The exit form offers two choices here. OK sends one exit request, which exitRequests
		// counts.
		assertEquals( 2, form.size() );
		command( "okCommand", form );
		assertEquals( 1, game().exitRequests );
		Emulator.waitForBox( "您已退出游戏" );
		// the seat is played by the server until the round ends: the next table is free
		Emulator.press( Emulator.FIRE );
		// join() also replaces table, so the later tests act on the new canvas.
		join( 1 );
	}
	
	@Test
	public void fAfterThreeRequestsOnlyAutoExitIsOffered() throws Exception
	{
		// Setting the count to 3 leaves the form a single choice. OK then passes the seat to the
		// server, which shows as status 5.
		game().exitRequests = 3;
		Form form = exitFormAtTurn();
		assertEquals( 1, form.size() );
		command( "okCommand", form );
		Emulator.waitFor( "this seat played by the server", new Emulator.Condition() { public boolean holds() {
			return game().players[1].status == 5; } } );
		Emulator.boxText();
		Emulator.press( Emulator.FIRE );
		// autoRaise is switched off before joining table 5, which test g then only watches.
		ImageSlicer.settings.autoRaise = false;
		join( 5 );
	}
	
	@Test
	public void gAFullTableIsWatched() throws Exception
	{
		// Watching hides the start button. The wait for lastPlayed to change shows that plays
		// still arrive while watching.
		assertTrue( game().watching );
		assertFalse( table.actionButtons[0].visible );
		final int last = game().lastPlayed;
		Emulator.waitFor( "a play", new Emulator.Condition() { public boolean holds() {
			return game().lastPlayed != last; } } );
		menu( 6 );
		// Exit while watching asks about leaving the watch, and LEFT_SOFT returns to the room.
		assertTrue( Emulator.boxText().contains( "退出旁观" ) );
		Emulator.press( Emulator.LEFT_SOFT );
		Emulator.waitForScreen( GameHost.class );
	}
	
	@Test
	public void hMatchRoundsKeepThePlayer() throws Exception
	{
		// With a match set and a fresh login through login(false, true), exit at the next table
		// shows the match box, and RIGHT_SOFT keeps the seat.
		ImageSlicer.settings.setMatch( "新手赛" );
		ImageSlicer.app.login( false, true );
		join( 2 );
		menu( 6 );
		assertTrue( Emulator.boxText().contains( "您还没有玩够比赛的盘数" ) );
		Emulator.press( Emulator.RIGHT_SOFT );
		Emulator.waitForScreen( TableCanvas.class );
	}
}
