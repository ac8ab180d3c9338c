package mellevex.types.enumeration;

import java.util.Properties;

/**
 * Study status codes and their names; negative codes are orders without images.
 */
public class IMTypest extends IMTypeEnum {
	/**
	 * CODES and NAMES are parallel: the name at index i belongs to the code at index i, so both
	 * need the same length and order.
	 */
	private static final String[] CODES = { "-20", "-10", "0", "10", "20", "30", "40", "50" };
	private static final String[] NAMES = { "Scheduled", "Ordered", "Unviewed", "Viewed", "Dictated", "Preliminary",
			"Final", "Addendum" };
	private static final Properties STATUS_DB = new Properties();

	static {
		for (int i = 0; i < CODES.length; i++)
			STATUS_DB.setProperty(CODES[i], NAMES[i]);
	}

	/**
	 * @return the status codes
	 */
	public String[] enumValues() {
		return CODES;
	}

	/**
	 * @return the name of the status code; any other value as it is ("" for null)
	 */
	public String displayText(String value) {
		// The value is trimmed only for the lookup: " 10 " shows "Viewed", while " 15 " stays " 15
		// ".
		return value == null ? "" : STATUS_DB.getProperty(value.trim(), value);
	}
}
