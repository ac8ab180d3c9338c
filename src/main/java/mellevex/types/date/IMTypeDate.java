package mellevex.types.date;

import mellevex.types.IMType;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dates "yyyyMMdd" and date-times "yyyyMMdd_HHmmss".
 */
public class IMTypeDate extends IMType {
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
	private static final DateTimeFormatter DAYTIME = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
	/**
	 * A space may replace the underscore; the compact form needs seconds.
	 */
	private static final Pattern COMPACT = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})(?:[_ ](\\d{2})(\\d{2})(\\d{2}))?");
	/**
	 * Month, day, hour and minute take one or two digits; missing seconds count as 0.
	 */
	private static final Pattern SLASHED = Pattern
			.compile("(\\d{4})/(\\d{1,2})/(\\d{1,2})(?:\\s+(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?)?");

	/**
	 * Reads "yyyyMMdd", "yyyyMMdd_HHmmss", "yyyyMMdd HHmmss", "yyyy/MM/dd[ HH:mm[:ss]]", "today" or a
	 * number of days n (n days before today when positive, after today otherwise).
	 * @return "yyyyMMdd", "yyyyMMdd_HHmmss", or "" when text is empty or unreadable
	 */
	public static String parseDate(String text, boolean positive) {
		String t = text == null ? "" : text.trim();
		try {
			// Checked before the number case; "today" and day counts use the system default time
			// zone.
			if ("today".equalsIgnoreCase(t))
				return LocalDate.now().format(DAY);
			// Up to six digits is a day count, so an eight-digit date never lands here; with
			// positive, "3" is three days before today and "0" is today.
			if (t.matches("\\d{1,6}"))
				return LocalDate.now().plusDays(positive ? -Long.parseLong(t) : Long.parseLong(t)).format(DAY);
			Matcher m = COMPACT.matcher(t);
			if (!m.matches())
				m = SLASHED.matcher(t);
			if (!m.matches())
				return "";
			// An out-of-range month or day, e.g. month 13, throws DateTimeException and yields "".
			LocalDate d = LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
			if (m.group(4) == null)
				return d.format(DAY);
			int s = m.group(6) == null ? 0 : Integer.parseInt(m.group(6));
			// Hour 24 or minute 60 also throws and yields "".
			return d.atTime(Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), s).format(DAYTIME);
		} catch (DateTimeException e) {
			return "";
		}
	}

	/**
	 * @return "yyyyMMdd" as "yyyy-MM-dd" and "yyyyMMdd_HHmmss" as "yyyy-MM-dd HH:mm:ss", others as they are
	 */
	public String displayText(String value) {
		if (value == null)
			return "";
		if (value.matches("\\d{8}"))
			return value.substring(0, 4) + "-" + value.substring(4, 6) + "-" + value.substring(6);
		if (value.matches("\\d{8}_\\d{6}"))
			return value.substring(0, 4) + "-" + value.substring(4, 6) + "-" + value.substring(6, 8) + " "
					+ value.substring(9, 11) + ":" + value.substring(11, 13) + ":" + value.substring(13);
		return value;
	}

	/**
	 * @param filter the range "(from-to)" or "from-to" ("+" separates when present); an empty or
	 *               unreadable bound is open; a filter that is no range is matched as plain text
	 * @param value yyyyMMdd[_HHmmss], compared on each bound's length
	 */
	public boolean isMatching(String filter, String value, boolean caseSensitive) {
		String f = filter == null ? "" : filter.trim();
		// Only the text before the first ')' is kept.
		if (f.startsWith("(") && f.indexOf(')') != -1)
			f = f.substring(1, f.indexOf(')')).trim();
		if (f.length() == 0)
			return true;
		// A '+' anywhere makes '+' the separator and day counts go forward: "1+5" is 1 to 5 days
		// after today. Otherwise '-' separates and "7-0" is 7 days ago to today.
		boolean positive = f.indexOf('+') == -1;
		int sep = f.indexOf(positive ? '-' : '+');
		// The original, untrimmed filter goes to the plain text match.
		if (sep == -1)
			return super.isMatching(filter, value, caseSensitive);
		String v = value == null ? "" : value;
		String from = parseDate(f.substring(0, sep), positive);
		String to = parseDate(f.substring(sep + 1), positive);
		// An empty value matches only when both bounds are empty or unreadable.
		if (v.length() == 0)
			return from.length() + to.length() == 0;
		// compare uses the shorter length, so a yyyyMMdd bound against a yyyyMMdd_HHmmss value
		// checks only the first eight characters and includes every time of the end day.
		return compare(from, v) <= 0 && compare(to, v) >= 0;
	}

	/**
	 * Compares a bound with a value on their common length; an empty bound compares 0.
	 */
	private static int compare(String bound, String value) {
		// An empty bound gives n = 0, and "" compareTo "" is 0, so it passes both checks.
		int n = Math.min(bound.length(), value.length());
		return bound.substring(0, n).compareTo(value.substring(0, n));
	}
}
