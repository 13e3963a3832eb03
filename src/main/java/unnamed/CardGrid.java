/*
 * Holds a fixed number of cards in one focus group and moves focus between two rows: indices 0 to
 * itemCount-8 on top and the last seven below. The cards get no canvas, so their repaints pass
 * through this group. Callers set itemCount, and the navigation arithmetic depends on it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CardGrid extends FocusGroup
{
	public int itemCount;
	public Card cards[];
	
	/**
	 * CardGrid
	 * @param	r 
	 * @param	size 
	 */
	public CardGrid(Rect r,int size) 
	{
		super(r);

		cards = new Card[size];
		for( int i = 0; i < size; ++i ) {
			cards[i] = new Card(null);
			append( cards[i] );
		}
	}
	
	/**
	 * override of FocusGroup.paint(Graphics). 
	 * 
	 */
	public final void paint(Graphics g) 
	{
		super.paint( g );

		// paint the focused widget again so it is drawn on top
		Widget focused;
		if( null != (focused = getFocused()) ) {
			focused.paint( g );
		}
	}

	/**
	 * override of FocusGroup.onAction(int)
	 */
	public final void onAction(int action) 
	{
		if( 
			KEY_UP == action || KEY_DOWN == action				)
		{
			// Down from the top row jumps ahead by (itemCount-8)/2 + 4; with itemCount 13, index 2
			// goes to 2 + 2 + 4 = 8. Up subtracts the same amount and clamps the result to 0 to
			// itemCount-8, so 8 returns to 2.
			if( itemCount > 9 ) {
			
				if( focusIndex < (itemCount - 7) && KEY_DOWN == action ) {
					setFocus( focusIndex + ((itemCount - 8) / 2) + 4 );
				} else if( focusIndex >= (itemCount - 7) && KEY_UP == action ) {
					int target;
					
					if( (target = focusIndex - (((itemCount - 8) / 2) + 4)) < 0 ) {
						target = 0;
					} else if( target > (itemCount - 8) ) {
						target = itemCount - 8;
					}
					
					setFocus( target );
				} else if( focusIndex < (itemCount - 7) && KEY_UP == action ) {
					moveToPreviousGroup();
				} else if( focusIndex >= (itemCount - 7) && KEY_DOWN == action ) {
					// Pressing down on the bottom row leaves the group, as a back key would.
					handleKey( ACTION_BACK );
				}
			} else {
				if( KEY_UP == action )
					moveToPreviousGroup();
				else 
					handleKey( ACTION_BACK );
			}
		}

		/*	
		 * Wrap 'left' and 'right' actions around the edges of the two rows.
		 * */
		 
		if( (KEY_LEFT == action || KEY_RIGHT == action) && itemCount > 9 ) {
			if( 0 == focusIndex && KEY_LEFT == action ) {
				setFocus( itemCount - 8 );
	
			} else if( focusIndex == (itemCount - 8) && KEY_RIGHT == action ) {
				focusFirst();
								
			} else if( focusIndex == (itemCount - 7) && KEY_LEFT == action ) {
				setFocus( itemCount - 1 );
								
			} else if( focusIndex == (itemCount - 1) && KEY_RIGHT == action ) {
				setFocus( itemCount - 7 );
								
			} else {
				super.onAction( action );
			}
		} else {
			// Up and down also reach FocusGroup.onAction here, which passes the key to the
			// listener.
			super.onAction( action );
		}
	}

	/**
	 * Move focus from the CardList out of this card list
	 *
	 */
	private final void moveToPreviousGroup()
	{
		// Checks children 1 to 3 of the parent's first group; focus moves back only if one of them
		// is visible and one is selectable, which need not be the same widget, otherwise the group
		// is left as on back.
		boolean shown = ((FocusGroup)parent.getChild( 0 )).getChild( 1 ).visible ||
					((FocusGroup)parent.getChild( 0 )).getChild( 2 ).visible ||
					((FocusGroup)parent.getChild( 0 )).getChild( 3 ).visible;

		boolean selectable = ((FocusGroup)parent.getChild( 0 )).getChild( 1 ).isSelectable() ||
					((FocusGroup)parent.getChild( 0 )).getChild( 2 ).isSelectable() ||
					((FocusGroup)parent.getChild( 0 )).getChild( 3 ).isSelectable();

		if( shown && selectable )
			parent.focusPrevious();
		else
			handleKey( ACTION_BACK );
	}
}
