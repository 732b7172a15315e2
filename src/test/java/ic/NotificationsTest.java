/*
 * Tests the notification mails of one scheduling run for PRD/100. Each test rebuilds the database
 * with TestDatabase.reset, runs Scheduler.schedule, and then checks the messages GreenMail
 * received and how many ic_check rows carry mailed = 1. The tests cover a new check mailed in
 * German, the cases in which no executer mail goes out, and overdue reminders that wait one
 * settings frequency between sends.
 */
package ic;

import cn.DB;
import cn.TestDatabase;
import cn.task.Task;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import jakarta.mail.internet.MimeMessage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

/***
 * Mail goes to GreenMail on port 3025, which the build sets as mail.smtp.port.
 */
class NotificationsTest {

	/**
	 * Registered on a static field so JUnit applies the SMTP server to every test of the class;
	 * each test counts messages from zero, as the assertions show.
	 */
	@RegisterExtension
	static final GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP);

	/**
	 * Nils (id 2) has a NULL address, so the tests can show that an executer without one is
	 * skipped.
	 */
	private static final String APPROVERS = "INSERT INTO ic_approver (id, `system`, client, approver, user, email) VALUES "
			+ "(1, 'PRD', '100', 'Anna', 'ANNA', 'anna@example.com'), (2, 'PRD', '100', 'Nils', 'NILS', NULL), "
			+ "(3, 'PRD', '100', 'Eva', 'EVA', 'eva@example.com');";

	private static String settings(String language, int mail_to_executer) {
		// The values follow the column order of the ic_settings query: system, client, language as
		// an enum name, mail_to_executer, sender_mail, and frequency 2, which is weekly.
		return "INSERT INTO ic_settings VALUES ('PRD', '100', '" + language + "', " + mail_to_executer + ", 'ic@example.com', 2);";
	}

	/***
	 * Control 1 of PRD/100 is due today; its first executer, Nils, has no address, the second is Eva.
	 */
	private static String dueControl(int send_mail) {
		// A monthly control (code 3) that starts today, so the run is expected to create its first
		// check.
		return "INSERT INTO ic_control (id, `group`, name, frequency, start_date, send_mail) VALUES (1, 1, 'Bank accounts', 3, CURDATE(), " + send_mail + ");";
	}

	/**
	 * Executer rows are (control_id, approver_id, position): Nils comes first at position 1, Eva
	 * second at position 2.
	 */
	private static final String[] GROUP_AND_EXECUTERS = {"INSERT INTO ic_group (id, `system`, client) VALUES (1, 'PRD', '100');",
			APPROVERS, "INSERT INTO ic_control_executer VALUES (1, 2, 1), (1, 3, 2);"};

	private static int mailedChecks() {
		// Reads the count through the first column of the first row, as preparedStatementGetCount
		// does.
		return DB.preparedStatementGetCount(DB.prepareStatement("SELECT COUNT(*) FROM ic_check WHERE mailed = 1;"));
	}

	@Test
	void newCheckIsMailedInGermanToTheFirstExecuterWithAnAddress() throws Exception {
		TestDatabase.reset(concat(GROUP_AND_EXECUTERS, settings("GERMAN", 1), dueControl(1)));
		assertTrue(Scheduler.schedule(new Task("test")));

		MimeMessage[] received = mail.getReceivedMessages();
		assertEquals(1, received.length);
		// Eva gets the mail because Nils, the first executer, has no address.
		assertEquals("eva@example.com", received[0].getAllRecipients()[0].toString());
		assertEquals("CN Interne Kontrollen PRD/100: Anstehende Kontrolle zur Durchführung", received[0].getSubject());
		// The control name is left untranslated, while "{1}, due on {2}" comes from the German
		// table.
		assertTrue(received[0].getContent().toString().contains("Bank accounts, fällig am "));
		assertEquals(1, mailedChecks());
	}

	@Test
	void noExecuterMailWhenTheSettingsOrTheControlSayNoOrNoExecuterHasAnAddress() throws Exception {
		// Executer mail is switched off in the settings.
		TestDatabase.reset(concat(GROUP_AND_EXECUTERS, settings("ENGLISH", 0), dueControl(1)));
		assertTrue(Scheduler.schedule(new Task("test")));
		// Executer mail is switched off on the control.
		TestDatabase.reset(concat(GROUP_AND_EXECUTERS, settings("ENGLISH", 1), dueControl(0)));
		assertTrue(Scheduler.schedule(new Task("test")));
		// Deleting Eva's executer row leaves only Nils, who has no address.
		TestDatabase.reset(concat(GROUP_AND_EXECUTERS, settings("ENGLISH", 1), dueControl(1), "DELETE FROM ic_control_executer WHERE approver_id = 3;"));
		assertTrue(Scheduler.schedule(new Task("test")));

		// None of the three runs may send mail or mark a check as mailed.
		assertEquals(0, mail.getReceivedMessages().length);
		assertEquals(0, mailedChecks());
	}

	@Test
	void overdueRemindersWaitForTheFrequency() throws Exception {
		// Anna approves control 1; its check 1 is executed and overdue, Eva's check 2 is not executed.
		TestDatabase.reset("INSERT INTO ic_group (id, `system`, client) VALUES (1, 'PRD', '100');",
				APPROVERS, settings("ENGLISH", 0),
				"INSERT INTO ic_control (id, `group`, name, frequency, start_date, approver_id) VALUES (1, 1, 'Bank accounts', 2, CURDATE(), 1);",
				"INSERT INTO ic_check (id, control_id, created, due_date, executed) VALUES "
						+ "(1, 1, CURDATE() - INTERVAL 8 DAY, CURDATE() - INTERVAL 1 DAY, 1), (2, 1, CURDATE(), CURDATE() - INTERVAL 1 DAY, 0);",
				"INSERT INTO ic_check_executer VALUES (2, 3, 1);",
				"INSERT INTO ic_overdue_check VALUES ('PRD', '100', NOW() - INTERVAL 6 DAY);");

		assertTrue(Scheduler.schedule(new Task("test")));
		assertEquals(0, mail.getReceivedMessages().length);

		// Moving the last reminder back to seven days means one full week has passed.
		DB.prepareStatement("UPDATE ic_overdue_check SET timestamp = NOW() - INTERVAL 7 DAY;").execute();
		assertTrue(Scheduler.schedule(new Task("test")));
		MimeMessage[] received = mail.getReceivedMessages();
		assertEquals(2, received.length);
		// The approver mail comes first, then the executer mail.
		assertEquals("CN Internal Controls PRD/100: Due controls to approve this week", received[0].getSubject());
		assertEquals("anna@example.com", received[0].getAllRecipients()[0].toString());
		assertEquals("CN Internal Controls PRD/100: Overdue controls to execute", received[1].getSubject());
		assertEquals("eva@example.com", received[1].getAllRecipients()[0].toString());

		// A run straight after the reminders adds no mail.
		assertTrue(Scheduler.schedule(new Task("test")));
		assertEquals(2, mail.getReceivedMessages().length);
	}

	/**
	 * Appends the rest to a copy of first, so the shared array of inserts is never changed.
	 */
	private static String[] concat(String[] first, String... rest) {
		String[] all = Arrays.copyOf(first, first.length + rest.length);
		System.arraycopy(rest, 0, all, first.length, rest.length);
		return all;
	}
}
