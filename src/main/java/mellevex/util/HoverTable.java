package mellevex.util;

import mellevex.imsession.IMSession;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Messages that show beside an element while the mouse is over it: hidden DIVs and the
 * JavaScript that places, shows and hides them.
 */
public class HoverTable {
	/** How an offset counts: from the page's left or top, or from the element's right or bottom. */
	public enum OffsetType {
		ABSOLUTE, ELEMENT_BOTTOMRIGHT
	}

	/** Where a message shows: an x and a y offset, each with its type. */
	public static class Position {
		final OffsetType m_xType, m_yType;
		final int m_x, m_y;

		public Position(OffsetType xType, int x, OffsetType yType, int y) {
			m_xType = xType;
			m_x = x;
			m_yType = yType;
			m_y = y;
		}
	}

	/** A message: its key, CSS class, title and text (HTML). */
	public static class Message {
		final String m_key, m_cssClass, m_title, m_text;

		public Message(String key, String cssClass, String title, String text) {
			m_key = key;
			m_cssClass = cssClass;
			m_title = title;
			m_text = text;
		}
	}

	private final String m_id;
	private final Position m_position;
	/**
	 * Insertion order is the print order; a message with an existing key replaces the earlier one
	 * in its original place.
	 */
	private final Map<String, Message> m_messages = new LinkedHashMap<String, Message>();

	public HoverTable(String id, Position position) {
		m_id = id;
		m_position = position;
	}

	public void add(Message message) {
		m_messages.put(message.m_key, message);
	}

	/**
	 * Prints the hidden DIV of each message.
	 */
	public void printHoverDiv(IMSession session) throws IOException {
		// The DIV id <id>_<key> is what the script's getElementById looks up; the title is
		// encoded, but the text is printed as HTML.
		for (Message m : m_messages.values())
			session.out.println("<DIV ID=\"" + Helper.htmlEncode(m_id + "_" + m.m_key) + "\" CLASS=\"Hover " + Helper.htmlEncode(m.m_cssClass)
					+ "\" STYLE=\"display:none; position:absolute; z-index:100\"><B>"
					+ Helper.htmlEncode(m.m_title) + "</B><BR>" + m.m_text + "</DIV>");
	}

	/**
	 * Prints the functions &lt;id&gt;_show(element, key) and &lt;id&gt;_hide(key).
	 */
	public void printJS(IMSession session) throws IOException {
		Position p = m_position;
		// m_id is written into function names, so it must be a valid JavaScript identifier.
		// ABSOLUTE uses the offset alone; ELEMENT_BOTTOMRIGHT adds the element's edge plus page
		// scroll, since getBoundingClientRect is viewport-relative: offset 5, right edge 200, no
		// scroll gives 205px.
		session.out.println("<SCRIPT LANGUAGE=\"JavaScript\">\n"
				+ "function " + m_id + "_show(el, key) {\n"
				+ "  var d = document.getElementById('" + m_id + "_' + key);\n"
				+ "  if (!d) return;\n"
				+ "  var r = el.getBoundingClientRect();\n"
				+ "  d.style.left = (" + (p.m_xType == OffsetType.ABSOLUTE ? "0" : "r.right + window.pageXOffset") + " + " + p.m_x + ") + 'px';\n"
				+ "  d.style.top = (" + (p.m_yType == OffsetType.ABSOLUTE ? "0" : "r.bottom + window.pageYOffset") + " + " + p.m_y + ") + 'px';\n"
				+ "  d.style.display = 'block';\n"
				+ "}\n"
				+ "function " + m_id + "_hide(key) {\n"
				+ "  var d = document.getElementById('" + m_id + "_' + key);\n"
				+ "  if (d) d.style.display = 'none';\n"
				+ "}\n"
				+ "</SCRIPT>");
	}

	/**
	 * @return the attributes (with a leading space) that show the message key beside their element
	 *         while the mouse is over it
	 */
	public String getHoverAttributes(String key) {
		// The key is escaped for a single-quoted JavaScript string, then HTML-encoded for the
		// double-quoted attribute: it's becomes 'it\&#39;s', which the browser reads as 'it\'s'.
		String js = "'" + Helper.htmlEncode(key.replace("\\", "\\\\").replace("'", "\\'")) + "'";
		return " onMouseOver=\"" + m_id + "_show(this, " + js + ")\" onMouseOut=\"" + m_id + "_hide(" + js + ")\"";
	}
}
