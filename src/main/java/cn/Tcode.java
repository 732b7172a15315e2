/*
 * Holds a transaction code's id, name and description; create is the only way to build one, since
 * the constructor is private.
 */
package cn;

/***
 * A transaction code.
 */
public class Tcode {

	public final int id;
	public final String name;
	public final String description;

	private Tcode(int id, String name, String description) {
		this.id = id;
		this.name = name;
		this.description = description;
	}

	public static Tcode create(int id, String name, String description) {
		return new Tcode(id, name, description);
	}
}
