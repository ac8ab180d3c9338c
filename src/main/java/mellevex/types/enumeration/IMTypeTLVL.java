package mellevex.types.enumeration;

/**
 * The levels of the audit log's lines.
 */
public class IMTypeTLVL extends IMTypeEnum {
	private static final String[] LEVELS = { "ADMIN", "STUDY", "SERIES", "OBJECT", "TIME" };

	/**
	 * @return the log levels
	 */
	public String[] enumValues() {
		// Returns this array itself, not a copy, so callers must not change it.
		return LEVELS;
	}

	public boolean isStrictEnum(String field) {
		return isStrictEnum(field, true);
	}
}
