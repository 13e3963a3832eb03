/*
 * Plays one full round by key codes, looping over this player's turns until a box ends the loop.
 * Each turn takes one path. The first refusable card is played once to be refused, and the next
 * turn is left to time out. After that the hint is played, and it is folded whenever the game is
 * in fold mode. Flags record each path and are all asserted at the end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A whole round at a table against the stand-in's robots, driven by key codes: join, start, a
 * refused card, hints, a fold, a timed-out turn, and the round's end back to the room.
 */
public class TableTest
{
	private TableCanvas table;
	private GameState game;
	
	private boolean myTurn()
	{
		// The check on the current screen keeps a box shown over the table from counting as this
		// player's turn.
		return table.phase == 1 && table.actionButtons[3].visible && Emulator.current() == table;
	}
	
	private int handCount() throws Exception
	{
		// handCount is read through Emulator.field and unwrapped from an Integer.
		return ((Integer)Emulator.field( game, "handCount" )).intValue();
	}
	
	/**
	 * From the action row, down reaches the hand's first row, down again its second row, and
	 * left and right move within a row to card i.
	 */
	private void focusCard( int i ) throws Exception
	{
		int count = table.cardRow.itemCount;
		
		Emulator.press( Emulator.DOWN );
		// Above nine cards, the hand lies in two rows with the last seven in the second. With 13
		// cards, cards 6 to 12 are in row two, so i from 6 needs a second DOWN.
		if( count > 9 && i >= count - 7 )
			Emulator.press( Emulator.DOWN );
		// At most 13 presses, the largest hand, so the loop ends even if the focus never reaches
		// i. The assertion then fails.
		for( int n = 0; n < 13 && table.cardRow.focusIndex != i; ++n )
			Emulator.press( table.cardRow.focusIndex < i ? Emulator.RIGHT : Emulator.LEFT );
		assertEquals( i, table.cardRow.focusIndex );
	}
	
	@Test
	public void playAWholeRound() throws Exception
	{
		Emulator.start( true, "50", "3" );
		Emulator.enterRoom();
		table = Emulator.join( 0 );
		game = ImageSlicer.app.roomScreen.game;
		assertEquals( ImageSlicer.session.name, game.players[1].name );
		assertTrue( table.actionButtons[0].visible && table.actionButtons[0].isFocused() );
		
		// '0' starts the round in place of firing the focused start button.
		Emulator.press( '0' );
		Emulator.waitFor( "the deal", new Emulator.Condition() { public boolean holds() {
			return table.cardRow.itemCount == 13; } } );
		for( int i = 0; i < 4; ++i )
			assertTrue( game.players[i].name.length() > 0 );
		
		boolean refused = false, folded = false, timedOut = false, nine = false;
		int hints = 0;
		while( true ) {
			Emulator.waitFor( "a turn or the end (phase " + table.phase + ", hint " + table.actionButtons[3].visible
				+ ", " + Emulator.current() + ")", new Emulator.Condition() { public boolean holds() {
				return myTurn() || Emulator.current() instanceof MessageBox; } } );
			if( !myTurn() )
				break;
			final int before = handCount();
			int wrong = -1;
			// Finds the last card that game.isPlayable rejects. The search is skipped in fold
			// mode, and -1 means none was found.
			for( int i = 0; i < before && !game.foldMode; ++i )
				if( !game.isPlayable( table.cardRow.cards[i].code ) )
					wrong = i;
			
			if( !refused && wrong >= 0 ) {
				focusCard( wrong );
				Emulator.press( Emulator.FIRE );
				// '2' plays the focused card. The refusal box must leave the hand count unchanged
				// and the turn with this player.
				Emulator.press( '2' );
				assertTrue( Emulator.boxText().contains( "不能出" ) );
				Emulator.press( Emulator.RIGHT_SOFT );
				Emulator.waitForScreen( TableCanvas.class );
				assertTrue( myTurn() );
				assertEquals( before, handCount() );
				refused = true;
				// continue skips the wait for a play, since no card left the hand.
				continue;
			} else if( !timedOut && refused ) {
				// thirty seconds on the table's timer without a play: the card is played for this player
				Emulator.waitFor( "the timeout", new Emulator.Condition() { public boolean holds() {
					try {
						return handCount() < before;
					} catch( Exception e ) {
						return false;
					}
				} }, 40000L );
				timedOut = true;
			} else {
				if( 9 == before ) {
					// nine cards lie in one row: down from the action row reaches its middle
					Emulator.press( Emulator.DOWN );
					// The nine cards fit one row, and DOWN lands on index 4, the middle of 0 to 8.
					assertEquals( 4, table.cardRow.focusIndex );
					nine = true;
				}
				boolean fold = game.foldMode;
				// '3' asks for a hint. The focused card must be selected and equal
				// game.hintCard(), and '2' then plays it.
				Emulator.press( '3' );
				int chosen = game.hintCard();
				assertTrue( table.cardRow.cards[ table.cardRow.focusIndex ].selected );
				assertEquals( chosen, table.cardRow.cards[ table.cardRow.focusIndex ].code );
				Emulator.press( '2' );
				++hints;
				if( fold ) {
					Emulator.waitFor( "the fold", new Emulator.Condition() { public boolean holds() {
						return game.players[1].foldedCount > 0; } } );
					// In fold mode the hinted card must become this seat's latest folded card, at
					// foldedCount - 1.
					assertEquals( chosen, game.foldedCards[ game.players[1].foldedCount - 1 ] );
					folded = true;
				}
			}
			// Waits for the card to leave the hand, or for the end box if that play finished the
			// round.
			Emulator.waitFor( "the play", new Emulator.Condition() { public boolean holds() {
				try {
					return handCount() < before || Emulator.current() instanceof MessageBox;
				} catch( Exception e ) {
					return false;
				}
			} } );
		}
		assertTrue( "refused " + refused + ", folded " + folded + ", timed out " + timedOut + ", hints " + hints + ", nine " + nine,
			refused && folded && timedOut && hints > 0 && nine );
		
		// the end: each seat's folded points, then back to the room, where the table can start again
		String text = Emulator.field( Emulator.current(), "lines" ).toString();
		assertTrue( text.contains( "本局结束" ) && text.contains( game.players[1].name ) );
		assertEquals( 0, handCount() );
		Emulator.press( Emulator.FIRE );
		Emulator.waitForScreen( GameHost.class );
		// Back in the room the round is no longer active. FIRE reopens the same table, where the
		// start button shows again.
		assertFalse( table.roundActive );
		Emulator.press( Emulator.FIRE );
		Emulator.waitForScreen( TableCanvas.class );
		assertTrue( table.actionButtons[0].visible );
	}
}
