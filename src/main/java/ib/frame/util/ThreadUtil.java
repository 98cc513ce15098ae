package ib.frame.util;

public class ThreadUtil {

	/**
	 * Sleeps; an interrupt ends the sleep and sets the thread's interrupt flag again.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Setting the flag again lets the caller's loop see the interrupt.
			Thread.currentThread().interrupt();
		}
	}
}
