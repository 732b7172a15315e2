package cn;

import java.util.StringJoiner;

public class Utils {

	public static final String[] EMPTYSTRINGARRAY = {};

	/***
	 * true when the text is null or empty after trimming.
	 */
	public static boolean isEmpty(String text) {
		return text == null || text.trim().isEmpty();
	}

	/***
	 * Each item in single quotes, joined by commas, as in 'a','b'; "" for none.
	 */
	public static String toQuotedString(String[] items) {
		StringJoiner joiner = new StringJoiner(",");
		for (String item : items) {
			joiner.add("'" + item + "'");
		}
		return joiner.toString();
	}
}
