/*
 * Wraps a byte array and reads and writes big-endian ints and shorts, raw bytes, and fixed-width
 * UTF-8 text fields at given offsets. No method checks bounds, so an offset past the array throws.
 */
package unnamed;

/**
 * A message to or from the server: a byte buffer with big-endian fields. Every packet holds its
 * id at 0 and the length of its body at 4.
 */
public final class Packet
{
	public byte[] data;
	
	public Packet( int size )
	{
		data = new byte[ size ];
	}
	
	public Packet( byte[] _data )
	{
		data = _data;
	}
	
	public final void putInt( int offset, int value )
	{
		data[ offset ] = (byte)( value >> 24 );
		data[ offset + 1 ] = (byte)( value >> 16 );
		data[ offset + 2 ] = (byte)( value >> 8 );
		data[ offset + 3 ] = (byte)value;
	}
	
	public final void putShort( int offset, short value )
	{
		data[ offset ] = (byte)( value >> 8 );
		data[ offset + 1 ] = (byte)value;
	}
	
	public final void putBytes( int offset, byte[] bytes, int length )
	{
		System.arraycopy( bytes, 0, data, offset, length );
	}
	
	public final int getInt( int offset )
	{
		// Each byte is masked with 0xFF before shifting so a negative byte does not spread its
		// sign; the bytes 0x00 0x00 0x01 0xFF give 511.
		return ( (data[ offset ] & 0xFF) << 24 ) | ( (data[ offset + 1 ] & 0xFF) << 16 )
			| ( (data[ offset + 2 ] & 0xFF) << 8 ) | ( data[ offset + 3 ] & 0xFF );
	}
	
	public final byte getByte( int offset )
	{
		return data[ offset ];
	}
	
	public final byte[] getBytes( int offset, int length )
	{
		byte[] b = new byte[ length ];
		
		System.arraycopy( data, offset, b, 0, length );
		
		return b;
	}
	
	/**
	 * Reads UTF-8 text of at most length bytes, ending at the first zero byte.
	 */
	public final String getString( int offset, int length )
	{
		int end = offset;
		
		// The scan stops at the field width, at the array end or at a zero byte; with offset 12
		// and length 20, at most bytes 12 to 31 are scanned.
		while( end < offset + length && end < data.length && data[ end ] != 0 )
			++end;
		
		return ImageSlicer.decodeString( data, offset, end - offset );
	}
	
	/**
	 * Writes text as UTF-8, cut to length bytes; the rest of the field stays zero.
	 */
	public final void putString( int offset, String text, int length )
	{
		byte[] b = ImageSlicer.encodeString( text );
		
		// No terminator is written, so a text that fills the field has no zero after it, and
		// getString then relies on its length bound.
		putBytes( offset, b, Math.min( b.length, length ) );
	}
}
