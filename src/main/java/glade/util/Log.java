/*
 * Sends each info message to standard output as one line.
 */
package glade.util;

public class Log {
	public static void info(String message) {
		System.out.println(message);
	}
}
