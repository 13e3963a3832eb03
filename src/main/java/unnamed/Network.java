/*
 * Owns one stream connection. The constructor opens it and starts run on a reader thread. send
 * writes length-prefixed packets under the object lock, and readPacket blocks on that lock until
 * run publishes an answer whose id matches. The last received packet, reply, is read and written
 * only under the lock. close clears open and wakes every waiter, so none sleeps after the
 * connection ends.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The one connection to the game server. On the socket every packet is preceded by its whole
 * length. A reader thread hands each packet to the listener, and to the room when the listener
 * returns false.
 */
public final class Network implements Runnable
{
	public PacketListener listener;
	
	private StreamConnection socket;
	private DataInputStream in;
	private DataOutputStream out;
	private boolean open;
	private Packet reply;
	
	/**
	 * Connects to url; when that fails the connection stays closed and every send fails.
	 */
	public Network( String url )
	{
		try {
			socket = (StreamConnection)Connector.open( url );
			in = socket.openDataInputStream();
			out = socket.openDataOutputStream();
			open = true;
		} catch( Exception e ) {
			// No reader thread is started when opening fails, so open stays false and readPacket
			// returns false at once.
			return;
		}
		
		new Thread( this ).start();
	}
	
	public final boolean isOpen()
	{
		return open;
	}
	
	/**
	 * Sends one packet; false when the connection is closed or the write fails. The timeout is
	 * kept for the callers: a write does not wait for an answer.
	 */
	public final synchronized boolean send( Packet p, int timeout )
	{
		if( !open )
			return false;
		
		try {
			// The four-byte length goes first because the reader on the other end, like run here,
			// needs it to size its buffer before the bytes arrive.
			out.writeInt( p.data.length );
			out.write( p.data );
			out.flush();
		} catch( IOException e ) {
			// A failed write closes the whole connection, not just this send.
			close();
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Waits up to ten seconds for the answer to p and copies it into p. The answer also goes to
	 * the listeners as every packet does.
	 */
	public final boolean readPacket( Packet p )
	{
		// An answer carries its request's id with the top bit set, so the request 0x01000002 is
		// answered by 0x81000002.
		int id = p.getInt( 0 ) | 0x80000000;
		long end = System.currentTimeMillis() + 10000L;
		
		synchronized( this ) {
			// This loops because notifyAll fires for every packet and for close; only a matching
			// id, a closed connection or the deadline ends the wait.
			while( open && (null == reply || reply.getInt( 0 ) != id) ) {
				long left = end - System.currentTimeMillis();
				
				if( left <= 0 )
					return false;
				
				try {
					wait( left );
				} catch( InterruptedException e ) { }
			}
			
			// This is also reached when close ended the wait, so the id is checked again before
			// copying.
			if( null == reply || reply.getInt( 0 ) != id )
				return false;
			
			// The answer's buffer replaces p's, so p may be smaller than the answer, as an
			// eight-byte request is.
			p.data = reply.data;
		}
		
		return true;
	}
	
	public final void run()
	{
		try {
			while( open ) {
				Packet p = new Packet( in.readInt() );
				
				in.readFully( p.data );
				
				int id = p.getInt( 0 );
				// The listener is read once, so another thread swapping it between the null check
				// and the call cannot make the call go to null.
				PacketListener l = listener;
				
				if( null == l || !l.onPacket( id, p ) )
					ImageSlicer.app.roomScreen.onPacket( id, p );
				
				// The packet is published only after the listeners have run, so a readPacket
				// caller sees it after the screens have handled it.
				synchronized( this ) {
					reply = p;
					notifyAll();
				}
			}
		} catch( Exception e ) {
			// Any read failure, including the end of the stream, closes the connection and ends
			// the thread.
			close();
		}
	}
	
	public final void close()
	{
		synchronized( this ) {
			// Waking the waiters here makes a blocked readPacket return false at once instead of
			// waiting out its deadline.
			open = false;
			notifyAll();
		}
		
		try {
			if( null != socket )
				socket.close();
		} catch( Exception e ) { }
		
		// The app's shared connection is cleared only while it is still this one, so a newer
		// connection is left in place.
		if( ImageSlicer.app.connection == this )
			ImageSlicer.app.connection = null;
	}
}
