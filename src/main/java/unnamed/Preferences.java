/*
 * Keeps the settings in memory and copies them to and from a single record. load reads the fields
 * in a fixed order and save writes the same fields in the same order, so a field added to one must
 * go at the same place in the other. A byte array is stored as its length followed by its bytes,
 * and the optional match as a flag followed by its text.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * The settings, kept as one record in the RecordStore "settings".
 */
public final class Preferences
{
	private static final String STORE = "settings";
	
	/**
	 * load sets this even when reading failed or nothing was stored.
	 */
	public static boolean loaded = false;
	public static boolean soundEnabled = true;
	public static boolean firstOption = true;
	
	/* the login account (11 bytes) and the session that resumes it (16 bytes) */
	public byte[] accountData;
	public byte[] sessionData;
	public int loginCount;
	public boolean showBadge;
	public boolean secondOption = true;
	public boolean chatEnabled = true;
	public boolean autoRaise;
	public boolean allowWatch = true;
	/* the exit screen's image and address, from the login answer */
	public byte[] exitImageData;
	public byte[] exitUrlData;
	
	/* the game account and the chosen match */
	private String account = "";
	private String match;
	
	public static boolean isInitialized()
	{
		// MIDP gives null rather than an empty array when the suite has no record stores, hence
		// the null guard in the loop.
		String[] names = RecordStore.listRecordStores();
		
		for( int i = 0; null != names && i < names.length; ++i ) {
			if( STORE.equals( names[i] ) )
				return true;
		}
		
		return false;
	}
	
	public final String getAccount()
	{
		return account;
	}
	
	public final void setAccount( String a )
	{
		account = a;
	}
	
	public final String getMatch()
	{
		return match;
	}
	
	public final void setMatch( String m )
	{
		match = m;
	}
	
	/**
	 * Reads the stored settings, or keeps the defaults when none are stored, then sets loaded.
	 */
	public final void load()
	{
		RecordStore rs = null;
		
		try {
			if( isInitialized() ) {
				// Passing false means load only opens an existing store and never creates one.
				rs = RecordStore.openRecordStore( STORE, false );
				// The settings are always record 1, which the first save creates.
				DataInputStream in = new DataInputStream( new ByteArrayInputStream( rs.getRecord( 1 ) ) );
				
				accountData = readBytes( in );
				sessionData = readBytes( in );
				loginCount = in.readInt();
				showBadge = in.readBoolean();
				soundEnabled = in.readBoolean();
				firstOption = in.readBoolean();
				secondOption = in.readBoolean();
				chatEnabled = in.readBoolean();
				autoRaise = in.readBoolean();
				allowWatch = in.readBoolean();
				exitImageData = readBytes( in );
				exitUrlData = readBytes( in );
				account = in.readUTF();
				// The flag that save writes says whether a match text follows.
				match = in.readBoolean() ? in.readUTF() : null;
			}
		} catch( Exception e ) {
			// A damaged or short record leaves the fields read before the failure set and the rest
			// at their earlier values.
			e.printStackTrace();
		} finally {
			close( rs );
		}
		
		loaded = true;
	}
	
	/**
	 * Writes every setting; the callers' flag is kept for them and changes nothing.
	 */
	public final void save( boolean all )
	{
		RecordStore rs = null;
		
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream( bytes );
			
			writeBytes( out, accountData );
			writeBytes( out, sessionData );
			out.writeInt( loginCount );
			out.writeBoolean( showBadge );
			out.writeBoolean( soundEnabled );
			out.writeBoolean( firstOption );
			out.writeBoolean( secondOption );
			out.writeBoolean( chatEnabled );
			out.writeBoolean( autoRaise );
			out.writeBoolean( allowWatch );
			writeBytes( out, exitImageData );
			writeBytes( out, exitUrlData );
			out.writeUTF( account );
			// A flag precedes the match because writeUTF cannot write null.
			out.writeBoolean( null != match );
			if( null != match )
				out.writeUTF( match );
			
			byte[] b = bytes.toByteArray();
			
			// Passing true creates the store on the first save. A fresh store has no records, and
			// the first record added gets id 1, which load and later saves address.
			rs = RecordStore.openRecordStore( STORE, true );
			if( rs.getNumRecords() == 0 )
				rs.addRecord( b, 0, b.length );
			else
				rs.setRecord( 1, b, 0, b.length );
		} catch( Exception e ) {
			e.printStackTrace();
		} finally {
			close( rs );
		}
	}
	
	private static byte[] readBytes( DataInputStream in ) throws IOException
	{
		// A negative length marks a null array, as writeBytes writes it.
		int n = in.readInt();
		
		if( n < 0 )
			return null;
		
		byte[] b = new byte[ n ];
		
		in.readFully( b );
		
		return b;
	}
	
	private static void writeBytes( DataOutputStream out, byte[] b ) throws IOException
	{
		// Null is written as length -1 so that readBytes can give null back, while an empty array
		// is written as length 0 and read back as an empty array.
		out.writeInt( null == b ? -1 : b.length );
		if( null != b )
			out.write( b );
	}
	
	private static void close( RecordStore rs )
	{
		// Errors on close are swallowed so they cannot replace the outcome of load or save.
		try {
			if( null != rs )
				rs.closeRecordStore();
		} catch( Exception e ) { }
	}
}
