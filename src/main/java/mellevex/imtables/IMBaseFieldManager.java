package mellevex.imtables;

import mellevex.tables.FieldManager;
import mellevex.types.IMType;
import mellevex.util.LocalizedMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * A field manager over a set of fields, each with its column and type name.
 */
public class IMBaseFieldManager extends FieldManager {
	/** field ID -> { column, type name } */
	private final Map<String, String[]> m_fieldDefs = new HashMap<String, String[]>();

	/**
	 * Adds a field; type is the name that IMType.getTypeFor takes ("" for plain text).
	 */
	protected void addField(String field, String column, String type) {
		// A second call for the same field replaces its column and type.
		m_fieldDefs.put(field, new String[] { column, type });
	}

	/** @return { column, type name } of the field, null when unknown */
	protected String[] field(String field) {
		return m_fieldDefs.get(field);
	}

	public IMType getType(String field) {
		String[] def = field(field);
		// An unknown field gets the "" type (plain text), so getType never fails on it.
		return IMType.getTypeFor(def == null ? "" : def[1]);
	}

	public String getLabel(String field) {
		// The label key is FIELD_ plus the field ID, e.g. FIELD_SRDT.
		return LocalizedMessage.getLocalFieldName("FIELD_" + field);
	}

	public String getColumn(String field) {
		String[] def = field(field);
		return def == null ? null : def[0];
	}

	/** @return the value as the field's type shows it (text, not HTML) */
	public String displayText(String value, String field) {
		return getType(field).displayText(value);
	}
}
