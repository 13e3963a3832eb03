/*
 * Checks how a repeated login picks its path from the shared Preferences. After the first start
 * has registered, each YES on dialog 5 logs in again. Before each login the test clears the
 * session, then also the account, so the next branch is forced. Every login finishes later, so
 * waiting on loginCount keeps the steps in order.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * Login through the room: the first start registers, and the stored settings choose between a
 * new account (state 9), the stored account (state 0) and the stored session.
 */
public class LoginTest
{
	@Test
	public void storedSettingsChooseTheLogin() throws Exception
	{
		Emulator.start( true );
		GameScreen menu = Emulator.loginToMenu();
		Preferences s = ImageSlicer.settings;
		
		// the first start registered a new account and kept what the answer carries
		assertEquals( 11, s.accountData.length );
		assertEquals( 16, s.sessionData.length );
		assertEquals( 1, s.loginCount );
		assertNotNull( s.exitImageData );
		assertEquals( -1, ImageSlicer.app.roomScreen.state );
		// Kept so the later logins can be compared against the account the first start stored.
		byte[] account = s.accountData;
		
		// a stored session resumes the same account
		menu.onDialogResult( MessageBox.YES, 5 );
		Emulator.waitFor( "the resumed login", loginCount( 2 ) );
		assertArrayEquals( account, s.accountData );
		
		// without a session, state 0 logs in with the stored account
		s.sessionData = null;
		menu.onDialogResult( MessageBox.YES, 5 );
		assertEquals( 0, ImageSlicer.app.roomScreen.state );
		Emulator.waitFor( "the account login", loginCount( 3 ) );
		assertArrayEquals( account, s.accountData );
		
		// without an account, state 9 registers a new one
		s.accountData = null;
		menu.onDialogResult( MessageBox.YES, 5 );
		assertEquals( 9, ImageSlicer.app.roomScreen.state );
		Emulator.waitFor( "the new account", loginCount( 4 ) );
		// This is compared as Strings because assertArrayEquals has no not-equal form. A new
		// registration must yield different account bytes.
		assertFalse( new String( account ).equals( new String( s.accountData ) ) );
		Emulator.waitForMenu();
	}
	
	/**
	 * Builds a condition for Emulator.waitFor that holds once the shared settings have counted n
	 * logins. n is final so the anonymous class can read it.
	 */
	private static Emulator.Condition loginCount( final int n )
	{
		return new Emulator.Condition() { public boolean holds() {
			return ImageSlicer.settings.loginCount == n; } };
	}
}
