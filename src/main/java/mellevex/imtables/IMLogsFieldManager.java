package mellevex.imtables;

/**
 * The fields of the log viewer's table (the fields of IMLogsResult.parseLine).
 */
public class IMLogsFieldManager extends IMBaseFieldManager {
	public IMLogsFieldManager() {
		String[][] fields = { { "TaskDT", "Date" }, { "LogServer", "" }, { "ACTN", "ACTN" }, { "TLVL", "TLVL" },
				{ "TTYP", "" }, { "USID", "" }, { "FNAM", "" }, { "PANM", "PN" }, { "MODA", "MODA" }, { "SYUI", "" },
				{ "Host", "" }, { "LocalTime", "" }, { "Partial", "" }, { "Message", "" }, { "Changes", "" }, { "OSIZ", "" } };
		// Each field is its own column name. A "" type means plain text.
		for (String[] f : fields)
			addField(f[0], f[0], f[1]);
	}

	/** @return true when value matches the filter by the field's type */
	public boolean isMatching(String field, String filter, String value, boolean caseSensitive) {
		// Delegates to the field's type, so an unknown field matches as plain text.
		return getType(field).isMatching(filter, value, caseSensitive);
	}
}
