/*
 * Holds one user of a system/client; createUser is the only way to build one, since the
 * constructor is private.
 */
package cn;

/***
 * A user of one system/client.
 */
public class SapUser {

	/**
	 * Unlike the other fields, the id is private and readable only through getId.
	 */
	private final int id;
	public final String user;
	public final String system;
	public final String client;

	private SapUser(int id, String user, String system, String client) {
		this.id = id;
		this.user = user;
		this.system = system;
		this.client = client;
	}

	public static SapUser createUser(int id, String user, String system, String client) {
		return new SapUser(id, user, system, client);
	}

	public int getId() {
		return id;
	}
}
