package mellevex.util;

/**
 * A button of a MessageBox: a link around a localized button; without a link, a disabled button.
 */
public class Button {
	private final String m_href;
	private final String m_labelKey;
	private final String m_altKey;

	public Button(String href, String labelKey, String altKey) {
		m_href = href;
		m_labelKey = labelKey;
		m_altKey = altKey;
	}

	String toHTML() {
		// A null href both disables the button and leaves out the link around it.
		String button = JSHelper.getJsLocalizedButton(m_labelKey, m_altKey, m_href == null);
		return m_href == null ? button : "<A HREF=\"" + Helper.htmlEncode(m_href) + "\">" + button + "</A>";
	}
}
