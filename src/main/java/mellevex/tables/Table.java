package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistProperties;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

/**
 * Prints a table of its descriptor's result.
 */
public class Table {
	private final TableDescriptor m_descriptor;

	public Table(TableDescriptor descriptor) {
		m_descriptor = descriptor;
	}

	/** Prints the top cells. */
	public void printTableTop(IMSession ses) throws IOException {
		for (TopCell cell : m_descriptor.m_topCells)
			cell.print(ses);
	}

	/**
	 * Prints the table: a header row (the extra columns' headers, then the fields' labels) and a
	 * row a result row (the extra columns' actions, then each field shown by its type).
	 */
	public void printTableWithoutPageNavigation(IMSession ses) throws IOException {
		// A descriptor without properties falls back to the default CSS classes.
		WorklistProperties p = m_descriptor.m_properties == null ? new WorklistProperties() : m_descriptor.m_properties;
		FieldManager fm = m_descriptor.getFieldManager();
		Result res = m_descriptor.getResult();
		String[] fields = m_descriptor.getTableParams().getColumns();
		// One settings object is passed to every field cell in this table.
		Properties columnSettings = new Properties();
		JspWriter out = ses.out;
		String th = "<TH class=\"" + p.m_headerClass + "\">";
		out.print("<TABLE class=\"" + p.m_tableClass + "\">\n<TR>");
		// Extra columns come first, in the map's value order, in both the header and each row, so
		// the cells line up.
		for (Column col : m_descriptor.m_extraColumns.values())
			out.print(th + Helper.htmlEncode(col.m_header.m_text) + "</TH>");
		for (String field : fields)
			out.print(th + Helper.htmlEncode(fm.getLabel(field)) + "</TH>");
		out.println("</TR>");
		for (Properties row : res.getRows()) {
			out.print("<TR>");
			for (Column col : m_descriptor.m_extraColumns.values()) {
				out.print("<TD>");
				col.m_cell.print(ses, row);
				out.print("</TD>");
			}
			// Values are printed as displayField returns them; only headers and labels are
			// HTML-encoded here.
			for (String field : fields)
				out.print("<TD>" + fm.getType(field).displayField(row.getProperty(field), field, res, columnSettings, ses) + "</TD>");
			out.println("</TR>");
		}
		out.println("</TABLE>");
	}
}
