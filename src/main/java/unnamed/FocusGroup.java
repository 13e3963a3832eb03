package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Container that routes keys and focus to its children. Only children[0..childCount) is valid, and
 * focusIndex is -1 when no child has focus.
 */
public class FocusGroup extends Widget
{
	public int focusIndex;
	public boolean looping;
	public int lastFocus;
	public boolean busy;
	
	public Widget[] children;
	public int childCount;
	public boolean childFocused = false;
	public boolean entered;
	
	private boolean keysEnabled;
	
	public FocusGroup()
	{
		initialize();
	}
	
	/**
	 * Widget's constructor has already created bounds from r; this initialize then sets the group
	 * state.
	 */
	public FocusGroup( Rect r )
	{
		super(r);
		
		initialize();
	}
	
	private final void initialize()
	{
		focusIndex = -1;
		children = new Widget[ 20 ];
		childCount = 0;
		entered = false;
		looping = true;
		altKey = 0;
		fireKey = 0;
		keysEnabled = true;
		// OR keeps any existing flags. By default left/right move focus, while up/down need
		// MANAGE_FOCUS_VERTICAL.
		flags |= Widget.MANAGE_FOCUS;
	}

	/* Set/reset listener for all children */
	public final void setListener( WidgetListener l )
	{
		listener = l;
		
		for( int i = 0; i < childCount; ++i ) {
			if( children[i].detached )
				continue;
			
			children[i].setListener( l );
		}
	}
	
	/**
	 * The group counts as focused only while looping is true.
	 */
	public final boolean isFocused()
	{
		if( null != parent ) {
			if( parent.getFocused() == this ) {
				if( looping )
					return true;
			}
			
			return false;
		}
		
		return false;
	}
	
	/**
	 * Focusing a non-looping group enters it by simulating fire. Unfocusing it drops the child's
	 * focus and the entered state before the listener is told.
	 */
	public final void setFocused( boolean v )
	{
		if( v ) {
			if( false == looping ) 
				handleKey( ACTION_FIRE );
		} else {
			unfocus();
			childFocused = false;
			entered = false;
		}
		
		super.setFocused( v );
	}
	
	/**
	 * Handles entering and leaving the group, then dispatches the key to the
	 * focused child and to onAction.
	 */
	public final boolean handleKey( int key ) 
	{
		// A disabled or hidden group swallows every key, so nothing below it sees the key.
		if( !keysEnabled || !super.visible )
			return true;
		
		if( ACTION_FIRE == key || altKey == key || Canvas.KEY_NUM5 == key ) {
			/* enter this group if it has the focus in its parent */
			if( null != parent && parent.getFocused() == this && 
				!entered && !childFocused )
			{
				parent.entered = false; // entered child
				
				// This resets entered to false, so it is set after it, also when no child is
				// selectable and nothing is focused.
				setFocused( false );
				entered = true;

				/* don't focus where we can't go */
				if( !children[ lastFocus ].isSelectable() ) {
					for( int i = 0; i < childCount; ++i ) {
						if( children[i].isSelectable() ) {
							setFocus( i );
							
							break;
						}
					}
				} else {
					setFocus( lastFocus );
				}

				childFocused = true;
				
				repaint();
				
				return true;
			}
				
			// Fire-like keys that did not enter the group reach the child as ACTION_FIRE.
			key = ACTION_FIRE;
		} else if( ACTION_BACK == key || fireKey == key ) {
			// While busy, back and fireKey are swallowed and the group cannot be left.
			if( busy )
				return true;
			
			/* leave this group, returning to the parent */
			if( null != parent && parent.getFocused() == this && 
				entered && childFocused ) 
			{
				// Remember the child so that re-entering the group restores it.
				if( focusIndex != -1 )
					lastFocus = focusIndex;
							
 				entered = false;
				parent.entered = true; // entered parent
				unfocus();
				childFocused = false;
				
				// A non-looping group hands focus on to its next sibling. A looping group stays
				// focused and re-announces itself.
				if( false == looping ) 
					parent.focusNext();
				else
					setFocused( true );
					
				repaint();
				
				return true;
			}
			
			key = ACTION_BACK;
		}
			
		// The focused child gets the first chance at the key.
		if( focusIndex >= 0 ) {
			if( children[focusIndex].handleKey( key ) )
				return true;
		}
		
		// Returning false lets the parent handle keys while this group is not entered.
		if( !entered )
			return false;

		/* If we made it here, it's time to handle FocusGroup specific behavior */
		onAction( key );
			
		/* flag the key as handled */ 
		return true;
	}
	
	public final boolean dispatchKey( int key )
	{
		return handleKey( key );
	}
	
	/**
	 * onAction called after widget dispatch; can perform overrides
	 */
	public void onAction( int key )
	{
		/* dispatch FocusGroup specific actions... */
		if( (KEY_UP == key && (flags & MANAGE_FOCUS_VERTICAL) > 0) ||
			(KEY_LEFT == key && (flags & MANAGE_FOCUS) > 0) )
		{
			focusPrevious();
		} else if( (KEY_DOWN == key && (flags & MANAGE_FOCUS_VERTICAL) > 0) ||
				 (KEY_RIGHT == key && (flags & MANAGE_FOCUS) > 0) ) 
		{
			focusNext();
		}
		
		/* send focus group dispatched action */
		if( null != listener )
			listener.widgetEvent( this, key );
	}
	
	/**
	 * Appends the specified component to the end of this group.
	 * @param	w the component to be added
	 */
	public final synchronized void append(Widget w) 
	{
		insert(w, childCount);
	}
	
	/**
	 * Removes an item by reference; uses removeAt( index )
	 * @param	w
	 */
	public final synchronized void remove(Widget w) 
	{
		if( w.parent != this )
			return;
		
		for(int i=childCount-1; i>=0; i--) {
			if(children[i] == w) {
				removeAt(i);
				
				return;
			}
		}
	}

	/**
	 * Inserts the specified widget into this group at the specified 
	 * location.
	 * 
	 * @param	w the component to be added
 	 * @param	index the position at which to insert
	 */
	public final synchronized void insert(Widget w, int index)
	{
		// If w already belongs to this group, removing it first shifts later indices, so index
		// then refers to the list without w.
		if( null != w.parent ) 
			w.parent.remove( w );
			
		if(index > childCount) {
			index = childCount;
		}
		if(index < 0) {
			index = 0;
		}
		
		Widget buf[] = children;
		//	expand list if needed
		if(childCount == children.length) {
			children = new Widget[childCount+10];
			if( index > 0 )
				System.arraycopy(buf,0,children,0,index);	
		} 
		//	splice list if necessary
		if(index < childCount) {
			System.arraycopy(buf,index,children,index+1,childCount-index);
			// Keeps focusIndex on the same child after the shift, e.g. focus 3 with an insert at 1
			// becomes 4.
			if(focusIndex >= 0 && focusIndex >= index) {
				focusIndex++;
			}
		}
		children[index] = w;
		children[index].parent = this;
		childCount++;
		
		/* give added widget the current listener, if any */
		if( null != listener )
			children[index].setListener( listener );
		
		repaint();
	}
	
	/**
	 * Removes item at specified index from group.  Promotes focus if needed.
	 * 	@param	index target index
	 */
	public final synchronized void removeAt(int index) throws IndexOutOfBoundsException
	{
		//	check range
		if((index < 0) || (index >= childCount)) {
			throw new IndexOutOfBoundsException();
		}
		
		Widget removed = children[index];
		
		/* nullify target object's parent */
		children[index].parent = null;
			
		//	splice list if needed
		if(index < childCount-1) {
			System.arraycopy(children,(index+1),children,index,((childCount-index)-1));
		}
		//	update focus index
		if(focusIndex == index) {
			removed.unfocusedRepaint();
			
			focusIndex = -1; // nothing to focus when deleting focused element
		} else if(focusIndex > index) {
			focusIndex--;
		}
		childCount--;
		
		/* allow GC to clean up element at childCount */
		children[childCount] = null;
		
		repaint();
	}
	
	/**
	 *  Removes focus from element at focusIndex; does nothing if focusIndex == -1
	 */
	public final void unfocus()
	{
		if(focusIndex >= 0 && focusIndex < childCount) {
			children[focusIndex].setFocused(false);
			children[focusIndex].unfocusedRepaint();
		}

		focusIndex = -1;
	}
	
	/**
	 * Sets focus to next focusable element in group.  
	 */
	public final void focusNext()
	{
		if(0 == childCount) 
		{
			return;
		}
		
		focusForward(focusIndex+1);
	}
	
	/**
	 * Sets focus to previous focusable element in group. 
	 */
	public final void focusPrevious()
	{
		if(0 == childCount) {
			return;
		}
		
		if(focusIndex >= 0) {
			focusBackward(focusIndex-1);
		} else {
			focusForward(0);
		}
	}
	
	public final void focusFirst()
	{
		focusForward( 0 );
	}
	
	/** Sets focus to first available element from 'index' on
	 * @param	index
	 */
	public final void focusForward(int index)
	{
		// childCount must be above zero, or % throws. Scans once around the ring; if no child is
		// selectable, focus is left unchanged. With 5 children and focus on 4, focusNext starts at
		// 0.
		int start = index % childCount;
		index = start;

		do {
			if(children[index].isSelectable()) {
				setFocus(index);
				
				return;
			}
			index = (index+1) % childCount;
		} while(index != start);
	}
	
	/** 
	 * Sets focus to first available element from 'index' backwards
	 * @param	index
	 */
	public final void focusBackward(int index)
	{
		// Adding childCount wraps -1 to the last index, e.g. 5 children give 4. This works only
		// for index >= -childCount.
		int start = (index + childCount) % childCount;
		index = start;

		do {
			if(children[index].isSelectable()) {
				setFocus(index);
				
				return;
			}
			index = (index+childCount-1) % childCount;
		} while(index != start);
	}
	
	/**
	 * Returns the child with focus
	 */
	public final synchronized Widget getFocused()
	{
		if(focusIndex < 0) {
			return null;
		}
		
		return children[focusIndex];
	}
	
	/**
	 * Requests this group to give the designated component the focus.
	 * 
	 */
	public final synchronized void focusChild(Widget w)
	{
		// Makes each ancestor focus this group before this group focuses w.
		if(null != parent && parent.getFocused() != this) {
			parent.focusChild( this );
		}
		
		for(int i=childCount-1; i>=0; i--) {
			if(w == children[i]) {
				setFocus(i);
				return;
			}
		}
	}
	
	public final synchronized void setFocus(int index) throws IndexOutOfBoundsException
	{
		if((index < 0) || (index >= childCount)) {
			throw new IndexOutOfBoundsException();
		}
		
		// do nothing if new focus is same as old.
		if(index == this.focusIndex) {
			return;
		}
		
		// The old child is told it lost focus before the new one is told it gained it.
		if(this.focusIndex >= 0) {

			children[this.focusIndex].setFocused(false);
			children[this.focusIndex].unfocusedRepaint();
		}
		
		this.focusIndex = index;
		children[this.focusIndex].setFocused(true);
		children[this.focusIndex].focusGained();
	}
	
	public void repaintRegion(int x,int y,int width,int height) 
	{
		// Requests are dropped at the root group, which has no parent, and inside hidden groups.
		if(null != parent) {
			//	pass up repaint request
			if( super.visible )
				parent.repaintRegion(x,y,width,height);
		}
	}
		
	/*	paints the children if this group is visible
	 */
	public void paint(Graphics g) 
	{
		if( !super.visible )
			return;
		
		paintChildren( g );
	}


	public final void paintChildren(Graphics g) {
		// A child that throws stops the rest of this pass; the error is printed rather than
		// propagated to the caller.
		try {
		for(int i=0; i<childCount; i++) {
			children[i].paint(g);
		} 
		} catch(Throwable t){t.printStackTrace();}
	}
	
	public final Widget getChild( int i )
	{
		return children[i];
	}
}
