package com.belnenex.util;

/**
 * Tells a fling that follows the previous one too closely, so one swipe moves one item.
 */
public class GestureUtil {
	private static final long MIN_INTERVAL = 300;
	private static long lastFlingTime;

	public static synchronized boolean isFlingBlocked() {
		long now = System.currentTimeMillis();
		boolean blocked = now - lastFlingTime < MIN_INTERVAL;
		if (!blocked) {
			lastFlingTime = now;
		}
		return blocked;
	}
}
