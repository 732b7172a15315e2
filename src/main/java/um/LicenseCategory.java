/*
 * Loads the name of one license category by id.
 */
package um;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/***
 * A row of um_license_category.
 */
public class LicenseCategory {

	private final String name;

	private LicenseCategory(String name) {
		this.name = name;
	}

	/**
	 * Prepared once when the class loads and bound again on each call to getById.
	 */
	private static final PreparedStatement PS_getById
			= DB.prepareStatement("SELECT `name` FROM `um_license_category` WHERE `id` = ?;");

	/***
	 * null when there is no such category.
	 */
	public static LicenseCategory getById(int id) {
		LicenseCategory category = null;
		try {
			PS_getById.setInt(1, id);
			ResultSet rs = PS_getById.executeQuery();
			// Only the name is kept; the id is not stored in the object.
			if (rs.next()) category = new LicenseCategory(rs.getString(1));
			rs.close();
		} catch (Exception e) {
			Log.log("um.LicenseCategory getById FAILED for " + id);
			Log.logException(e);
		}
		return category;
	}

	public String getName() {
		return name;
	}
}
