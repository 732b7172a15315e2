/*
 * Sends translated e-mails about internal-control checks for one system/client pair. New checks
 * are mailed to their executers; overdue work is mailed to approvers and executers no more often
 * than the configured frequency allows. The constructor loads the pair's settings and a translator
 * for its language, and every mail uses both. sendOverdueChecks reads the last send time from
 * ic_overdue_check, asks the frequency whether it is overdue, runs the approver pass and then the
 * executer pass, and only then stores now().
 */
package ic;

import cn.DB;
import cn.Email;
import cn.Log;
import cn.Translator;
import cn.Utils;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

/***
 *   Sends notification e-mails for upcoming and overdue controls.
 *
 */
class Notifications {


	String system;
	String client;
	Settings settings;
	Translator translator;

	Notifications(String system, String client) {
		this.system = system;
		this.client = client;
		
		// Load system specific settings
		settings = Settings.getSettings(system, client);
		// The translator is chosen by the settings' language, so settings must be loaded before
		// this line.
		translator = Translator.getInstance(settings.getLanguage().isoString);
	}

	void sendToExecuter (ArrayList<Integer> check_ids) {

		Log.log("ic.Notifications sendToExecuter starting to send mail on "+system+" / "+client+".");

		// This flag is checked here even though callers may check it too. When it is off, no check
		// is marked as mailed.
		if (settings.isMail_to_executer()) {

			for (int check_id: check_ids) {

				Log.log("ic.Notifications sending executer email for created checks on "+system+" / "+client+", "+check_id);
				Check check = Check.getById(check_id);
				// A check is marked only when send returns true, so a failed send leaves it
				// unmarked.
				if (sendNewToExecuter(check)) Check.updateMailed(check_id);
			}
		}
		else {

			Log.log("ic.Notifications will not be sending executer email for created checks on "+system+" / "+client+" due to settings.");
		}

	}

	/***
	 * send the email to the first executer with an email address, returns false in case anything goes wrong.
	 * @param check
	 */
	private boolean sendNewToExecuter(Check check) {

		// The single check is wrapped in a list because NotificationContent.ExecuterContent takes
		// a list; the overdue executer mail uses the same builder.
		ArrayList<Check> checks = new ArrayList<Check>();
		checks.add(check);

		ArrayList<Approver> executers = new ArrayList<Approver>();
		for (int executer_id : check.executer_ids) {
			executers.add(Approver.getById(executer_id));
		}


		// The method returns on the first executer with a non-empty address, so later executers
		// get nothing. If executer_ids is empty, the loop never runs and the result is false.
		for (Approver executer: executers) {

			if (!Utils.isEmpty(executer.getEmail())) {
				Email email = new Email(settings.getSender_mail(), Email.convertEmailString(executer.getEmail()),
						"CN "+translator.getText("Internal Controls {1}/{2}", new String[]{system, client})+": "+translator.getText("Upcoming control to execute"),
						NotificationContent.ExecuterContent(checks, translator));

				return email.send();
			}
			else {

				Log.log("No valid email on approver "+executer.toString());
			}

		}

		return false;
	}

	void sendOverdueChecks() {

		// This is never null: a missing record becomes 0001-01-01, so isOverdue always receives a
		// real date.
		Date last_overdue = getLastSentOverdueCheck();

		if (settings.getFrequency().isOverdue(last_overdue)) {

			Log.log("ic.Notifications Start sending emails for overdue checks on "+system+" / "+client);

			// Send mail to the approvers
			dueToApprover();

			// Send mail to the executers, too
      		dueToExecuter();

			// The send time is stored once both passes finish, however many single mails failed,
			// because failures are only logged.
			setLastSentOverdueCheck();
		}
		else {

			Log.log("Already sent on "+last_overdue.toString()+", Frequency "+settings.getFrequency().toString()+" is not overdue - yet.");
		}

		Log.log("DONE (sending emails of check overdues).");
	}

	private Date getLastSentOverdueCheck() {

		Date last_overdue = null;

		// MAX over the pair's rows is NULL when nothing has been sent yet for that pair.
		PreparedStatement ps = DB.prepareStatement("SELECT MAX(ic_overdue_check.timestamp) AS timestamp "
				+ "FROM ic_overdue_check "
				+ "WHERE ic_overdue_check.system = ? "
				+ "AND ic_overdue_check.client = ? ;");

		try {
			ps.setString(1, system);
			ps.setString(2, client);
			last_overdue = DB.preparedStatementGetDate(ps);
		} catch (SQLException e) {

			Log.log("ic.Notifications FAILED to getLastSentOverdueCheck.");
			Log.logException(e);
		}

		// A null from "no row" and a null left by an SQLException are treated the same way, as
		// "never sent".
		last_overdue = (last_overdue == null) ? Date.valueOf("0001-01-01") : last_overdue;
		return last_overdue;

	}

	private void setLastSentOverdueCheck() {

		// If the insert collides with an existing key, that row's timestamp is moved to now()
		// instead of adding a row.
		PreparedStatement ps = DB.prepareStatement("INSERT INTO ic_overdue_check (`system`, `client`,`timestamp`) "
				+ "VALUES (?, ?, now()) "
				+ "ON DUPLICATE KEY UPDATE timestamp = now();");

		try {
			ps.setString(1, system);
			ps.setString(2, client);
			ps.executeUpdate();
		} catch (SQLException e) {

			Log.log("ic.Notifications setOverdue");
			Log.logException(e);
		}


	}

	private void dueToApprover() {

		Log.log("Start sending weekly emails to approver for overdue checks this week.");
		ArrayList<Approver> approvers = Approver.getOverdueApprovers(system, client);

		for (Approver approver : approvers) {

			ArrayList<Check> checks = approver.getOverdueApprovals();

			// A mail goes out only when there are checks and a non-empty address. The else-if
			// tests only for null, so every other skipped case, including an empty non-null
			// address, reaches the last branch.
			if (checks.size() > 0 && !Utils.isEmpty(approver.getEmail())) {

				if (sendDueToApprover(approver, checks)) Log.log("Sent Next Week Due To Approver mail for : "+approver.approver+" ("+approver.user+")");
				else Log.log("Failed to send Next Week Due To Approver mail for : "+approver.approver+" ("+approver.user+")");

			}
			else if (approver.getEmail() == null) {

				Log.log("No valid email on approver "+approver.approver);
			}
			else {

				Log.log("No checks for approver "+approver.approver);
			}

		}
		Log.log("DONE sending weekly emails to approver for overdue checks this week.");

	}


	private boolean sendDueToApprover(Approver approver, ArrayList<Check> checks) {

		Log.log("Start sending "+checks.size()+" checks to approver "+approver.approver+" overdue this week.");

		// The subject is the translated template with system and client filled in, plus a suffix.
		// All three senders share this prefix.
		Email email = new Email(settings.getSender_mail(), Email.convertEmailString(approver.getEmail()),
				"CN "+translator.getText("Internal Controls {1}/{2}", new String[]{system, client})+": "+translator.getText("Due controls to approve this week"),
				NotificationContent.approverContent(checks, translator));
		return email.send();
	}


	private void dueToExecuter() {

		Log.log("Start sending emails to executer for due checks.");
		// Executers come back as Approver objects. Their work comes from getOverdueChecks rather
		// than getOverdueApprovals.
		ArrayList<Approver> executers = Approver.getOverdueExecuters(system, client);

		for (Approver executer : executers) {

			ArrayList<Check> checks = executer.getOverdueChecks();

			// As in the approver pass, an executer is mailed only when the address is not empty.
			if (checks.size() > 0 && !Utils.isEmpty(executer.getEmail())) {
				if (sendDueToExecuter(executer, checks)) Log.log("Sent overdue checks mail to executer for : "+executer.approver+" ("+executer.user+")");
				else Log.log("Failed to send overdue checks mail to executer for : "+executer.approver+" ("+executer.user+")");


			}
			else if (executer.getEmail() == null) {

				Log.log("No valid email on approver "+executer.approver);
			}
			else {

				Log.log("No checks for approver "+executer.approver);
			}

		}

	}


	/**
	 * This differs from the new-check mail only in its subject suffix; the body builder is the
	 * same.
	 */
	private boolean sendDueToExecuter(Approver executer, ArrayList<Check> checks) {

		Log.log("Start sending "+checks.size()+" checks to executer "+executer.approver+" overdue.");

		Email email = new Email(settings.getSender_mail(), Email.convertEmailString(executer.getEmail()),
				"CN "+translator.getText("Internal Controls {1}/{2}", new String[]{system, client})+": "+translator.getText("Overdue controls to execute"),
				NotificationContent.ExecuterContent(checks, translator));
		return email.send();
	}

}
