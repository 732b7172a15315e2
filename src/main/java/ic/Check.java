/*
 * Loads one ic_check row together with its executers in position order, and marks a check as
 * mailed. The three statements are prepared once when the class loads and bound again on each
 * call.
 */
package ic;

import cn.DB;
import cn.Log;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/***
 * A row of ic_check: one execution of a control, with the ids of the Approver rows that execute it,
 * in their order.
 */
public class Check {

	public final int id;
	public final int control_id;
	public final Date due_date;
	public final int[] executer_ids;

	private Check(int id, int control_id, Date due_date, int[] executer_ids) {
		this.id = id;
		this.control_id = control_id;
		this.due_date = due_date;
		this.executer_ids = executer_ids;
	}

	private static final PreparedStatement PS_getById
			= DB.prepareStatement("SELECT `control_id`, `due_date` FROM `ic_check` WHERE `id` = ?;");
	private static final PreparedStatement PS_getExecuters
			= DB.prepareStatement("SELECT `approver_id` FROM `ic_check_executer` WHERE `check_id` = ? ORDER BY `position`;");
	private static final PreparedStatement PS_updateMailed
			= DB.prepareStatement("UPDATE `ic_check` SET `mailed` = 1 WHERE `id` = ?;");

	public static Check getById(int id) {
		Check check = null;
		try {
			PS_getById.setInt(1, id);
			// Both statements are bound before the main query, because the executer query only
			// runs inside the constructor call when the check row exists.
			PS_getExecuters.setInt(1, id);
			ResultSet rs = PS_getById.executeQuery();
			// executer_ids is an empty array when the check has no executer rows or when that
			// query fails, and it is never null.
			if (rs.next()) check = new Check(id, rs.getInt(1), rs.getDate(2), DB.preparedStatementGetOneIntColumn(PS_getExecuters));
			rs.close();
		} catch (Exception e) {
			Log.log("ic.Check getById FAILED for " + id);
			Log.logException(e);
		}
		return check;
	}

	/***
	 * Records that the mail to the check's executer went out.
	 */
	public static void updateMailed(int id) {
		try {
			PS_updateMailed.setInt(1, id);
			// An id without a row updates nothing and raises no error.
			PS_updateMailed.executeUpdate();
		} catch (Exception e) {
			Log.log("ic.Check updateMailed FAILED for " + id);
			Log.logException(e);
		}
	}
}
