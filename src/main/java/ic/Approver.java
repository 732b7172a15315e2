/*
 * Loads rows of ic_approver and finds the people to remind about overdue checks of one
 * system/client. Every query is a static PreparedStatement, prepared once when the class loads and
 * shared by all calls, so each call binds its parameters first and then runs it. The static
 * finders return the people with overdue work, each built through getById. The instance methods
 * return that person's overdue checks, each built through Check.getById. Approvers are reached
 * through the control they approve, executers through the check's ic_check_executer rows.
 */
package ic;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/***
 * A person who executes or approves the controls of one system/client, a row of ic_approver. A check
 * is overdue when its due date is before today.
 */
public class Approver {

	public final int id;
	public final String approver;
	public final String user;
	private final String email;

	private Approver(int id, String approver, String user, String email) {
		this.id = id;
		this.approver = approver;
		this.user = user;
		this.email = email;
	}

	/**
	 * DB.prepareStatement returns null when preparing fails; getById then throws when it binds the
	 * parameter, and the catch below logs this and returns null.
	 */
	private static final PreparedStatement PS_getById
			= DB.prepareStatement("SELECT `approver`, `user`, `email` FROM `ic_approver` WHERE `id` = ?;");

	public static Approver getById(int id) {
		Approver approver = null;
		try {
			PS_getById.setInt(1, id);
			ResultSet rs = PS_getById.executeQuery();
			// Only the first row is read; an unknown id leaves approver null.
			if (rs.next()) approver = new Approver(id, rs.getString(1), rs.getString(2), rs.getString(3));
			rs.close();
		} catch (Exception e) {
			Log.log("ic.Approver getById FAILED for " + id);
			Log.logException(e);
		}
		return approver;
	}

	public String getEmail() {
		return email;
	}

	@Override
	public String toString() {
		return approver + " (" + user + ")";
	}

	/**
	 * A check counts as overdue only when its due date is yesterday or earlier, so a check due
	 * today is not selected. DISTINCT lists an approver once, even when several of their checks
	 * qualify.
	 */
	private static final PreparedStatement PS_overdueApprovers
			= DB.prepareStatement("SELECT DISTINCT `a`.`id` FROM `ic_approver` AS `a` "
			+ "JOIN `ic_control` AS `c` ON `c`.`approver_id` = `a`.`id` "
			+ "JOIN `ic_check` AS `k` ON `k`.`control_id` = `c`.`id` "
			+ "WHERE `a`.`system` = ? AND `a`.`client` = ? "
			+ "AND `k`.`executed` = 1 AND `k`.`approved` = 0 AND `k`.`due_date` < CURDATE();");
	/**
	 * Ordered by due date, so the oldest overdue check comes first in the mail list.
	 */
	private static final PreparedStatement PS_overdueApprovals
			= DB.prepareStatement("SELECT `k`.`id` FROM `ic_check` AS `k` "
			+ "JOIN `ic_control` AS `c` ON `c`.`id` = `k`.`control_id` "
			+ "WHERE `c`.`approver_id` = ? "
			+ "AND `k`.`executed` = 1 AND `k`.`approved` = 0 AND `k`.`due_date` < CURDATE() ORDER BY `k`.`due_date`;");
	/**
	 * Executers come from the per-check executer rows, not from the control, so everyone listed
	 * for an unexecuted overdue check is selected.
	 */
	private static final PreparedStatement PS_overdueExecuters
			= DB.prepareStatement("SELECT DISTINCT `a`.`id` FROM `ic_approver` AS `a` "
			+ "JOIN `ic_check_executer` AS `e` ON `e`.`approver_id` = `a`.`id` "
			+ "JOIN `ic_check` AS `k` ON `k`.`id` = `e`.`check_id` "
			+ "WHERE `a`.`system` = ? AND `a`.`client` = ? "
			+ "AND `k`.`executed` = 0 AND `k`.`due_date` < CURDATE();");
	private static final PreparedStatement PS_overdueChecks
			= DB.prepareStatement("SELECT `k`.`id` FROM `ic_check` AS `k` "
			+ "JOIN `ic_check_executer` AS `e` ON `e`.`check_id` = `k`.`id` "
			+ "WHERE `e`.`approver_id` = ? "
			+ "AND `k`.`executed` = 0 AND `k`.`due_date` < CURDATE() ORDER BY `k`.`due_date`;");

	/***
	 * The approvers of the system/client that have executed, not yet approved, overdue checks to approve.
	 */
	public static ArrayList<Approver> getOverdueApprovers(String system, String client) {
		ArrayList<Approver> approvers = new ArrayList<Approver>();
		for (int id : ids(PS_overdueApprovers, system, client)) approvers.add(getById(id));
		return approvers;
	}

	/***
	 * The executed, not yet approved, overdue checks of the controls this person approves.
	 */
	public ArrayList<Check> getOverdueApprovals() {
		ArrayList<Check> checks = new ArrayList<Check>();
		for (int check_id : ids(PS_overdueApprovals, id)) checks.add(Check.getById(check_id));
		return checks;
	}

	/***
	 * The executers of the system/client that have overdue checks not yet executed.
	 */
	public static ArrayList<Approver> getOverdueExecuters(String system, String client) {
		ArrayList<Approver> executers = new ArrayList<Approver>();
		for (int id : ids(PS_overdueExecuters, system, client)) executers.add(getById(id));
		return executers;
	}

	/***
	 * The overdue checks not yet executed that this person executes.
	 */
	public ArrayList<Check> getOverdueChecks() {
		ArrayList<Check> checks = new ArrayList<Check>();
		for (int check_id : ids(PS_overdueChecks, id)) checks.add(Check.getById(check_id));
		return checks;
	}

	/**
	 * Binds the values by position, starting at JDBC index 1; for example ids(PS_overdueApprovers,
	 * "PRD", "100") sets parameter 1 to "PRD" and parameter 2 to "100". If binding fails, it
	 * returns an empty array, so the callers return empty lists.
	 */
	private static int[] ids(PreparedStatement ps, Object... parameters) {
		try {
			for (int i = 0; i < parameters.length; i++) ps.setObject(i + 1, parameters[i]);
		} catch (SQLException e) {
			Log.log("ic.Approver FAILED to set the parameters of an overdue query.");
			Log.logException(e);
			return new int[0];
		}
		// A failing query is logged inside DB and still yields an array, empty or holding the ids
		// read so far.
		return DB.preparedStatementGetOneIntColumn(ps);
	}
}
