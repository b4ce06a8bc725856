/*
 * Times each thread from its own start mark, held in shared synchronized Hashtables keyed by the
 * Thread object; getElapsed sets the mark lazily if setStartTime was never called, then returns a
 * log-line prefix.
 */
package com.lanlarex.utils;

import java.util.Hashtable;

public class ThreadElapsed {
	private static final Hashtable<Thread, Long> THREADS_START_HASHTABLE = new Hashtable<Thread, Long> ();
	private static final Hashtable<Thread, Long> THREADS_LAST_LOG_HASHTABLE = new Hashtable<Thread, Long> ();
	
	public static void setStartTime() {
		Thread th = Thread.currentThread ();
		long currentMillis = System.currentTimeMillis ();
		THREADS_START_HASHTABLE.put (th, currentMillis);
		THREADS_LAST_LOG_HASHTABLE.put (th, currentMillis);
	}
	
	public static String getElapsed() {
		Thread th = Thread.currentThread ();
		long currentMillis = System.currentTimeMillis ();
		if (!THREADS_START_HASHTABLE.containsKey (th)) {
			setStartTime ();
		}
		// A thread named main, started at 1000 ms and asking at 1250 ms, gets the prefix "main,
		// 250, ".
		long elapsedFromStart = currentMillis - THREADS_START_HASHTABLE.get (th);
		String ret = String.format ("%s, %d, ", th.getName (), elapsedFromStart);
		THREADS_LAST_LOG_HASHTABLE.put (th, currentMillis);
		return ret;
	}
}
