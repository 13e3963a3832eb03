/*
 * Implemented by screens that take the server's packets first; the id passed is the int at offset
 * 0.
 */
package unnamed;

/**
 * Receives the server's packets. Returning false hands the packet on to the room.
 */
public interface PacketListener
{
	public boolean onPacket( int id, Packet p );
}
