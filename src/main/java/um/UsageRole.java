/*
 * Extends Role with usage data that is read lazily from the um_ tables: transaction codes,
 * composite children, user counts and assigned users. A static map keyed by role id holds roles
 * registered by create, getAllRoles and getRoles, and a second static map caches, per tcode, which
 * roles contain it. Each lazy getter tests a null or -1 marker, runs a prepared statement built on
 * first use and kept in a static field, and stores the result on the instance. Composite roles
 * merge their children's tcode lists, while single roles query um_role_tcode. Counts can be preset
 * with setters, which skips their queries.
 */
package um;

import cn.DB;
import cn.Log;
import cn.Role;
import cn.SapUser;
import cn.Tcode;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

/***
 * Contains all data about a single ROLE
 *
 */
public class UsageRole extends Role {


	/**
	 * This is the shared registry of roles. Only create, getAllRoles and getRoles add to it;
	 * direct constructor calls and children built in getCompositeChildren stay outside it.
	 */
	private static final HashMap<Integer, UsageRole> loadedRoles = new HashMap<Integer, UsageRole>();

    /**
     * Passed to toArray as the type argument. Because it has zero length, toArray allocates a
     * fresh array whenever there are elements. It is also the fallback result of getRolesForUser.
     */
    public static final UsageRole[] EMPTY_ROLEARRAY = {};

	private UsageRole[] compositeChildren = null;
    private ArrayList<Tcode> umTcodes = null;
    private String[]         umTcodeNames = null;
    public final int license_category_id;
    public boolean dash_ignore_tcodes = false;
    /**
     * The value -1 marks a count not yet computed. getTcodeCount and getUserCount fill it on
     * demand, and the setters can preset it.
     */
    private int tcount = -1;
    private int ucount = -1;

    public UsageRole(int id, String name, String description, boolean isComposite, String system, String client, int license_category_id) {
		super(id, name, description, isComposite, system, client);
        this.license_category_id = license_category_id;
	}

	public static boolean exists(int role_id) {
	    return loadedRoles.containsKey(role_id);
    }

	public static UsageRole getExisting (int role_id) {
	    return loadedRoles.get(role_id);
    }
    
    /**
     * put replaces any role already registered under the same id.
     */
    public static UsageRole create (int id, String name, String description, boolean isComposite, String system, String client, int license_category_id) {
	    UsageRole role = new UsageRole(id, name, description, isComposite, system, client, license_category_id);
	    loadedRoles.put(id, role);
	    return role;
    }

    public String getLicenseCategoryName() {
        LicenseCategory lc = LicenseCategory.getById(license_category_id);
        // Returns an empty string when no category exists for the id, instead of null.
        return (lc == null) ? "" : lc.getName();
    }

    public LicenseCategory getLicenseCategory() {
        return LicenseCategory.getById(license_category_id);
    }

    public String[] getUMTcodeNames() {
	    // getUMTcodes fills umTcodeNames as a side effect, for both composite and single roles.
	    if (umTcodeNames==null) getUMTcodes();
	    return umTcodeNames;
    }

    private static PreparedStatement PS_LOAD_CHILDREN = null;
    /**
     * This is a static scratch list shared by every instance. It is cleared on entry and copied
     * into an array at the end, so the cached result never aliases it.
     */
    private static final ArrayList<UsageRole> children = new ArrayList<UsageRole>();
	private UsageRole[] getCompositeChildren() {

	    // The array is cached even when the query failed. It then holds whatever rows were read
	    // before the error, possibly none, and the query is not retried.
	    if (compositeChildren==null) {
	        children.clear();

            if (PS_LOAD_CHILDREN == null) {
                PS_LOAD_CHILDREN = DB.prepareStatement(
                        "SELECT r.id, r.role, r.description, r.system, r.client, r.license_category_id FROM um_role_comp AS rc "
                                + "JOIN um_role AS r ON rc.single=r.id AND rc.um_delete=0 "
                                + "WHERE rc.composite = ?;"
                );
            }

            try {
                PS_LOAD_CHILDREN.setInt(1, id);
                ResultSet rs = PS_LOAD_CHILDREN.executeQuery();
                while (rs.next()) {
                    int role_id = rs.getInt("id");
                    // Children already in the registry are reused. Any other child is built as a
                    // single role and not registered, so a second composite with the same child
                    // builds another instance.
                    if (UsageRole.exists(role_id)) {
                        children.add(getExisting(role_id));
                    } else {
                        children.add(new UsageRole(
                                        role_id
                                        , rs.getString("role")
                                        , rs.getString("description")
                                        , false
                                        , rs.getString("system")
                                        , rs.getString("client")
                                        , rs.getInt("license_category_id")
                                )
                        );
                    }
                }

                rs.close();
            } catch (Exception e) {
                Log.log("um.UsageRole.getCompositeChildren() FAILED to load children of composite role risk id: " + id);
                Log.logException(e);
            }

            compositeChildren = children.toArray(EMPTY_ROLEARRAY);
        }
	    
		return compositeChildren;
    }
	
	
    /***
     * Get all attached UM tcodes including those from children.
     */
	public ArrayList<Tcode> getUMTcodes() {
		
		// The list is built once; later calls return the same list object.
		if (umTcodes==null) {
			// load tcodes for this role.
			umTcodes = new ArrayList<Tcode>();

			// Children's lists are appended in order, and duplicates are kept. For example, two
			// children that each hold tcode X give X twice in umTcodes and umTcodeNames, and
			// tcount becomes 2. A registered child that is itself composite recurses through its
			// own children.
			if (isComposite) {

			    ArrayList<String> umTcodeNamesTmp = new ArrayList<String>();
				for (UsageRole child : getCompositeChildren()) {
					for (Tcode tcode : child.getUMTcodes()) {
						umTcodes.add(tcode);
                        umTcodeNamesTmp.add(tcode.name);
					}
				}
                umTcodeNames = umTcodeNamesTmp.toArray(Utils.EMPTYSTRINGARRAY);
                tcount = umTcodes.size();
			}
			else {
				// get single roles tcode
				loadUMTcodes(id);
			}
		}
		
		return umTcodes;
	}

    private static PreparedStatement PS_UMtcodes = null;
    /**
     * This appends to umTcodes, so getUMTcodes must have created that list first. The name list is
     * filled in the same order as the tcodes, from column 2.
     */
    private void loadUMTcodes(int role_id) {
        if (PS_UMtcodes == null) {
            PS_UMtcodes = DB.prepareStatement("SELECT um_tcode.id, um_tcode.tcode, um_tcode.description FROM um_role_tcode \n" +
                    "INNER JOIN um_tcode ON um_tcode.id = um_role_tcode.tcode_id \n" +
                    "WHERE role_id = ? AND um_role_tcode.um_delete = 0 AND um_tcode.um_delete = 0;");
        }

        try {
            ArrayList<String> umTcodeNamesTmp = new ArrayList<String>();

            PS_UMtcodes.setInt(1, role_id);

            ResultSet rs = PS_UMtcodes.executeQuery();
            while (rs.next()) {
                umTcodes.add(Tcode.create(rs.getInt(1), rs.getString(2), rs.getString(3)));
                umTcodeNamesTmp.add(rs.getString(2));
            }
            rs.close();
            umTcodeNames = umTcodeNamesTmp.toArray(Utils.EMPTYSTRINGARRAY);
            tcount = umTcodes.size();

        } catch (Exception e) {
            Log.log("cn.Role.getUMTcodes() loading UM tcodes FAILED!");
            Log.logException(e);
            // On failure, umTcodes keeps the rows read so far while the names are reset to empty.
            // The two can then differ in size, and tcount stays unset.
            umTcodeNames = Utils.EMPTYSTRINGARRAY;
        }
    }

    public void setTcodeCount(int tcount) { this.tcount = tcount; }
	/**
	 * A preset count is returned as is. A composite role sums its children's counts recursively,
	 * counting duplicates just as getUMTcodes does, without building its own list. A single role
	 * loads its tcodes to count them.
	 */
	public int getTcodeCount() {
        if (tcount < 0) {
            if (isComposite) {
                tcount = 0;
                for (UsageRole child : getCompositeChildren()) {
                    tcount += child.getTcodeCount();
                }
            } else {
                tcount = getUMTcodes().size();
            }
        }
        return tcount;
    }
	
	public boolean hasTcode(String tcode) {
        for (String tcodeInRole : getUMTcodeNames()) {
            // The match is exact and case-sensitive. It runs over the cached names, which are
            // loaded on first use.
            if (tcode.contentEquals(tcodeInRole)) {
                return true;
            }
        }
		return false;
	}
	
	public void setUserCount(int ucount) { this.ucount = ucount; }
    public static long timeSpentLoadingUserCount = 0;
    private static PreparedStatement PS_loadUserCount = null;
	/**
	 * Elapsed time goes into a static total on every call, including calls answered from the
	 * cached count.
	 */
	public int getUserCount() {
	    long startTime = System.currentTimeMillis();
	    if (ucount < 0) {
            if (PS_loadUserCount == null) {
                String sql = "SELECT COUNT(ur.user_id) AS c FROM um_user_role AS ur INNER JOIN um_user AS u ON u.id = ur.user_id WHERE ur.role_id = ? AND u.um_delete = 0 AND ur.um_delete = 0;";
                Log.log("cn.Role getUserCount preparing statement: " + sql);
                PS_loadUserCount = DB.prepareStatement(sql);
            }
            try {
                PS_loadUserCount.setInt(1, id);
            } catch (Exception e) {
                Log.log("cn.Role getUserCount FAILED!");
                Log.logException(e);
            }
            // The query runs even if setInt failed; that failure is only logged.
            ucount = DB.preparedStatementGetCount(PS_loadUserCount);
        }
        timeSpentLoadingUserCount+=(System.currentTimeMillis()-startTime);
		return ucount;
	}


    private String[] usernames = null;
    public String[] getUserNames() {
        if (usernames==null) getUsers();
        return usernames;
    }

    private SapUser[] userRoleAssigned = null;

    /***
     * Returns all SapUsers with this role attached.
     */
    public SapUser[] getUsers() {
        // loadUsers sets usernames and ucount as well, so getUsers and getUserNames share a single
        // load.
        if (userRoleAssigned == null) loadUsers(this);
        return userRoleAssigned;
    }

    public static long timeSpentLoadingUsers = 0;
    private static PreparedStatement ps_getUsers = null;
    private static void loadUsers(UsageRole role) {
        long startTime = System.currentTimeMillis();
        if (ps_getUsers == null) {
            String sql = "SELECT u.id, u.user FROM um_user AS u INNER JOIN um_user_role AS ur ON ur.user_id = u.id WHERE ur.role_id = ? AND u.um_delete = 0 AND ur.um_delete = 0;";
            Log.log("cn.Role loadUsers preparing statement:\n" + sql);
            ps_getUsers = DB.prepareStatement(sql);
        }
        ArrayList<SapUser> users    = new ArrayList<SapUser>();
        ArrayList<String>  usernames = new ArrayList<String>();

        try {
            ps_getUsers.setInt(1, role.id);
            ResultSet rs = ps_getUsers.executeQuery();
            while (rs.next()) {
                users.add(SapUser.createUser(rs.getInt(1), rs.getString(2), role.system, role.client));
                usernames.add(rs.getString(2));
            }
            rs.close();
        } catch (Exception e) {
            Log.log("cn.Role loadUsers FAILED!");
            Log.logException(e);
        }
        // The arrays are assigned even after a failure, so a failed load is cached and not
        // retried. Setting ucount here overrides any value preset through setUserCount.
        role.userRoleAssigned = users.toArray(new SapUser[0]);
        role.usernames = usernames.toArray(Utils.EMPTYSTRINGARRAY);
        role.ucount = role.userRoleAssigned.length;
        timeSpentLoadingUsers+=(System.currentTimeMillis()-startTime);
    }
    
	/**
	 * Results are keyed by tcode alone. The system and client of the first call for a tcode decide
	 * what every later call for that tcode receives.
	 */
	private static HashMap<String, UsageRole[]> rolesByTcode = new HashMap<String, UsageRole[]>();
	public static UsageRole[] getRolesWithTcode(String tcode, String system, String client) {
		
		if (!rolesByTcode.containsKey(tcode)) {

			ArrayList<UsageRole> rolesWithTcode = new ArrayList<UsageRole>();
            // The first lookup of a tcode scans every role from getAllRoles and may load each
            // role's tcodes from the database.
            for (UsageRole role : getAllRoles(system, client)) {
                if (role.hasTcode(tcode)) rolesWithTcode.add(role);
            }
            rolesByTcode.put(tcode, rolesWithTcode.toArray(EMPTY_ROLEARRAY));
		}
		
		return rolesByTcode.get(tcode);
	}

    private static boolean allNotLoaded = true;
    /***
	 * Don't call this method unless you need the full list of roles
	 * @param system
	 * @param client
	 */
	private static UsageRole[] getAllRoles(String system, String client) {

        if (allNotLoaded) {
            // Ids already registered go into NOT IN, so their existing instances are kept and only
            // new rows are created.
            Integer[] loadedRoleIds = loadedRoles.keySet().toArray(new Integer[0]);
            ArrayList<String> sids = new ArrayList<>();
            for (Integer i : loadedRoleIds) {
                sids.add(i.toString());
            }
            String loadedIds = Utils.toQuotedString(sids.toArray(Utils.EMPTYSTRINGARRAY));

            String sql = "SELECT id, `type`, `role`, `description`, `license_category_id` "
                    + "FROM um_role "
                    + "WHERE `system` = ? AND `client` = ? "
                    + "AND um_delete = 0 ";
            // When no ids are registered, the quoted list is empty and the NOT IN clause is left
            // out.
            if (loadedIds.length() > 0) sql += "AND id NOT IN (" + loadedIds + ")";

            try (PreparedStatement ps = DB.prepareStatement(sql)) {
                ps.setString(1, system);
                ps.setString(2, client);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    int role_id = rs.getInt(1);
                    UsageRole role = new UsageRole(role_id
                            , rs.getString(3)
                            , rs.getString(4)
                            , isComposite(rs.getString(2))
                            , system
                            , client
                            , rs.getInt(5));
                    loadedRoles.put(role_id, role);
                }
                rs.close();

            } catch (Exception e) {
                Log.log("UsageRole getAllRoles failed!");
                Log.logException(e);
            }

        }

		// The result holds every registered role, including roles registered earlier for other
		// pairs; system and client only limit the query.
		Integer[] loadedRoleIds = loadedRoles.keySet().toArray(new Integer [0]);
		UsageRole[] allRoles = new UsageRole[loadedRoleIds.length];
		for (int i=0; i<loadedRoleIds.length; i++) {
			allRoles[i] = loadedRoles.get(loadedRoleIds[i]);
		}
		return allRoles;
	}

    /**
     * Only ids missing from the registry are queried. The result follows the order of role_ids; an
     * id with no row stays null. For example, [5, 9] with 5 already registered queries only 9, and
     * if no row comes back the result is [role 5, null].
     */
    private static UsageRole[] getRoles(String system, String client, int[] role_ids) {
        ArrayList<String> sids = new ArrayList<>();
        for (int role_id : role_ids) {
            if (!loadedRoles.containsKey(role_id)) {
                sids.add(""+role_id);
            }
        }
        String loadIds = Utils.toQuotedString(sids.toArray(Utils.EMPTYSTRINGARRAY));
        if (loadIds.length() > 0) {
            String sql = "SELECT id, `type`, `role`, `description`, `license_category_id` "
                    + "FROM um_role "
                    + "WHERE `system` = ? AND `client` = ? "
                    + "AND um_delete = 0 AND id IN (" + loadIds + ")";

            try (PreparedStatement ps = DB.prepareStatement(sql)) {
                ps.setString(1, system);
                ps.setString(2, client);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    int role_id = rs.getInt(1);
                    UsageRole role = new UsageRole(role_id
                            , rs.getString(3)
                            , rs.getString(4)
                            , isComposite(rs.getString(2))
                            , system
                            , client
                            , rs.getInt(5));
                    loadedRoles.put(role_id, role);
                }
                rs.close();

            } catch (Exception e) {
                Log.log("UsageRole getAllRoles failed!");
                Log.logException(e);
            }
        }
        UsageRole[] roles = new UsageRole[role_ids.length];
        for (int i=0; i<role_ids.length; i++) {
            roles[i] = loadedRoles.get(role_ids[i]);
        }
        return roles;
    }

    private static PreparedStatement PS_getRolesForUser = null;
    /***
     * return an array of Role assigned to SapUser
     * @param user
     */
    public static UsageRole[] getRolesForUser(SapUser user) {
        if (PS_getRolesForUser == null) {
            PS_getRolesForUser = DB.prepareStatement("SELECT role_id FROM um_user_role WHERE `system` = ? AND `client` = ? AND um_delete = 0 AND user_id = ?;");
        }

        try {
            PS_getRolesForUser.setString(1, user.system);
            PS_getRolesForUser.setString(2, user.client);
            PS_getRolesForUser.setInt(3, user.getId());
            // The user's role ids come back as plain ints and are resolved through the registry by
            // getRoles. Any exception makes the method return EMPTY_ROLEARRAY.
            int[] role_ids = DB.preparedStatementGetOneIntColumn(PS_getRolesForUser);
            return getRoles(user.system, user.client, role_ids);
        } catch (Exception e) {
            Log.log("um.UsageRole getRolesForUser FAILED!");
            Log.logException(e);
        }
        return EMPTY_ROLEARRAY;
    }

}
