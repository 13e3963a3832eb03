/*
 * Sets up one emulated phone for all the tests in a JVM. start picks a free port and can launch
 * the GameServer source file as a separate java process on it. It then writes a JAD naming that
 * address, boots the MIDlet headless and waits until its display exists. The other helpers drive
 * the phone from the test thread by injecting key codes and commands through MIDletBridge. They
 * read its state through reflection into private fields or by painting the current screen, with
 * waitFor as the shared polling loop.
 */
package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the stand-in server and the MIDlet in MicroEmulator's Headless mode, once per test JVM,
 * and drives it by raw key codes.
 */
public final class Emulator
{
	/**
	 * Negative codes stand for the arrows, fire and soft keys; numeric keys are pressed by their
	 * character, such as '6'.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	
	public static int port;
	private static Process server;
	
	public static synchronized void start( boolean withServer, String... serverArgs ) throws Exception
	{
		// Later calls return at once, so every test class shares the MIDlet, its settings and its
		// connection state from the first call.
		if( null != ImageSlicer.app )
			return;
		
		// Binding port 0 lets the system choose a free port, which is released at once so the
		// server or a test can bind it.
		ServerSocket free = new ServerSocket( 0 );
		port = free.getLocalPort();
		free.close();
		if( withServer )
			startServer( serverArgs );
		
		File jad = new File( "target/test.jad" );
		FileWriter w = new FileWriter( jad );
		// The JAD sets Game-Server to a socket address on the chosen local port.
		w.write( "MIDlet-1: Sevens, , room.GLWorld\nMIDlet-Name: Sevens\nMIDlet-Vendor: Sevens\n"
			+ "MIDlet-Version: 1.0.0\nGame-Server: socket://127.0.0.1:" + port + "\n" );
		w.close();
		System.setProperty( "java.awt.headless", "true" );
		// With in-memory RMS the settings never outlive a run, and the system class loader lets
		// the tests reach the MIDlet's classes and statics directly.
		Headless.main( new String[] { "--rms", "memory", "--appclassloader", "system",
			"--propertiesjad", jad.getPath(), "room.GLWorld" } );
		waitFor( "the MIDlet to start", new Condition() { public boolean holds() {
			return null != ImageSlicer.app && null != ImageSlicer.app.display; } } );
	}
	
	/**
	 * Starts the stand-in; args after the port are its robot delay and the seed of its deals.
	 */
	public static void startServer( String... args ) throws Exception
	{
		String[] command = new String[ 4 + args.length ];
		command[0] = "java";
		command[1] = "-Djava.awt.headless=true";
		// The server runs as a single source file, which needs a java launcher that accepts source
		// files.
		command[2] = "stubs/GameServer.java";
		command[3] = "" + port;
		System.arraycopy( args, 0, command, 4, args.length );
		server = new ProcessBuilder( command )
			.redirectErrorStream( true ).redirectOutput( new File( "target/stand-in-" + port + ".log" ) ).start();
		// The hook destroys the server process when the test JVM exits.
		Runtime.getRuntime().addShutdownHook( new Thread() { public void run() { stopServer(); } } );
		// The server counts as ready once a plain TCP connect succeeds; each probe connection is
		// closed right away.
		waitFor( "the stand-in server", new Condition() { public boolean holds() {
			try {
				new Socket( "127.0.0.1", port ).close();
				return true;
			} catch( Exception e ) {
				return false;
			}
		} } );
	}
	
	/**
	 * A private field of the program's object, read for a check.
	 */
	public static Object field( Object o, String name ) throws Exception
	{
		// getDeclaredField finds only fields declared on the object's own class, not inherited
		// ones, and an int field comes back boxed as an Integer.
		java.lang.reflect.Field f = o.getClass().getDeclaredField( name );
		
		f.setAccessible( true );
		
		return f.get( o );
	}
	
	/**
	 * Shows the splash's way on: a key on the splash logs in and reaches the menu.
	 */
	public static GameScreen loginToMenu() throws Exception
	{
		waitFor( "the splash", new Condition() { public boolean holds() {
			// The splash is recognised by the colour 0x305070 at pixel (2, 2).
			return pixel( 2, 2 ) == 0x305070; } } );
		press( FIRE );
		waitForMenu();
		
		return ImageSlicer.app.menu;
	}
	
	/**
	 * From the menu, enter (button 1) leads to the room.
	 */
	public static void enterRoom() throws Exception
	{
		loginToMenu();
		press( DOWN );
		press( FIRE );
	}
	
	/**
	 * In the room, chooses table i and waits for it.
	 */
	public static TableCanvas join( int i ) throws Exception
	{
		waitFor( "the tables", new Condition() { public boolean holds() {
			try {
				// Any reflection failure counts as not yet, and the polling goes on.
				return current() instanceof GameHost && ((int[][])field( current(), "tables" )).length > 0;
			} catch( Exception e ) {
				return false;
			}
		} } );
		// The selection is moved back to the first table before counting i steps down, whatever it
		// was before.
		while( ((Integer)field( ImageSlicer.app.roomScreen, "selected" )).intValue() > 0 )
			press( UP );
		for( int n = 0; n < i; ++n )
			press( DOWN );
		press( FIRE );
		waitForScreen( TableCanvas.class );
		
		return (TableCanvas)current();
	}
	
	public static void waitForMenu() throws Exception
	{
		waitFor( "the menu", new Condition() { public boolean holds() {
			try {
				// Both must hold: the menu is shown and its private active flag is true.
				return current() == ImageSlicer.app.menu && Boolean.TRUE.equals( field( ImageSlicer.app.menu, "active" ) );
			} catch( Exception e ) {
				return false;
			}
		} } );
	}
	
	/**
	 * Waits for a message box and gives its text.
	 */
	public static String boxText() throws Exception
	{
		waitForScreen( MessageBox.class );
		// lines is read through its toString, so the text is matched whatever type holds it.
		return field( current(), "lines" ).toString();
	}
	
	/**
	 * Waits for a message box whose text holds part.
	 */
	public static void waitForBox( final String part ) throws Exception
	{
		waitFor( "a box with " + part, new Condition() { public boolean holds() {
			try {
				return current() instanceof MessageBox && field( current(), "lines" ).toString().indexOf( part ) >= 0;
			} catch( Exception e ) {
				return false;
			}
		} } );
	}
	
	public static void stopServer()
	{
		if( null != server )
			server.destroy();
		server = null;
	}
	
	public interface Condition
	{
		boolean holds();
	}
	
	public static void waitFor( String what, Condition c ) throws Exception
	{
		// The default limit is thirty seconds.
		waitFor( what, c, 30000L );
	}
	
	public static void waitFor( String what, Condition c, long millis ) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		
		// The condition is tested before the clock, so a condition that already holds never times
		// out; between tests the loop sleeps 50 ms.
		while( !c.holds() ) {
			if( System.currentTimeMillis() > end )
				throw new AssertionError( "timed out waiting for " + what );
			Thread.sleep( 50L );
		}
	}
	
	public static Displayable current()
	{
		return ImageSlicer.app.display.getCurrent();
	}
	
	public static void waitForScreen( final Class type ) throws Exception
	{
		waitFor( type.getName(), new Condition() { public boolean holds() {
			return type.isInstance( current() ); } } );
	}
	
	/**
	 * Presses and releases a key on the shown screen, as the phone's keypad does.
	 */
	public static void press( int code ) throws Exception
	{
		// Both a press and a release are sent so screens that act on either see the key, and the
		// 100 ms pause lets the MIDlet handle it before the next step.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed( code );
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased( code );
		Thread.sleep( 100L );
	}
	
	/**
	 * The colour of one pixel of the shown screen, painted into an image.
	 */
	public static int pixel( int x, int y )
	{
		// paint draws the current screen into this 176 by 204 off-screen image, which the pixel is
		// then read from.
		Image img = Image.createImage( 176, 204 );
		Graphics g = img.getGraphics();
		
		MIDletBridge.getMIDletAccess().getDisplayAccess().paint( g );
		
		int[] rgb = new int[1];
		img.getRGB( rgb, 0, 1, x, y, 1, 1 );
		
		// The alpha byte is dropped so results compare with plain 0xRRGGBB constants.
		return rgb[0] & 0xFFFFFF;
	}
}
