package cn;

/***
 * The data of one role of a system/client.
 */
public class Role {

	public final int id;
	public final String name;
	public final String description;
	public final boolean isComposite;
	public final String system;
	public final String client;

	public Role(int id, String name, String description, boolean isComposite, String system, String client) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.isComposite = isComposite;
		this.system = system;
		this.client = client;
	}

	/***
	 * um_role.type: "C" is a composite role, any other type a single one.
	 */
	public static boolean isComposite(String type) {
		return "C".equals(type);
	}
}
