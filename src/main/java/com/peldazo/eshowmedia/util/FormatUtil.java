package com.peldazo.eshowmedia.util;

import java.util.Locale;

/**
 * Formats values for display.
 */
public class FormatUtil {

	private static final String[] SIZE_UNITS = {"KB", "MB", "GB", "TB"};

	/**
	 * Bytes in the largest unit that keeps the number at 1 or more, e.g. 1572864 gives "1.5 MB".
	 */
	public static String formatSize(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		double size = bytes / 1024.0;
		int unit = 0;
		while (size >= 1024 && unit < SIZE_UNITS.length - 1) {
			size /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f %s", size, SIZE_UNITS[unit]);
	}
}
