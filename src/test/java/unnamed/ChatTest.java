/*
 * Drives one chat round trip end to end. The emulator joins the first table and starts a deal,
 * then a raw socket client joins as a watcher and exchanges lines with the MIDlet's chat window.
 * The test then checks that a line arriving while the window is closed raises the blinking alert.
 * It also checks that pressing '#' blocks lines and alerts until '#' is pressed again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import org.microemu.MIDletBridge;

/**
 * Chat between the MIDlet, playing at table 1, and a second client of the stand-in that watches
 * the table.
 */
public class ChatTest
{
	private DataInputStream in;
	private DataOutputStream out;
	
	/**
	 * Sends id with a at 8 and the text (or, for the join, the watch flag) from 12.
	 */
	private void send( int id, int a, String text ) throws Exception
	{
		// The packet is 112 bytes: the int a at 8 and up to 100 text bytes from 12, with the
		// length field at 4 left at zero.
		Packet p = new Packet( 112 );
		p.putInt( 0, id );
		p.putInt( 8, a );
		p.putString( 12, text, 100 );
		out.writeInt( p.data.length );
		out.write( p.data );
	}
	
	/**
	 * The next packet with the id that the watcher receives.
	 */
	private Packet receive( int id ) throws Exception
	{
		// Every packet with another id is skipped, so unrelated broadcasts from the server do not
		// disturb the checks.
		while( true ) {
			Packet p = new Packet( in.readInt() );
			in.readFully( p.data );
			if( p.getInt( 0 ) == id )
				return p;
		}
	}
	
	@Test
	public void playerAndWatcherSayLinesToEachOther() throws Exception
	{
		// "30" goes to the server after the port, as its robot delay according to startServer.
		Emulator.start( true, "30" );
		Emulator.enterRoom();
		final TableCanvas table = Emulator.join( 0 );
		Emulator.press( '0' );
		Emulator.waitFor( "the deal", new Emulator.Condition() { public boolean holds() {
			return ImageSlicer.app.roomScreen.game.playing; } } );
		
		// A second, raw client connects to the same server port to play the watcher.
		Socket watcher = new Socket( "127.0.0.1", Emulator.port );
		in = new DataInputStream( watcher.getInputStream() );
		out = new DataOutputStream( watcher.getOutputStream() );
		send( 0x01000001, 0, "" );
		// The answer's id is the request's id with the top bit set.
		receive( 0x81000001 );
		// The four text bytes read as the big-endian int 1 at offset 12. The answer's int at 20,
		// which Move reads as watching, must be 1.
		send( 0x02000002, 1, "\0\0\0\1" );
		assertEquals( 1, receive( 0x82000002 ).getInt( 20 ) );
		
		// 6 opens the window; a line said there reaches the watcher and the window itself
		Emulator.press( '6' );
		Emulator.waitForScreen( Form.class );
		Form form = (Form)Emulator.current();
		((TextField)form.get( form.size() - 1 )).setString( "你好" );
		// The command is fired through MicroEmulator's display access, as a soft key would fire
		// it, with the command object read from the window's private field.
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(
			(Command)Emulator.field( table.chatWindow, "sendCommand" ), form );
		// The watcher gets the line back in a packet with its text at 28.
		assertEquals( "你好", receive( 0x82100008 ).getString( 28, 100 ) );
		Emulator.waitFor( "the line in the window", new Emulator.Condition() { public boolean holds() {
			// Two items means one line is shown besides the input field, which is the form's last
			// item.
			return table.chatWindow != null && ((Form)Emulator.current()).size() == 2; } } );
		assertFalse( table.chatAlert );
		
		// closed, a watcher's line raises the blinking alert
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(
			(Command)Emulator.field( table.chatWindow, "backCommand" ), form );
		Emulator.waitForScreen( TableCanvas.class );
		assertFalse( table.chatOpen );
		send( ChatWindow.CHAT, 1, "再见" );
		Emulator.waitFor( "the alert", new Emulator.Condition() { public boolean holds() {
			return table.chatAlert; } } );
		Emulator.waitFor( "the icon shown", new Emulator.Condition() { public boolean holds() {
			// Waiting for the colour at (170, 5) to appear and then to vanish shows the icon
			// blinks rather than stays lit.
			return Emulator.pixel( 170, 5 ) == 0xFF6000; } } );
		Emulator.waitFor( "the icon hidden", new Emulator.Condition() { public boolean holds() {
			return Emulator.pixel( 170, 5 ) != 0xFF6000; } } );
		
		// # blocks chat: no more lines or alerts, and 聊天室 says that chat is blocked
		Emulator.press( '#' );
		assertFalse( ImageSlicer.settings.chatEnabled || table.chatAlert );
		send( ChatWindow.CHAT, 1, "还在吗" );
		// Half a second gives the reader thread time to handle the line before the test checks
		// that no alert came.
		Thread.sleep( 500 );
		assertFalse( table.chatAlert );
		Emulator.press( '6' );
		Emulator.waitForBox( "聊天功能已被屏蔽" );
		Emulator.press( Emulator.RIGHT_SOFT );
		// Pressing '#' again turns chat back on, so later tests in the same emulator start with
		// chat enabled.
		Emulator.press( '#' );
		assertTrue( ImageSlicer.settings.chatEnabled );
		watcher.close();
	}
}
