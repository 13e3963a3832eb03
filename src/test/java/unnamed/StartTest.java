/*
 * Starts the MIDlet once, without the flag the login tests pass, and checks the splash. It then
 * tests the static helpers the start depends on: key mapping, Packet field layout, image pack
 * loading and slicing, and saving Preferences. Apart from the splash test, each test calls
 * ImageSlicer, Packet or Preferences directly and reads nothing from the screen.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start: the MIDlet reaches the splash through GameScreen, and the rules it rests on.
 */
public class StartTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Emulator.start( false );
	}
	
	@Test
	public void startReachesTheSplash() throws Exception
	{
		Emulator.waitForScreen( GameScreen.class );
		// the splash image (a flat 0x305070) with the title (0xC03020) centred near the bottom
		Emulator.waitFor( "the splash", new Emulator.Condition() { public boolean holds() {
			return Emulator.pixel( 2, 2 ) == 0x305070; } } );
		assertEquals( 0xC03020, Emulator.pixel( 88, 204 - 10 - 20 ) );
		assertTrue( Preferences.loaded );
	}
	
	@Test
	public void rawKeysMapToTheGameKeys()
	{
		// The raw codes -1 to -8 map in order to up, down, left, right, fire, 21, 22 and back. The
		// character codes 50, 42 and 35 ('2', '*' and '#') pass through unchanged.
		int[] raw = { -1, -2, -3, -4, -5, -6, -7, -8, 50, 42, 35 };
		int[] game = { Widget.KEY_UP, Widget.KEY_DOWN, Widget.KEY_LEFT, Widget.KEY_RIGHT,
			Widget.ACTION_FIRE, 21, 22, Widget.ACTION_BACK, 50, 42, 35 };
		
		for( int i = 0; i < raw.length; ++i )
			assertEquals( game[i], ImageSlicer.mapKey( raw[i] ) );
	}
	
	@Test
	public void packetFieldsAreBigEndianAndTextEndsAtZero()
	{
		Packet p = new Packet( 40 );
		
		// putInt is big-endian: 0x0300003C reads back as the bytes 3, 0, 0, 0x3C. After putShort
		// of 0x1234, getByte(16) gives the high byte, 0x12.
		p.putInt( 0, 0x0300003C );
		p.putShort( 16, (short)0x1234 );
		// The string gets 12 bytes at offset 20. Reading 20 bytes back runs to the packet's end at
		// 40, yet it stops at the first zero, so the text returns intact.
		p.putString( 20, "邀请13", 12 );
		assertArrayEquals( new byte[] { 3, 0, 0, 0x3C }, p.getBytes( 0, 4 ) );
		assertEquals( 0x12, p.getByte( 16 ) );
		assertEquals( 0x0300003C, p.getInt( 0 ) );
		assertEquals( "邀请13", p.getString( 20, 20 ) );
		// A negative int in the last four bytes, 36 to 39, checks that the sign survives and that
		// the write fits the 40-byte packet.
		p.putInt( 36, -2 );
		assertEquals( -2, p.getInt( 36 ) );
	}
	
	@Test
	public void imagePacksLoadAndSlice()
	{
		// gameres.png is read as a pack of 12 images, and pack[1] is the card sheet.
		Image[] pack = ImageSlicer.loadImages( getClass().getResourceAsStream( "/gameres.png" ) );
		Image sheet = pack[1];
		
		assertEquals( 12, pack.length );
		// 14 x 4 card cells of 15 px width
		assertEquals( 14 * 15, sheet.getWidth() );
		assertEquals( sheet.getHeight(), ImageSlicer.loadImage( getClass().getResourceAsStream( "/gameres.png" ), 1 ).getHeight() );
		// Index 12 is one past the last image, so loadImage returns null. splash.png is a plain
		// image, not a pack, so loadImages returns null.
		assertNull( ImageSlicer.loadImage( getClass().getResourceAsStream( "/gameres.png" ), 12 ) );
		assertNull( ImageSlicer.loadImages( getClass().getResourceAsStream( "/splash.png" ) ) );
		
		// cells is indexed [column][row]: 14 columns of 4 rows, each cell 15 wide and a quarter of
		// the sheet high.
		Image[][] cells = ImageSlicer.sliceGrid( sheet, 15, sheet.getHeight() / 4, 14, 4 );
		assertEquals( 14, cells.length );
		assertEquals( 15, cells[13][3].getWidth() );
		
		// the six 80 x 24 menu buttons: the second row is the first with the overlay over it
		Image[] splash = ImageSlicer.loadImages( getClass().getResourceAsStream( "/splashres.png" ) );
		// The sixth argument lays splash[5] over the second row. At pixel 40, 12 of button 5, the
		// focused cell differs from the normal one and matches the overlay once alpha is masked
		// off.
		Image[][] buttons = ImageSlicer.sliceGrid( splash[6], 80, 24, 6, 2, splash[5] );
		int[] normal = new int[1], focused = new int[1], overlay = new int[1];
		buttons[5][0].getRGB( normal, 0, 1, 40, 12, 1, 1 );
		buttons[5][1].getRGB( focused, 0, 1, 40, 12, 1, 1 );
		splash[5].getRGB( overlay, 0, 1, 40, 12, 1, 1 );
		assertTrue( normal[0] != focused[0] );
		assertEquals( overlay[0] & 0xFFFFFF, focused[0] & 0xFFFFFF );
	}
	
	@Test
	public void settingsAreKeptAcrossARestart()
	{
		Preferences p = new Preferences();
		
		p.accountData = "13900001234".getBytes();
		p.loginCount = 3;
		p.chatEnabled = false;
		p.setMatch( "新手赛" );
		// save(true) must persist the values so that a new instance reads them back with load().
		// sessionData was never set, so it loads as null.
		p.save( true );
		assertTrue( Preferences.isInitialized() );
		
		Preferences q = new Preferences();
		q.load();
		assertArrayEquals( p.accountData, q.accountData );
		assertEquals( 3, q.loginCount );
		assertEquals( false, q.chatEnabled );
		assertEquals( "新手赛", q.getMatch() );
		assertNull( q.sessionData );
	}
}
