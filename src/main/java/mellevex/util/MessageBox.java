/*
 * Builds a centred HTML table with an encoded title, the message as raw HTML, and the buttons in
 * the order they were added, then writes it to a JSP writer in one print call.
 */
package mellevex.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspWriter;

/**
 * A box with a title, a message and buttons.
 */
public class MessageBox {
	private final String m_title;
	private final String m_width;
	private final List<Button> m_buttons = new ArrayList<Button>();
	/**
	 * Starts empty, so a box printed without setMessage shows an empty message cell before its
	 * buttons.
	 */
	private String m_message = "";

	public MessageBox(String title, String width) {
		m_title = title;
		m_width = width;
	}

	public void addButton(Button button) {
		m_buttons.add(button);
	}

	/**
	 * @param html the message, HTML
	 */
	public void setMessage(String html) {
		m_message = html;
	}

	public void print(JspWriter out) throws IOException {
		// The width goes into an attribute, so it is HTML-encoded like the title.
		out.println("<CENTER><TABLE CLASS=\"MessageBox\" BORDER=1 CELLPADDING=8 CELLSPACING=0 WIDTH=\"" + Helper.htmlEncode(m_width) + "\">");
		out.println("<TR><TH>" + Helper.htmlEncode(m_title) + "</TH></TR>");
		// The message is written unencoded, so callers of setMessage must pass text that is
		// already valid, escaped HTML.
		out.println("<TR><TD ALIGN=\"center\">" + m_message + "<BR>");
		for (Button b : m_buttons)
			out.println(b.toHTML());
		out.println("</TD></TR></TABLE></CENTER>");
	}
}
