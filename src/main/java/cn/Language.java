package cn;

/***
 * The languages the translator knows, with their ISO codes.
 */
public enum Language {

	ENGLISH("en"), GERMAN("de");

	public final String isoString;

	Language(String isoString) {
		this.isoString = isoString;
	}
}
