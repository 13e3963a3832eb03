/*
 * Drives a login while no server answers. The retry box comes up, and YES fails a second time. The
 * server is then started and YES reaches the menu. Last, a loginFailed box is raised directly and
 * answered NO, and the test waits for the MIDlet to end. Each key press waits on the emulator's
 * screen first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * With the server away, a login shows the retry box (dialog 5): YES tries again, NO quits.
 */
public class LoginFailureTest
{
	@Test
	public void retryAfterTheServerComesBackThenQuit() throws Exception
	{
		Emulator.start( false );
		Emulator.waitFor( "the splash", new Emulator.Condition() { public boolean holds() {
			return Emulator.pixel( 2, 2 ) == 0x305070; } } );
		Emulator.press( Emulator.FIRE );
		Emulator.waitForScreen( MessageBox.class );
		final MessageBox first = (MessageBox)Emulator.current();
		assertEquals( "登录失败", Emulator.field( first, "title" ) );
		
		// YES while the server is still away: the login fails again
		Emulator.press( Emulator.LEFT_SOFT );
		Emulator.waitFor( "a second box", new Emulator.Condition() { public boolean holds() {
			// Comparing against first is what proves a new box was shown, not the first one still
			// on screen.
			return Emulator.current() instanceof MessageBox && Emulator.current() != first; } } );
		
		// The server starts only after the second failure, so the next YES is the one that gets
		// through.
		Emulator.startServer();
		Emulator.press( Emulator.LEFT_SOFT );
		Emulator.waitForMenu();
		
		// NO on the box quits the MIDlet
		ImageSlicer.app.roomScreen.loginFailed();
		Emulator.waitForScreen( MessageBox.class );
		Emulator.press( Emulator.RIGHT_SOFT );
		Emulator.waitFor( "the MIDlet to end", new Emulator.Condition() { public boolean holds() {
			return org.microemu.MIDletBridge.getCurrentMIDlet() != ImageSlicer.app; } } );
	}
}
