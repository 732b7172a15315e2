package cn;

public class Memory {

	/***
	 * Asks the JVM to collect garbage, between the steps of a long run.
	 */
	public static void garbageCollector() {
		System.gc();
	}
}
