package mellevex.jsputil;

import mellevex.util.LocalizedMessage;

/**
 * Texts about reports and their locks.
 */
public class ReportToolbox {
	/**
	 * @param ageSeconds the age of a lock in seconds
	 * @return "Age: " and the age in minutes (localized); the value as given when it is no number
	 */
	public static String getLockAgeMessage(String ageSeconds) {
		try {
			// Minutes round toward zero: 119 seconds gives 1. Null parses as "" and so gets the
			// fallback message.
			long minutes = Long.parseLong(ageSeconds == null ? "" : ageSeconds.trim()) / 60;
			return LocalizedMessage.getCompoundMessage("REPORT_LOCK_AGE_MINUTES", null, new Object[] { Long.toString(minutes) }, false);
		} catch (NumberFormatException e) {
			return LocalizedMessage.getCompoundMessage("REPORT_LOCK_AGE", null, new Object[] { ageSeconds }, false);
		}
	}
}
