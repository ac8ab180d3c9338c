package mellevex.filters;

/**
 * One alternative of a filter string: its text without the double quotes, and whether it was quoted
 * (a quoted part is a literal: "*" in it is no wildcard).
 */
public class IMFilterStringPart {
	private String m_content;
	private final boolean m_quoted;

	IMFilterStringPart(String content, boolean quoted) {
		m_content = content;
		m_quoted = quoted;
	}

	/**
	 * @param unquoted without the double quotes of a quoted part
	 * @param trimmed without leading and trailing white space
	 */
	public String getContent(boolean unquoted, boolean trimmed) {
		String c = trimmed ? m_content.trim() : m_content;
		// The trim applies inside the quotes: " a " trimmed and not unquoted gives "a" in quotes.
		return m_quoted && !unquoted ? "\"" + c + "\"" : c;
	}

	/**
	 * Replaces the text of the part; a quoted part stays quoted.
	 */
	public void setContent(String content) {
		// Quoting is fixed when the string is parsed; only the text can change.
		m_content = content;
	}

	/**
	 * @return true when the part was written in double quotes
	 */
	public boolean isQuoted() {
		return m_quoted;
	}
}
