package mellevex.tables;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The rows of a table: each row maps field IDs to values.
 */
public abstract class Result {
	/**
	 * getRows returns this list itself, not a copy.
	 */
	protected final List<Properties> m_rows = new ArrayList<Properties>();

	/** @return the rows in display order */
	public List<Properties> getRows() {
		return m_rows;
	}
}
