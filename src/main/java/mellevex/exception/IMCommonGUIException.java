package mellevex.exception;

import mellevex.imsession.IMSession;

/**
 * An exception that a JSP page shows to the user: a title, the message and a link back.
 */
public class IMCommonGUIException extends IMException {
	private final String m_title;
	private final String m_back;

	public IMCommonGUIException(IMSession session, String message, String tab, String title, String back, int code) {
		// The message goes to Exception; the title and back link are kept for the page's getters.
		super(message);
		m_title = title;
		m_back = back;
	}

	public String getTitle() {
		return m_title;
	}

	public String getBack() {
		return m_back;
	}
}
