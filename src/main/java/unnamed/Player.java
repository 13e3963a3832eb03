/*
 * Holds one seat's state as public fields that the screens fill from the server's packets. A new
 * Player starts with empty texts, and room is -1 before any table is known.
 */
package unnamed;

/**
 * One seat's player as the server describes it; ImageSlicer.session is this player's own.
 */
public final class Player
{
	public String name = "";
	/* the text that the user screen shows; empty for a free seat */
	public String info = "";
	public int avatarIndex;
	/* 0 free, 1 seated, 2 ready, 5 played by the server */
	public int status;
	/* 1 when watchers may see this player's folded cards */
	public int allowWatch;
	public int foldedCount;
	public int roundPoints;
	/* the table that this player sits at or watches */
	public int room = -1;
}
