/*
 * Stand-in for afinal's net.tsz.afinal.core.Arrays (the afinal library is served by no registry).
 * Only asList, which the app uses.
 */
package net.tsz.afinal.core;

import java.util.List;

public class Arrays {
	/** A fixed-size list backed by the array, as java.util.Arrays.asList. */
	@SafeVarargs
	public static <T> List<T> asList(T... array) {
		return java.util.Arrays.asList(array);
	}
}
