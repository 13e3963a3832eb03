/*
 * Unpacks the join answer's big-endian ints at offsets 12, 16, 20 and 24 into public fields; any
 * nonzero int at 20 means the player only watches.
 */
package unnamed;

/**
 * The server's answer to joining a table.
 */
public final class Move
{
	/* this player's seat at the table, 1 to 4; the seat watched for a watcher */
	public int seat;
	public int table;
	public boolean watching;
	/* rounds of the match still to play before the player may leave */
	public int roundsLeft;
	
	public Move( Packet p )
	{
		seat = p.getInt( 12 );
		table = p.getInt( 16 );
		watching = p.getInt( 20 ) != 0;
		roundsLeft = p.getInt( 24 );
	}
}
