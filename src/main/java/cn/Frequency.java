package cn;

import java.sql.Date;
import java.time.LocalDate;
import java.time.Period;

/***
 * How often something is due, stored as a code: 1 daily, 2 weekly, 3 monthly, 4 quarterly,
 * 5 half-yearly, 6 yearly. A smaller code is a shorter period.
 */
public class Frequency {

	private static final String[] NAMES = {"daily", "weekly", "monthly", "quarterly", "half-yearly", "yearly"};
	private static final Period[] PERIODS = {Period.ofDays(1), Period.ofWeeks(1), Period.ofMonths(1),
			Period.ofMonths(3), Period.ofMonths(6), Period.ofYears(1)};

	private final int code;

	public Frequency(int code) {
		this.code = code;
	}

	/***
	 * The date one period after the given one.
	 */
	public LocalDate next(LocalDate date) {
		return date.plus(PERIODS[code - 1]);
	}

	/***
	 * true when today is on or after the date plus one period.
	 */
	public boolean isOverdue(Date date) {
		return !LocalDate.now().isBefore(next(date.toLocalDate()));
	}

	/***
	 * true when the date is today or earlier.
	 */
	public static boolean isActive(Date date) {
		return !date.toLocalDate().isAfter(LocalDate.now());
	}

	@Override
	public String toString() {
		return NAMES[code - 1];
	}
}
