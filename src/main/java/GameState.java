public final class GameState
{
	public int level;

	public int lives;

	public int x;

	public int y;

	public int width;

	public int height;

	public Triple stats;


	public Point position;


	/**
	 * stats and position are allocated here, so they are never null after construction.
	 */
	public GameState()
	{
		this.stats = new Triple();
		this.position = new Point();
	}
}
