package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The params of a worklist table: its columns (field IDs) and filters (field ID -> filter string).
 */
public class WorklistTableParams {
	private String[] m_columns;
	private Properties m_filters;

	/**
	 * Params without columns and filters; the flag is an option of the full worklist, which these
	 * params do not offer.
	 */
	public WorklistTableParams(IMSession ses, String regID, boolean flag) {
		// Empty, never null, so a table printed before setDefaults shows no columns.
		m_columns = new String[0];
		m_filters = new Properties();
	}

	/** Takes the columns of the page uri from gui.conf: key columns.&lt;uri&gt;, field IDs separated by ';'. */
	public void setDefaults(String uri, IMSession ses) {
		List<String> columns = new ArrayList<String>();
		// A missing file or key gives "", hence no columns. Empty entries and spaces around IDs
		// are dropped: " A;;B " gives A, B.
		for (String c : IMEnv.getConfigProperty(IMEnv.GUI_CONF, "columns." + uri, "").split(";"))
			if (c.trim().length() > 0)
				columns.add(c.trim());
		m_columns = columns.toArray(new String[0]);
	}

	public void setFilters(Properties filters) {
		// Null is replaced, so getFilters never returns null. A given object is kept as it is, not
		// copied.
		m_filters = filters == null ? new Properties() : filters;
	}

	public String[] getColumns() {
		return m_columns;
	}

	/** @return the filters, never null */
	public Properties getFilters() {
		return m_filters;
	}
}
