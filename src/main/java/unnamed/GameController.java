package unnamed;

/**
 * A screen of the game; it answers the message boxes that it shows.
 */
public interface GameController extends DialogListener
{
}
