package mellevex.tables;

import mellevex.imtables.WorklistProperties;
import mellevex.imtables.WorklistTableParams;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * What a table shows: its fields, params (columns and filters), result, display properties,
 * extra columns and top cells.
 */
public class TableDescriptor {
	/**
	 * Null until setFieldManager; the constructor sets none of the first four fields.
	 */
	private FieldManager m_fieldManager;
	private WorklistTableParams m_params;
	private Result m_result;
	WorklistProperties m_properties;
	final Map<String, Column> m_extraColumns;
	TopCell[] m_topCells;

	/**
	 * The four flags are options of the full worklist (all callers pass false); this table offers
	 * none of them.
	 * @param uri the page of the table
	 */
	public TableDescriptor(String uri, boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
		m_extraColumns = new LinkedHashMap<String, Column>();
		// An empty array rather than null, so a table without top cells can be looped over without
		// a null check.
		m_topCells = new TopCell[0];
	}

	public void setFieldManager(FieldManager fieldManager) {
		m_fieldManager = fieldManager;
	}

	public FieldManager getFieldManager() {
		return m_fieldManager;
	}

	public void setTableParams(WorklistTableParams params) {
		m_params = params;
	}

	public WorklistTableParams getTableParams() {
		return m_params;
	}

	public void setResult(Result result) {
		m_result = result;
	}

	public Result getResult() {
		return m_result;
	}

	public void setTableProperties(WorklistProperties properties) {
		m_properties = properties;
	}

	/**
	 * Adds a column printed before the fields' columns, in the order added; a key added again
	 * replaces its column.
	 */
	public void addExtraColumn(String key, Column column) {
		m_extraColumns.put(key, column);
	}

	public void setTopCells(TopCell[] cells) {
		m_topCells = cells;
	}

	/** @return the filters of the params (field ID -> filter string), never null */
	public Properties getFilters() {
		// Before setTableParams there are no filters; the fresh Properties returned then is not
		// kept, so changes to it are lost.
		return m_params == null ? new Properties() : m_params.getFilters();
	}
}
