/*
 * Keeps one table's game as this player sees it and turns the server's pushes into changes on the
 * table canvas. onPacket is the entry point: a deal fills and sorts the hand, and a turn sets
 * whose move it is and whether this player must fold. A play extends a suit row or counts a fold,
 * and the end sets the scores. Plays and requests leave through the room canvas's send, and every
 * seat number from the server passes through screenSeat before use.
 */
package unnamed;

/**
 * The state of one table: the hand, the four suit rows, the seats and whose turn it is. The
 * server's packets arrive through the room's game field; plays, folds and requests go out from
 * here. Seats on screen: 0 right, 1 bottom (this player), 2 left, 3 top; play goes 1, 2, 3, 0.
 */
public final class GameState
{
	/* requests to the server */
	public static final int READY = 0x02000003;
	public static final int PLAY = 0x02000004;
	public static final int LEAVE = 0x02000005;
	public static final int EXIT_REQUEST = 0x02000006;
	public static final int EXIT_REPLY = 0x02000007;
	public static final int AUTO_EXIT = 0x02000008;
	public static final int WATCHABLE = 0x02000009;
	/* the server's pushes */
	public static final int SEAT = 0x82100001;
	public static final int DEAL = 0x82100002;
	public static final int TURN = 0x82100003;
	public static final int PLAYED = 0x82100004;
	public static final int END = 0x82100005;
	public static final int EXIT_ASK = 0x82100006;
	public static final int EXIT_DONE = 0x82100007;
	
	/**
	 * Card widgets of the hand row, filled by showHand.
	 */
	public Card[] handCards;
	/* per suit: [0] the lowest card of its row and [1] the highest; code -1 is an empty row */
	public Card[][] stacks;
	public Player[] players = new Player[4];
	/**
	 * Cards this player has folded this round, in the order folded.
	 */
	public int[] foldedCards = new int[13];
	public int lastPlayed = -1;
	public int exitRequests;
	public boolean roundFlag;
	public boolean watching;
	public boolean started;
	public boolean playing;
	public boolean foldMode;
	public int foldFocus = 1;
	
	private final TableCanvas table;
	/**
	 * Card codes held, as suit * 13 + rank, sorted ascending after a deal; only the first
	 * handCount entries are valid.
	 */
	private int[] hand = new int[13];
	private int handCount;
	/**
	 * Server seat of this player, 1 to 4; screenSeat turns the other seats around it.
	 */
	private int mySeat = 1;
	private int roundsLeft;
	
	public GameState( TableCanvas t )
	{
		table = t;
		for( int i = 0; i < 4; ++i )
			players[i] = new Player();
	}
	
	/**
	 * Takes the join answer and gives this player's seat, 1 to 4.
	 */
	public final int join( Move m )
	{
		mySeat = m.seat;
		watching = m.watching;
		roundsLeft = m.roundsLeft;
		started = false;
		playing = false;
		ImageSlicer.session.room = m.table;
		for( int i = 0; i < 4; ++i )
			players[i] = new Player();
		
		return m.seat;
	}
	
	/**
	 * The screen seat of a server seat, so that this player sits at the bottom.
	 */
	public final int screenSeat( int seat )
	{
		// Adding 8 keeps the value positive before the modulo. With mySeat 3: seat 3 gives 9 % 4 =
		// 1 (bottom), 4 gives 2 (left), 1 gives 3 (top) and 2 gives 0 (right).
		return ( seat - mySeat + 1 + 8 ) % 4;
	}
	
	public final void resetStacks()
	{
		Rect r = new Rect( 0, 0, TableCanvas.cellWidth, TableCanvas.cellHeight );
		
		for( int i = 0; i < 4; ++i ) {
			// Code -1 marks both ends of every row as empty, which isPlayable reads as a table
			// with nothing played.
			stacks[i][0].setCard( -1, r, true );
			stacks[i][1].setCard( -1, r, true );
		}
		lastPlayed = -1;
	}
	
	public final void resetRound()
	{
		for( int i = 0; i < 4; ++i )
			players[i].foldedCount = 0;
		handCount = 0;
		foldMode = false;
	}
	
	/**
	 * A 7 may always be played, except that the first card of a round is the spade 7 (code 6);
	 * any other card lies next to either end of its suit's row.
	 */
	public final boolean isPlayable( int card )
	{
		// Card 19 is suit 1, rank 6, the 7 of its suit.
		int suit = card / 13, rank = card % 13;
		boolean empty = true;
		
		for( int i = 0; i < 4; ++i )
			empty &= stacks[i][0].code == -1;
		
		if( empty )
			return card == 6;
		if( rank == 6 )
			return true;
		if( stacks[suit][0].code == -1 )
			return false;
		
		// With a row from 30 to 32, only 29 and 33 fit. A row end next to another suit's card
		// never matches, since the card is always of this row's suit.
		return card == stacks[suit][0].code - 1 || card == stacks[suit][1].code + 1;
	}
	
	/**
	 * The card that hint chooses: the first playable card, else the lowest to fold; -1 for an
	 * empty hand.
	 */
	public final int hintCard()
	{
		int lowest = -1;
		
		for( int i = 0; i < handCount; ++i ) {
			// The hand is sorted, so outside fold mode this is the lowest playable code.
			if( !foldMode && isPlayable( hand[i] ) )
				return hand[i];
			// In fold mode the card of lowest rank wins whatever its suit, and ties go to the
			// earlier card: a hand of 3 and 14 gives 14, which has rank 1.
			if( lowest == -1 || hand[i] % 13 < lowest % 13 )
				lowest = hand[i];
		}
		
		// Outside fold mode with nothing playable the result is -1.
		return foldMode ? lowest : -1;
	}
	
	public final void refreshSelection()
	{
		table.repaint();
	}
	
	/**
	 * Plays (or in fold mode folds) the selected card; a card that may not be played is refused
	 * with a notice and the turn goes on.
	 */
	public final boolean playSelected()
	{
		for( int i = 0; i < handCount; ++i ) {
			// Only the first card that is both selected and visible is played.
			if( handCards[i].selected && handCards[i].visible )
				return play( hand[i] );
		}
		
		return false;
	}
	
	private final boolean play( int card )
	{
		// Phase 1 means the bottom seat, this player, is to move.
		if( !playing || watching || table.phase != 1 )
			return false;
		
		if( !foldMode && !isPlayable( card ) ) {
			table.popupOpen = false;
			new MessageBox().showInfo( "提示", "这张牌现在不能出。", table );
			
			return false;
		}
		
		// The second int is 1 for a fold; the hand changes only when the server echoes the play
		// back as PLAYED.
		return send( PLAY, card, foldMode ? 1 : 0 );
	}
	
	public final void showHint()
	{
		int card = hintCard();
		
		// All selections are cleared first, so a hint of -1 leaves nothing selected.
		for( int i = 0; i < handCount; ++i )
			handCards[i].setSelected( false );
		for( int i = 0; i < handCount; ++i ) {
			if( hand[i] == card ) {
				handCards[i].requestFocus();
				handCards[i].setSelected( true );
			}
		}
		table.repaint();
	}
	
	/**
	 * When this player's time runs out, plays or folds the hint's card for them.
	 */
	public final void onTimeout()
	{
		if( playing && !watching && table.phase == 1 )
			play( hintCard() );
	}
	
	public final boolean sendReady()
	{
		return send( READY, 0, 0 );
	}
	
	public final void requestExit()
	{
		++exitRequests;
		send( EXIT_REQUEST, 0, 0 );
	}
	
	public final void autoExit()
	{
		send( AUTO_EXIT, 0, 0 );
	}
	
	public final void replyExit( boolean agree )
	{
		send( EXIT_REPLY, agree ? 1 : 0, 0 );
	}
	
	public final void setWatchable( boolean allow )
	{
		send( WATCHABLE, allow ? 1 : 0, 0 );
	}
	
	/**
	 * A player may leave at once while no round is played, and a watcher at any time.
	 */
	public final boolean leave( boolean force )
	{
		return force || watching || !playing;
	}
	
	/**
	 * A match with rounds still to play keeps the player at the table.
	 */
	public final boolean canExit()
	{
		return roundsLeft <= 0;
	}
	
	/**
	 * Leaves the table on the server when leaving is set, and ends the round here.
	 */
	public final void finish( boolean leaving )
	{
		if( leaving )
			send( LEAVE, 0, 0 );
		playing = false;
		started = false;
		// With game cleared, the room stops passing table packets here.
		ImageSlicer.app.roomScreen.game = null;
	}
	
	private final boolean send( int id, int a, int b )
	{
		return ImageSlicer.app.roomScreen.send( id, a, b );
	}
	
	/**
	 * Takes the server's pushes for this table; false for any other packet.
	 */
	public final boolean onPacket( int id, Packet p )
	{
		// Packet handling is locked on this object; the table's repaint runs after the lock is
		// released.
		synchronized( this ) {
			switch( id ) {
			case SEAT:
				// The seat is at 8, status at 12, avatar at 16, watch permission at 20, the name a
				// 20-character string at 24 and the info a 60-character one at 44.
				Player pl = players[ screenSeat( p.getInt( 8 ) ) ];
				pl.status = p.getInt( 12 );
				pl.avatarIndex = p.getInt( 16 );
				pl.allowWatch = p.getInt( 20 );
				pl.name = p.getString( 24, 20 );
				pl.info = p.getString( 44, 60 );
				// When this player's own seat reaches status 2, the ready button is turned off.
				if( screenSeat( p.getInt( 8 ) ) == 1 && !watching && pl.status == 2 )
					table.setReadyEnabled( false );
				break;
				
			case DEAL:
				resetRound();
				resetStacks();
				// One byte per card from offset 12; the resets come first so that no rows or fold
				// counts from the last round remain.
				handCount = p.getInt( 8 );
				for( int i = 0; i < handCount; ++i )
					hand[i] = p.getByte( 12 + i );
				sort();
				playing = true;
				started = true;
				table.roundActive = true;
				table.setReadyEnabled( false );
				showHand();
				break;
				
			case TURN:
				table.phase = screenSeat( p.getInt( 8 ) );
				table.resetTimer();
				boolean mine = table.phase == 1 && !watching;
				if( mine ) {
					// Fold mode holds only when no card in the hand can be played; with an empty
					// hand the loop does not run and it stays on.
					foldMode = true;
					for( int i = 0; i < handCount; ++i )
						foldMode &= !isPlayable( hand[i] );
					showHand();
				}
				table.updateActionButtons( mine, foldMode );
				break;
				
			case PLAYED:
				played( screenSeat( p.getInt( 8 ) ), p.getInt( 12 ), p.getInt( 16 ) != 0 );
				break;
				
			case END:
				StringBuffer sb = new StringBuffer( "本局结束，各家扣牌点数：" );
				String[] names = { "右", "下", "左", "上" };
				for( int s = 1; s <= 4; ++s ) {
					int d = screenSeat( s );
					// Points for server seat s are at 4 + 4s, that is offsets 8 to 20, and are
					// stored under the screen seat; the notice then lists them as right, bottom,
					// left, top.
					players[d].roundPoints = p.getInt( 4 + 4 * s );
					players[d].status = 1;
				}
				for( int d = 0; d < 4; ++d )
					sb.append( '\n' ).append( names[d] ).append( "（" ).append( players[d].name )
						.append( "）：" ).append( players[d].roundPoints );
				playing = false;
				started = false;
				table.updateActionButtons( false, false );
				table.showNotice( sb.toString() );
				break;
				
			case EXIT_ASK:
				if( !watching )
					new MessageBox().showConfirm( "退出请求", players[ screenSeat( p.getInt( 8 ) ) ].name
						+ " 请求退出游戏，您是否同意？", table, 3 );
				break;
				
			case EXIT_DONE:
				if( screenSeat( p.getInt( 8 ) ) == 1 && !watching ) {
					// A non-zero int at 12 means the exit was granted; the notice then reaches the
					// table as dialog 1.
					if( p.getInt( 12 ) != 0 )
						new MessageBox().showNotice( "提示", "您已退出游戏。", table, 1 );
					else
						new MessageBox().showInfo( "提示", "有玩家不同意您退出。", table );
				}
				break;
				
			default:
				return false;
			}
		}
		table.repaint();
		
		return true;
	}
	
	private final void played( int seat, int card, boolean fold )
	{
		if( fold ) {
			// Only this player's folded card codes are recorded; for other seats just the count
			// grows.
			if( seat == 1 )
				foldedCards[ players[1].foldedCount ] = card;
			++players[seat].foldedCount;
		} else {
			Card[] row = stacks[ card / 13 ];
			
			// The first card of a suit sets both ends. With a row from 4 to 8, card 9 moves only
			// the high end, to 9.
			if( row[0].code == -1 || card < row[0].code )
				row[0].setCode( card );
			if( row[1].code == -1 || card > row[1].code )
				row[1].setCode( card );
			lastPlayed = card;
		}
		
		if( seat == 1 && !watching ) {
			for( int i = 0; i < handCount; ++i ) {
				if( hand[i] == card ) {
					// The card is removed by shifting the rest left, which keeps the hand sorted.
					System.arraycopy( hand, i + 1, hand, i, handCount - i - 1 );
					--handCount;
					break;
				}
			}
			// After this player's own play the turn is over, so fold mode and the action buttons
			// are cleared.
			foldMode = false;
			table.popupOpen = false;
			table.updateActionButtons( false, false );
			showHand();
		}
	}
	
	private final void sort()
	{
		// Insertion sort; ascending codes group the hand by suit, then by rank.
		for( int i = 1; i < handCount; ++i ) {
			for( int j = i; j > 0 && hand[j] < hand[j - 1]; --j ) {
				int t = hand[j];
				hand[j] = hand[j - 1];
				hand[j - 1] = t;
			}
		}
	}
	
	/**
	 * Lays the hand into the card row; in fold mode every card is marked.
	 */
	private final void showHand()
	{
		for( int i = 0; i < handCards.length; ++i ) {
			// Slots beyond handCount are hidden rather than removed.
			boolean shown = i < handCount;
			
			handCards[i].setSelected( false );
			handCards[i].visible = shown;
			if( shown )
				handCards[i].setCode( hand[i] );
			if( shown && foldMode )
				handCards[i].highlight();
			else
				handCards[i].unhighlight();
		}
		// The row's item count and layout follow the new hand size.
		table.cardRow.itemCount = handCount;
		table.layoutHand( handCount );
	}
}
