package migration.utils;

import java.time.LocalDateTime;

/**
 * Progress and error messages of the migration, on the standard output
 *
 */
public class Log {

	/**
	 * Prints the message after the current date and time.
	 */
	public static void print(String message) {
		System.out.println(LocalDateTime.now() + " " + message);
	}
}
