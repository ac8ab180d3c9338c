package mellevex.scheduler;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;

/**
 * Date-time arithmetic of the scheduler.
 */
public class SchedulerInterface {
	/**
	 * STRICT with uuuu rejects impossible dates, such as day 31 of a 30-day month, instead of
	 * adjusting them.
	 */
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT);
	private static final DateTimeFormatter DAYTIME = DateTimeFormatter.ofPattern("uuuuMMdd_HHmmss").withResolverStyle(ResolverStyle.STRICT);

	/**
	 * @param dt "yyyyMMdd" (its 00:00:00) or "yyyyMMdd_HHmmss"
	 * @return dt plus seconds as "yyyyMMdd_HHmmss"
	 * @throws IllegalArgumentException when dt is no such date
	 */
	public static String addToDateTime(String dt, int seconds) {
		try {
			// Length 8 selects the day form. Null goes to the other branch as "null" and fails to
			// parse.
			LocalDateTime t = dt != null && dt.length() == 8 ? LocalDate.parse(dt, DAY).atStartOfDay()
					: LocalDateTime.parse(String.valueOf(dt), DAYTIME);
			// Negative seconds move back: 000010 minus 20 seconds gives 235950 of the day before.
			return t.plusSeconds(seconds).format(DAYTIME);
		} catch (DateTimeException e) {
			throw new IllegalArgumentException("Malformed date-time: " + dt, e);
		}
	}
}
