package mellevex.filters;

/**
 * A filter on one field of a table.
 */
public abstract class IMFilter {
	private final int m_fieldID;

	/**
	 * @param fieldID the ID of the filtered field
	 */
	protected IMFilter(int fieldID) {
		// Fixed at construction, so a filter never moves to another field.
		m_fieldID = fieldID;
	}

	/**
	 * @return the ID of the filtered field
	 */
	public int getFieldID() {
		return m_fieldID;
	}
}
