/*
 * Tests the main menu after a single login made in @BeforeClass. The methods run in name order,
 * which matters because the z-prefixed exit test ends the shared MIDlet. Each test puts the focus
 * back with setActive(true), moves it with key codes, and reads selectedIndex and buttons through
 * Emulator.field. showBadge is changed on the shared Preferences and restored within its own test,
 * because focus() assumes button 0 is on top.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu's own jobs, driven by key codes after the login.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class MenuTest
{
	/**
	 * Set once by login() and shared by every test. A test starts from whatever state the last one
	 * left unless it calls focus().
	 */
	private static GameScreen menu;
	
	@BeforeClass
	public static void login() throws Exception
	{
		Emulator.start( true );
		menu = Emulator.loginToMenu();
	}
	
	/**
	 * Starts from the menu as onReady leaves it and moves down to button i.
	 */
	private static void focus( int i ) throws Exception
	{
		// setActive(true) is relied on to put the focus back on the top button, which is 0 while
		// showBadge is set. That way i DOWN presses land on button i, as the assertion checks.
		menu.setActive( true );
		for( int n = 0; n < i; ++n )
			Emulator.press( Emulator.DOWN );
		assertEquals( i, selected() );
	}
	
	private static int selected() throws Exception
	{
		// selectedIndex is held as a Byte, so it is unwrapped to an int before it is compared.
		return ((Byte)Emulator.field( menu, "selectedIndex" )).intValue();
	}
	
	private static Widget button( int i ) throws Exception
	{
		return ((Button[])Emulator.field( menu, "buttons" ))[i];
	}
	
	@Test
	public void arrowsAnd2And8MoveWithAndWithoutTheBadge() throws Exception
	{
		// with the badge button 0 is on top and focused first
		assertTrue( ImageSlicer.settings.showBadge );
		assertEquals( 0, selected() );
		Emulator.press( Emulator.DOWN );
		assertEquals( 1, selected() );
		Emulator.press( '8' );
		assertEquals( 2, selected() );
		// '8' moved the focus down from 1 to 2. Here '2' moves it up to 1, and UP then reaches 0.
		Emulator.press( '2' );
		Emulator.press( Emulator.UP );
		assertEquals( 0, selected() );
		
		// without it button 1 is on top: 1, 0, 2 from the top, and up from 1 wraps to exit (5)
		ImageSlicer.settings.showBadge = false;
		// Calling setActive again makes the cleared flag take effect. The y comparison confirms
		// that button 1 now sits above button 0.
		menu.setActive( true );
		assertTrue( button( 1 ).getY() < button( 0 ).getY() );
		assertEquals( 1, selected() );
		Emulator.press( Emulator.DOWN );
		assertEquals( 0, selected() );
		Emulator.press( '8' );
		assertEquals( 2, selected() );
		Emulator.press( Emulator.UP );
		assertEquals( 0, selected() );
		// From 0, the first '2' reaches 1, which is the top. The second wraps around to the exit
		// button, 5.
		Emulator.press( '2' );
		Emulator.press( '2' );
		assertEquals( 5, selected() );
		// Restored and applied, so the later tests find button 0 on top as focus() expects.
		ImageSlicer.settings.showBadge = true;
		menu.setActive( true );
	}
	
	@Test
	public void badgeBlinks() throws Exception
	{
		// one blink loop, though the menu's onReady and showNotify both start it
		int loops = 0;
		// Counts every live TaskThread in the JVM whose id field is 11. Exactly one must exist, so
		// a second start must not spawn a second thread.
		for( Thread t : Thread.getAllStackTraces().keySet() )
			if( t instanceof TaskThread && Integer.valueOf( 11 ).equals( Emulator.field( t, "id" ) ) )
				++loops;
		assertEquals( 1, loops );
		// Samples one pixel in from button 1's x and button 0's y. Seeing 0xFF0000 there, then any
		// other colour, proves at least one on and off cycle.
		final int x = button( 1 ).getX(), y = button( 0 ).getY();
		
		Emulator.waitFor( "the badge shown", new Emulator.Condition() { public boolean holds() {
			return Emulator.pixel( x + 1, y + 1 ) == 0xFF0000; } } );
		Emulator.waitFor( "the badge hidden", new Emulator.Condition() { public boolean holds() {
			return Emulator.pixel( x + 1, y + 1 ) != 0xFF0000; } } );
	}
	
	@Test
	public void sideColumnOpensAndLeftClosesIt() throws Exception
	{
		focus( 0 );
		Emulator.press( Emulator.FIRE );
		// Firing button 0 shows buttons 6 and 7, disables the main column and moves the focus to
		// 6. LEFT must undo all three and return the focus to 0.
		assertTrue( button( 6 ).visible && button( 7 ).visible );
		assertFalse( button( 1 ).enabled );
		assertEquals( 6, selected() );
		Emulator.press( Emulator.DOWN );
		assertEquals( 7, selected() );
		Emulator.press( Emulator.LEFT );
		assertFalse( button( 6 ).visible );
		assertTrue( button( 1 ).enabled );
		assertEquals( 0, selected() );
	}
	
	@Test
	public void togglesFlip() throws Exception
	{
		// Captured first, so each assertion checks a flip relative to the stored value and not a
		// fixed value. firstOption is static, while secondOption belongs to the settings instance.
		boolean first = Preferences.firstOption, second = ImageSlicer.settings.secondOption;
		
		focus( 3 );
		Emulator.press( Emulator.FIRE );
		assertEquals( 8, selected() );
		// one button of each pair shows
		assertTrue( button( 8 ).visible != button( 9 ).visible );
		assertTrue( button( 10 ).visible != button( 11 ).visible );
		Emulator.press( Emulator.FIRE );
		assertEquals( !first, Preferences.firstOption );
		assertTrue( button( 8 ).visible != button( 9 ).visible );
		Emulator.press( Emulator.DOWN );
		Emulator.press( Emulator.FIRE );
		assertEquals( !second, ImageSlicer.settings.secondOption );
		// RIGHT hides all four toggle buttons and gives the focus back to button 3.
		Emulator.press( Emulator.RIGHT );
		assertFalse( button( 8 ).visible || button( 9 ).visible || button( 10 ).visible || button( 11 ).visible );
		assertEquals( 3, selected() );
	}
	
	@Test
	public void helpShowsTheRulesAndVersionAndGoesBack() throws Exception
	{
		focus( 4 );
		Emulator.press( Emulator.FIRE );
		String text = Emulator.boxText();
		assertTrue( text.contains( "四位玩家进行游戏" ) );
		assertTrue( text.contains( "1.0.0" ) );
		Emulator.press( Emulator.RIGHT_SOFT );
		Emulator.waitForMenu();
		// Going back keeps the focus on the help button rather than resetting it to the top.
		assertEquals( 4, selected() );
	}
	
	@Test
	public void zExitShowsTheExitScreenAndRightSoftQuits() throws Exception
	{
		focus( 5 );
		Emulator.press( Emulator.FIRE );
		// Must run last: quitting ends the MIDlet that every test in this class shares.
		assertTrue( menu.showExitScreen );
		assertNotNull( Emulator.field( menu, "exitImage" ) );
		// the exit image from the settings, with 进入 and 退出 over it
		assertEquals( 0x305070, Emulator.pixel( 88, 50 ) );
		Emulator.press( Emulator.RIGHT_SOFT );
		Emulator.waitFor( "the MIDlet to end", new Emulator.Condition() { public boolean holds() {
			return org.microemu.MIDletBridge.getCurrentMIDlet() != ImageSlicer.app; } } );
	}
}
