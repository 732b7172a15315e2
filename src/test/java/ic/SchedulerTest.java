/*
 * Tests which controls one scheduling run creates a check for, and that a second run on the same
 * day creates none.
 */
package ic;

import cn.DB;
import cn.TestDatabase;
import cn.task.Task;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class SchedulerTest {

	/**
	 * Lists, in order, the controls that got a check created today.
	 */
	private static String controlsCheckedToday() {
		return Arrays.toString(DB.preparedStatementGetOneIntColumn(DB.prepareStatement(
				"SELECT control_id FROM ic_check WHERE created = CURDATE() ORDER BY control_id;")));
	}

	@Test
	void schedulesEachDueControlOnce() throws Exception {
		// Expected results: 1 starts today; 2 not until tomorrow; 3 is inactive; 4 is inactive but
		// derived and is still scheduled; 5's last check is due today; 6's check is not due for
		// six more days. This gives [1, 4, 5].
		TestDatabase.reset(
				"INSERT INTO ic_group (id, `system`, client) VALUES (1, 'PRD', '100');",
				"INSERT INTO ic_control (id, `group`, name, frequency, start_date, active, derived) VALUES "
						+ "(1, 1, 'started today', 3, CURDATE(), 1, 0), "
						+ "(2, 1, 'starts tomorrow', 3, CURDATE() + INTERVAL 1 DAY, 1, 0), "
						+ "(3, 1, 'inactive', 3, CURDATE(), 0, 0), "
						+ "(4, 1, 'inactive but derived', 3, CURDATE(), 0, 1), "
						+ "(5, 1, 'checked a week ago', 2, CURDATE() - INTERVAL 1 MONTH, 1, 0), "
						+ "(6, 1, 'checked yesterday', 2, CURDATE() - INTERVAL 1 MONTH, 1, 0);",
				"INSERT INTO ic_control_executer VALUES (1, 7, 0);",
				"INSERT INTO ic_check (control_id, created, due_date) VALUES "
						+ "(5, CURDATE() - INTERVAL 1 WEEK, CURDATE()), (6, CURDATE() - INTERVAL 1 DAY, CURDATE() + INTERVAL 6 DAY);");

		assertTrue(Scheduler.schedule(new Task("test")));
		assertEquals("[1, 4, 5]", controlsCheckedToday());

		// preparedStatementGetCount is used here to read the id, the first column of the first
		// row.
		int check_id = DB.preparedStatementGetCount(DB.prepareStatement("SELECT id FROM ic_check WHERE control_id = 1;"));
		Check check = Check.getById(check_id);
		// Control 1 is monthly, so its check is due one month from today.
		assertEquals(LocalDate.now().plusMonths(1), check.due_date.toLocalDate());
		// Executer 7 of control 1 is copied onto the new check.
		assertEquals("[7]", Arrays.toString(check.executer_ids));

		// Running again the same day must not add a second check for any control.
		assertTrue(Scheduler.schedule(new Task("test")));
		assertEquals("[1, 4, 5]", controlsCheckedToday());
	}
}
