/*
 * The callback through which a MessageBox returns the button pressed together with its caller's
 * id.
 */
package unnamed;

/**
 * Answered by a MessageBox with the button that closed it and the id it was shown with.
 */
public interface DialogListener
{
	public void onDialogResult( int button, int id );
}
