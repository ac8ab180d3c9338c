/*
 * Prints a table's title as one H3 heading, using the title CSS class from the table's display
 * properties.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistProperties;
import mellevex.util.Helper;

import java.io.IOException;

/**
 * The title of a table.
 */
public class TitleTopCell extends TopCell {
	private final WorklistProperties m_properties;
	private final String m_title;

	public TitleTopCell(WorklistProperties properties, String title) {
		m_properties = properties;
		m_title = title;
	}

	public void print(IMSession ses) throws IOException {
		// The title is HTML-encoded, so any markup in it shows as plain text.
		ses.out.println("<H3 class=\"" + m_properties.m_titleClass + "\">" + Helper.htmlEncode(m_title) + "</H3>");
	}
}
