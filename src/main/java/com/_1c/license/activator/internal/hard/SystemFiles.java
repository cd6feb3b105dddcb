package com._1c.license.activator.internal.hard;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads system files such as those of /sys.
 */
public final class SystemFiles {

	private SystemFiles() {
	}

	/**
	 * Read the first line of a file.
	 *
	 * @return the first line, or "" when the file is missing, unreadable or empty
	 */
	public static String readFirstLineSilent(Path file) {
		try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			final String line = reader.readLine();
			return line == null ? "" : line;
		} catch (IOException e) {
			return "";
		}
	}
}
