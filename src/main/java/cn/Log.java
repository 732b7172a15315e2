/*
 * Writes each log line to standard output after the current local date-time; debug lines add a
 * DEBUG prefix, and exceptions print their stack trace after the stamp.
 */
package cn;

import java.time.LocalDateTime;

/***
 * Time-stamped log lines on standard output.
 */
public class Log {

	public static void log(String message) {
		System.out.println(LocalDateTime.now() + " " + message);
	}

	public static void debug(String message) {
		log("DEBUG " + message);
	}

	public static void logException(Exception e) {
		System.out.print(LocalDateTime.now() + " ");
		e.printStackTrace(System.out);
	}
}
