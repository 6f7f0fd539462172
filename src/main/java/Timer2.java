/**
 * Sums milliseconds between update calls. A gap under 10 or over 200 counts as 200, and while
 * paused only lastTime advances.
 */
public final class Timer2
{
	public long  elapsed;

	public long  lastTime;

	public long  delta;

	public boolean paused;


	public Timer2()
	{
	}


	public final void reset(long now)
	{
		elapsed = 0;
		lastTime = now;
		paused = false;
	}


	public final void update(long now)
	{
		long d;

		d = now - lastTime;
		lastTime = now;

		if (paused)
			return;

		if (d < 10 || d > 200)
			d = 200;

		delta = d;
		elapsed += delta;
	}
}
