public final class GameState
{
	public int state;

	public int angle;

	public int spin;

	public int sprite;

	public int frame;

	public int countdown;

	public Triple stats;


	public Point velocity;


	/**
	 * stats and velocity are allocated here, so they are never null after construction.
	 */
	public GameState()
	{
		this.stats = new Triple();
		this.velocity = new Point();
	}
}
