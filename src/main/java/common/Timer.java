package common;

/**
 * Stopwatch; counts from its construction until start() resets it.
 */
public class Timer
{
	private long startMillis = System.currentTimeMillis();

	public void start()
	{
		startMillis = System.currentTimeMillis();
	}

	public long getProgressMillis()
	{
		return System.currentTimeMillis() - startMillis;
	}

	public long getProgressSeconds()
	{
		return getProgressMillis() / 1000;
	}
}
