package com._1c.license.activator.internal.hard;

import com.google.common.base.CharMatcher;

/**
 * Trims the whitespace of texts read from the system.
 */
public final class Trimmer {

	private Trimmer() {
	}

	/**
	 * Strip the whitespace at both ends and collapse each inner run of whitespace to one space.
	 */
	public static String trimAll(String value) {
		return CharMatcher.whitespace().trimAndCollapseFrom(value, ' ');
	}
}
