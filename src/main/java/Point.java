/**
 * A mutable integer pair; the no-argument constructor leaves both at zero.
 */
public final class Point
{
	public int x, y;


	public Point(int x, int y)
	{
		this.x = x;
		this.y = y;
	}


	public Point()
	{
	}
}
