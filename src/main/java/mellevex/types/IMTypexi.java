package mellevex.types;

/**
 * A time difference in seconds, shown as "-75 s (-0:01:15)".
 */
public class IMTypexi extends IMType {
	/**
	 * @return the seconds with their h:mm:ss form; a value that is no whole number as it is ("" for null)
	 */
	public String displayText(String value) {
		if (value == null)
			return "";
		long s;
		try {
			s = Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return value;
		}
		long a = Math.abs(s);
		// -75 gives "-75 s (-0:01:15)" and 3725 gives "3725 s (1:02:05)"; hours do not wrap at 24.
		return String.format("%d s (%s%d:%02d:%02d)", s, s < 0 ? "-" : "", a / 3600, a / 60 % 60, a % 60);
	}
}
