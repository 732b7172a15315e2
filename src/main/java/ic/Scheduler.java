/*
 * Runs the scheduling pass for each distinct system/client pair in ic_group. For each pair it
 * selects controls due for new checks, creates those checks, optionally mails executers about
 * them, and then sends that pair's overdue notices. Each pair gets one Notifications object, whose
 * settings are consulted before each control's mail. Controls with no check yet are due when their
 * start date is active; all others are due when their frequency says the last created check is
 * overdue. An exception in the outer loop stops the remaining pairs.
 */
package ic;

import cn.DB;
import cn.Frequency;
import cn.Log;
import cn.Memory;
import cn.task.Task;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class Scheduler {

    /**
     * Returns false only if the outer loop throws. A failure inside getControlsForScheduling is
     * caught there and yields a short or empty list, so this still returns true.
     */
    public static boolean schedule(Task task) {
        // GROUP BY yields each pair once, and ORDER BY fixes the order in which pairs are
        // processed.
        ResultSet result = DB.getData("SELECT `system`, `client` "
                + "FROM `ic_group` "
                + "GROUP BY `system`, `client` "
                + "ORDER BY `system`, `client`;");

        try {

            while (result.next()) {
                String system = result.getString(1);
                String client = result.getString(2);
                Log.log("ic.Scheduler schedule Starting scheduling for " + system + " / " + client);

                ArrayList<Control> controls = getControlsForScheduling(system, client);
                Log.log("ic.Scheduler schedule found " + controls.size() + " controls to schedule on " + system + " / " + client);

                Memory.garbageCollector();
                Notifications notifications = new Notifications(system, client);

                for (Control control: controls) {

                    ArrayList<Integer> created_check_ids = Control.scheduleChecks(task, control);

                    // A mail needs both the pair-wide setting and the control's send_mail flag.
                    // sendToExecuter then tests the setting a second time.
                    if (notifications.settings.isMail_to_executer() && control.send_mail) {

                        // Send e-mail notification of the checks created for this control.
                        notifications.sendToExecuter(created_check_ids);

                    }
                    Memory.garbageCollector();
                }

                // now that we scheduled new checks, notify about the overdue ones.
                Log.log("ic.Scheduler schedule Starting to send out of overdue mails for " + system + " / " + client);

                // This runs once per pair even when no control was due, because the overdue pass
                // keeps its own timer.
                notifications.sendOverdueChecks();

            }
            // This close is skipped if an exception is thrown, since the catch block returns
            // without it.
            result.close();

        } catch (Exception e) {
            Log.log("ic.Scheduler schedule failed getting active system clients.");
            Log.logException(e);
            return false;
        }
        return true;
    }

    /**
     * The statement is prepared once, when the class initialises, and reused for every pair by
     * resetting its two parameters. The correlated subquery gives each control's latest
     * ic_check.created, or NULL when it has no checks. A control qualifies if it is derived or
     * active.
     */
    private final static PreparedStatement getControls
            = DB.prepareStatement("SELECT DISTINCT(ic_control.id) AS `control_id`, "
            + "\t`frequency`, "
            + "\t`start_date`, "
            + "\t(SELECT MAX(ic_check.created) FROM ic_check "
            + "\tWHERE control_id = ic_control.id) AS last_created_check "
            + "FROM ic_control "
            + "JOIN ic_group ON ic_group.id = ic_control.group AND ic_group.system = ? AND ic_group.client = ? "
            + "WHERE ic_control.`derived` = 1 OR ic_control.`active` = 1 "
            + "ORDER BY ic_control.frequency ASC, last_created_check ASC;");


    private static ArrayList<Control> getControlsForScheduling(String system, String client) {
        Log.log("ic.Scheduler getControlsForScheduling on "+system+" / "+client);
        // Counts every row evaluated, not just the controls added.
        int checked = 0;

        ArrayList<Control> controls = new ArrayList<Control>();
        try {
            // Load the parameters in query
            getControls.setString(1, system);
            getControls.setString(2, client);

            ResultSet rs = getControls.executeQuery();
            while (rs.next()) {
                int control_id = rs.getInt("control_id");

                Date last_created_check = rs.getDate("last_created_check");
                boolean shouldBeRun = false;

                // SQL NULL comes back as null from getDate, so this branch covers controls that
                // have never produced a check.
                if (last_created_check == null) {
                    Date start_date = rs.getDate("start_date");
                    shouldBeRun = Frequency.isActive(start_date);
                    Log.debug("Control: " + control_id + "\t start date: " + start_date.toString() + " should be startet: " + shouldBeRun);

                } else {

                    // A new Frequency is built from each row's stored code, because controls
                    // differ in how often they run.
                    Frequency frequency = new Frequency(rs.getInt("frequency"));
                    shouldBeRun = frequency.isOverdue(last_created_check);
                    Log.debug("Control: " + control_id + "\t last scheduled: " + last_created_check.toString() + " past last date plus " + frequency.toString() + ": " + shouldBeRun);

                }
                if (shouldBeRun) {
                    Log.log("Control: " + control_id + " added to scheduling.");
                    controls.add(Control.getById(control_id));
                }

                checked++;

            }

            rs.close();

        } catch (Exception e) {
            Log.log("IC.Scheduler getControlsForScheduling failed getting active controls.");
            Log.logException(e);
        }
        Log.log("ic.Scheduler getControlsForScheduling on "+system+" / "+client+" checked "+checked+" active controls.");
        return controls;
    }


}
