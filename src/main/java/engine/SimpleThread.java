package engine;

/**
 * Thread that tells whether it still runs: alive and not asked to stop.
 */
public class SimpleThread extends Thread {

	public boolean isRunning() {
		return isAlive() && !isInterrupted();
	}
}
