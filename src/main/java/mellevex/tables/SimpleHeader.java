package mellevex.tables;

/**
 * The plain text header of a column.
 */
public class SimpleHeader {
	final String m_text;

	public SimpleHeader(String text) {
		// Plain text, which Table HTML-encodes when printing.
		m_text = text;
	}
}
