package mellevex.tables;

/**
 * An extra column of a table: a header and a cell printed in each row.
 */
public class Column {
	final SimpleHeader m_header;
	final ActionCell m_cell;

	/**
	 * @param field the field the column stands for; the cell reads the value of its own field
	 */
	public Column(SimpleHeader header, ActionCell cell, String field) {
		// The cell, not the column, decides which field's value the actions receive.
		m_header = header;
		m_cell = cell;
	}
}
