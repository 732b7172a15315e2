/*
 * Tests Frequency's overdue boundary, the date plus one period, and isActive's boundary, today.
 */
package cn;

import org.junit.jupiter.api.Test;

import java.sql.Date;
import java.time.LocalDate;

import static org.junit.jupiter.api.Assertions.*;

class FrequencyTest {

	private static Date daysAgo(int days) {
		return Date.valueOf(LocalDate.now().minusDays(days));
	}

	@Test
	void overdueFromTheDayOnePeriodHasPassed() {
		Frequency weekly = new Frequency(2);
		// For weekly (code 2), seven days ago plus one week is today, which is not before today,
		// so the check is overdue; six days ago gives tomorrow.
		assertTrue(weekly.isOverdue(daysAgo(7)));
		assertFalse(weekly.isOverdue(daysAgo(6)));
		assertTrue(new Frequency(3).isOverdue(Date.valueOf(LocalDate.now().minusMonths(1))));
		// Twenty-seven days ago plus one month lands at least a day after today.
		assertFalse(new Frequency(3).isOverdue(daysAgo(27)));
	}

	@Test
	void activeFromTheDateOn() {
		assertTrue(Frequency.isActive(daysAgo(0)));
		assertTrue(Frequency.isActive(daysAgo(1)));
		assertFalse(Frequency.isActive(daysAgo(-1)));
	}
}
