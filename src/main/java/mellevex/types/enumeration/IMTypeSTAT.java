package mellevex.types.enumeration;

/**
 * The study status field (MAINST).
 */
public class IMTypeSTAT extends IMTypest {
	/**
	 * Passes true for every field; codes and names come from IMTypest.
	 */
	public boolean isStrictEnum(String field) {
		return isStrictEnum(field, true);
	}
}
