/*
 * Once started, passes the constructor's screen, id and argument unchanged to runTask, so the step
 * runs off the caller's thread.
 */
package unnamed;

/**
 * Runs one of the screen's slow steps, GameScreen.runTask(id, arg), on a thread of its own.
 */
public final class TaskThread extends Thread
{
	private final GameScreen screen;
	private final int id;
	private final Object arg;
	
	public TaskThread( GameScreen _screen, int _id, Object _arg )
	{
		screen = _screen;
		id = _id;
		arg = _arg;
	}
	
	public final void run()
	{
		screen.runTask( id, arg );
	}
}
