/*
 * Appends text to a file and turns a checked I/O failure into an unchecked one, so callers need no
 * try block; the line variant adds a newline and then delegates.
 */
package glade.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;

public class IOUtils {
	public static void appendLineToFile(File file, String line) {
		appendStrToFile(file, line + "\n");
	}

	/**
	 * Appends without a line break, creating the file when it is missing.
	 */
	public static void appendStrToFile(File file, String str) {
		// The true flag opens the file for append, and try-with-resources closes the writer even
		// when write fails.
		try (FileWriter writer = new FileWriter(file, true)) {
			writer.write(str);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
