package mellevex.types.string;

import mellevex.types.IMType;

/**
 * Person names stored as "Last^First^Middle..." and shown as "Last, First Middle".
 */
public class IMTypePN extends IMType {
	/**
	 * @return the name as "Last, First Middle..." ("" for null)
	 */
	public static String displayOrdinaryText(String value) {
		if (value == null)
			return "";
		// "A^B^C" gives "A, B C", "^B" gives "B", "A^^" gives "A"; empty parts are skipped.
		String[] parts = value.split("\\^");
		StringBuilder rest = new StringBuilder();
		for (int i = 1; i < parts.length; i++)
			if (parts[i].trim().length() > 0)
				rest.append(rest.length() > 0 ? " " : "").append(parts[i].trim());
		// "^^" splits into no parts at all, hence the length check.
		String last = parts.length > 0 ? parts[0].trim() : "";
		if (rest.length() == 0)
			return last;
		return last.length() == 0 ? rest.toString() : last + ", " + rest;
	}

	public String displayText(String value) {
		return displayOrdinaryText(value);
	}
}
