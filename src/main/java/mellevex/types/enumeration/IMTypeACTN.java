/*
 * Gives the audit-log action field a fixed list of values, which the inherited enumeration code
 * reads through enumValues. isStrictEnum passes true to the inherited two-argument check for every
 * field name.
 */
package mellevex.types.enumeration;

/**
 * The actions of the audit log's lines (those that IMLogsResult.parseLine knows).
 */
public class IMTypeACTN extends IMTypeEnum {
	/**
	 * enumValues returns this very array, not a copy, so this order is the order callers see, and
	 * a caller that writes into the array changes it for all later users.
	 */
	private static final String[] ACTIONS = { "delete", "open", "prefetch", "put_to_archive", "put_to_noarchive",
			"export", "acquire", "retreive", "import", "mainst", "status", "unfinal", "report", "print", "viewreport",
			"editreport", "quickview", "patientfolder", "order", "edit", "fwd", "merge", "reportfwd", "signon", "signoff",
			"copy", "shortcut", "detach", "moveshortcut", "start", "stop", "qrarmove", "qrwlmove", "componentrestart",
			"mergeautocorrectionchanged", "mergecorrectionchanged", "mergepatient", "mergesources", "serverdicom",
			"serverpriors", "serverhl7", "serverinstiution", "serverlocalip", "serversecurity", "serverdisk",
			"serverproduct", "servernormality", "serverregular", "serverfiltered", "servertimer", "servercorrection",
			"devicedelete", "deviceadd", "deviceservices", "deviceqrsettings", "devicehl7", "deviceprintercfg",
			"deviceedit", "importusers", "userDELETE", "userCREATE", "userMODIFY", "acknowledge", "endcdsession",
			"timestamp" };

	/**
	 * @return the log actions
	 */
	public String[] enumValues() {
		return ACTIONS;
	}

	public boolean isStrictEnum(String field) {
		return isStrictEnum(field, true);
	}
}
