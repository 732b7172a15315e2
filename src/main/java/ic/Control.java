/*
 * Loads ic_control rows and creates a control's next check. scheduleChecks inserts one ic_check
 * row created today and due one frequency period later, reads the new id back through the
 * RETURNING clause, and then copies the control's executers and their positions from
 * ic_control_executer into ic_check_executer under that id. The statements are prepared once when
 * the class loads and bound again on each call.
 */
package ic;

import cn.DB;
import cn.Frequency;
import cn.Log;
import cn.task.Task;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;

/***
 * A row of ic_control: a control that is checked once a period.
 */
public class Control {

	public final int id;
	public final String name;
	public final Frequency frequency;
	public final boolean send_mail;

	private Control(int id, String name, Frequency frequency, boolean send_mail) {
		this.id = id;
		this.name = name;
		this.frequency = frequency;
		this.send_mail = send_mail;
	}

	private static final PreparedStatement PS_getById
			= DB.prepareStatement("SELECT `name`, `frequency`, `send_mail` FROM `ic_control` WHERE `id` = ?;");

	public static Control getById(int id) {
		Control control = null;
		try {
			PS_getById.setInt(1, id);
			ResultSet rs = PS_getById.executeQuery();
			// The frequency code is passed on unchecked; Frequency indexes its tables with code
			// minus 1, so only codes 1 to 6 work once next or toString is called.
			if (rs.next()) control = new Control(id, rs.getString(1), new Frequency(rs.getInt(2)), rs.getBoolean(3));
			rs.close();
		} catch (Exception e) {
			Log.log("ic.Control getById FAILED for " + id);
			Log.logException(e);
		}
		return control;
	}

	private static final PreparedStatement PS_createCheck
			= DB.prepareStatement("INSERT INTO `ic_check` (`control_id`, `created`, `due_date`) VALUES (?, ?, ?) RETURNING `id`;");
	private static final PreparedStatement PS_copyExecuters
			= DB.prepareStatement("INSERT INTO `ic_check_executer` (`check_id`, `approver_id`, `position`) "
			+ "SELECT ?, `approver_id`, `position` FROM `ic_control_executer` WHERE `control_id` = ?;");

	/***
	 * Creates the control's new check, created today and due one period later, with the control's
	 * executers, and returns the ids of the checks created.
	 */
	public static ArrayList<Integer> scheduleChecks(Task task, Control control) {
		ArrayList<Integer> check_ids = new ArrayList<Integer>();
		try {
			LocalDate today = LocalDate.now();
			PS_createCheck.setInt(1, control.id);
			PS_createCheck.setDate(2, Date.valueOf(today));
			// The due date is one period after today; for code 3 (monthly), a check created today
			// is due today plus one month.
			PS_createCheck.setDate(3, Date.valueOf(control.frequency.next(today)));
			// The RETURNING clause yields one row for each inserted row, so this loop normally
			// runs once, with the new check's id.
			for (int check_id : DB.preparedStatementGetOneIntColumn(PS_createCheck)) {
				// The executers can only be copied after the insert, because their rows need the
				// new check id.
				PS_copyExecuters.setInt(1, check_id);
				PS_copyExecuters.setInt(2, control.id);
				PS_copyExecuters.executeUpdate();
				check_ids.add(check_id);
				Log.log("ic.Control " + task.name + " created check " + check_id + " of control " + control.id);
			}
		} catch (Exception e) {
			Log.log("ic.Control scheduleChecks FAILED for control " + control.id);
			Log.logException(e);
		}
		return check_ids;
	}
}
