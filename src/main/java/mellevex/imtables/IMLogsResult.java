/*
 * Turns audit log lines into rows of a log table and writes them to a temporary content file.
 * createTextFile turns the table's TaskDT, ACTN and TLVL filters into options for viewlog.sh. It
 * then either runs that script or, when the request asks for collection, gathers the logs of
 * several devices and merges their lines by time. Each resulting line goes through parseLine,
 * which names the space-separated tokens through basicParseLine and builds the row columns and a
 * readable Message for each action. The remaining filters are then checked per row, and matching
 * rows are written URL-encoded in m_fields order. m_results is filled and emptied within one
 * collecting run, and the static helpers convert between compact and dashed date-time strings.
 */
package mellevex.imtables;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.GetLogsTraversal;
import mellevex.exception.IMException;
import mellevex.filters.IMFilterString;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.scheduler.SchedulerInterface;
import mellevex.tables.TableDescriptor;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDate;
import mellevex.types.enumeration.IMTypeACTN;
import mellevex.types.enumeration.IMTypeTLVL;
import mellevex.types.enumeration.IMTypest;
import mellevex.types.string.IMTypePN;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;
import mellevex.util.Syslog;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 *  Concrete class of result from TableDescriptor. The result is based on a
 *  text file. On this file lines have fields separated with spaces.
 */
public class IMLogsResult extends TextFileResult {
	/**  Session */
	private final IMSession m_is;

	/**
	 * The devices of this result's collection; createTextFile fills it while merging collected
	 * logs and clears it afterwards.
	 */
	public List<IMLogsResultDevice> m_results = new ArrayList<IMLogsResultDevice>();
	
	/**
	 *  Fields identifying a row of the table.
	 *
	 * @return Names of the identifying fields.
	 */
	public String[] getIDFields() {
		// TaskDT alone identifies a row; parseLine builds it from the year, month, day and time
		// tokens, so two lines with the same date and time parts get the same ID.
		return new String[] { "TaskDT" };
	}

	/**
	 * The constructor.
	 *
	 */
	public IMLogsResult(TableDescriptor d, IMSession s) {
		super(d);

		// The session is kept for createTextFile, which reads the cCollect request value from it
		// and passes it to the device log collection.
		m_is = s;

		// m_is is assigned before objectInit is called, so the session is already in place for
		// anything reached from there.
		objectInit();
	}

	/**
	 * Calc whole date-time field from parts in text line.
	 */
	static String logTime(String year, String month, String day, String time) {
		// Pads the day to two digits by prefixing a zero and keeping the last two characters: "5"
		// gives "05".substring(0) = "05", and "29" gives "029".substring(1) = "29".
		day = ("0" + day).substring(day.length() - 1);
		// The month name goes through prpMonths and colons are removed from the time, so Year
		// "2001", Month "Apr", Day "29" and Time "12:05:45" become "20010429_120545", the
		// 15-character form that tailorDTString accepts.
		return year + prpMonths.getProperty(month) + day + "_" + Helper.replace(time, ":", "");
	}

	/**
	 * Parse text line to some fields.
	 *
	 * @param  lineIn Text line which should be parse
	 * @return Properties keyed by the log line field names.
	 */
	public static Properties basicParseLine(String lineIn) {
		Properties p = new Properties();

		// StringTokenizer treats a run of spaces as one separator and yields no empty tokens, so a
		// field keeps its position only if every earlier field has a token; parseLine treats "-"
		// as the empty value.
		StringTokenizer st = new StringTokenizer(lineIn, " ");
		// The count is taken before reading, so the loop stops at whichever is shorter, the token
		// list or the name list.
		int countTokens = st.countTokens();

		// Tokens are named by position from LOG_LINE_FIELDS. Tokens past the last name are
		// dropped, and names past the last token stay absent, so callers get null or the default
		// they pass to getProperty.
		for (int i = 0; i < Math.min(LOG_LINE_FIELDS.length, countTokens); i++) {
			String s = st.nextToken();
			p.setProperty(LOG_LINE_FIELDS[i], s);
		}
		Helper.DEBUG("lineprops:" + Helper.toString(p));
		return p;
	}

	/**
	 * Parse text line to some fields.
	 *
	 * @param  li Text line which should be parse
	 * @return Properties of the table row built from the line.
	 */
	public static Properties parseLine(String li) {
		Helper.DEBUG("LogsResult parsing line: " + li);
		Properties lineprops = basicParseLine(li);

		// nps holds only the table columns keyed by field codes, while lineprops keeps the raw
		// positional tokens that the action branches still read.
		Properties nps = new Properties();
		nps.setProperty("TaskDT", logTime(lineprops.getProperty("Year"), lineprops.getProperty("Month"), lineprops.getProperty(
				"Day"), lineprops.getProperty("Time")));
		nps.setProperty("LogServer", lineprops.getProperty("Machine"));
		String action = lineprops.getProperty("Action");
		nps.setProperty("ACTN", action);

		String tlvl = lineprops.getProperty("Level");
		nps.setProperty("TLVL", tlvl);
		nps.setProperty("TTYP", lineprops.getProperty("Type"));

		// A missing User token becomes "-", and that is what USID stores; the "Unknown user"
		// wording below changes only the message text.
		String user = lineprops.getProperty("User", "-");
		nps.setProperty("USID", user);

		String filenamestr = lineprops.getProperty("FileName", "-");
		nps.setProperty("FNAM", filenamestr);

		if ("-".equals(user)) {
			user = "Unknown user";
		}

		String patient = lineprops.getProperty("Patient", "-");

		// The patient column is filled only for lines whose level is not ADMIN and which have a
		// Patient value. Actions in m_actionsToDecode get full Syslog.fromLogValue decoding, and
		// all others only have %27, %60 and %22 turned back into ', ` and ". The patient variable
		// is used below even where PANM stays unset, for example as the port of device entries.
		if (!"ADMIN".equals(tlvl) && !"-".equals(patient)) {
			if (m_actionsToDecode.contains(action)) {
				patient = Syslog.fromLogValue(patient);
			} else {
				patient = Helper.replace(Helper.replace(Helper.replace(patient, "%27", "'"), "%60", "`"), "%22", "\"");
			}
			nps.setProperty("PANM", patient);
		}

		// pn is the display form of the patient value used in the messages; it is computed whether
		// or not PANM was set.
		String pn = IMType.getTypeFor("PN").displayText(patient);

		// The Modality token is URL-decoded once here and reused as s: in brackets in most
		// messages and as the protocol in device entries.
		String s = Helper.URLDecode(lineprops.getProperty("Modality", "-"));
		nps.setProperty("MODA", s);
		String v = lineprops.getProperty("Study", "-");
		nps.setProperty("SYUI", v);
		String vhost = lineprops.getProperty("Host");

		// Host is kept only when it is longer than one character, so a "-" placeholder never
		// reaches the row.
		if (null != vhost && vhost.length() > 1) {
			nps.setProperty("Host", vhost);
		}
		// LocalTime comes from the token named field44, the 45th position of the line.
		nps.setProperty("LocalTime", lineprops.getProperty("field44", "-"));

		// vpart becomes null for "-". The delete, edit and forward messages add " partial" only
		// when a real value was logged.
		String vpart = lineprops.getProperty("Partial", "-");
		if ("-".equals(vpart)) {
			vpart = null;
		} else {
			nps.setProperty("Partial", Syslog.fromLogValue(vpart));
		}
		String message = "-";

		Helper.DEBUG("LogsResult (1) OK");
		// Each branch below picks the Message text for one action and may add, overwrite or remove
		// columns. An action with no branch uses the logged Message token as is, or an empty
		// string.
		if ("delete".equals(action)) {
			message = user + ((null == vpart) ? "" : " partial") + " deleted " + pn;
		} else if ("open".equals(action)) {
			message = user + " opened " + pn + " [" + s + "]";

			if (null != vhost && vhost.length() > 1) {
				message += " redirected to " + vhost;
			}
		} else if ("prefetch".equals(action)) {
			message = user + " prefetched " + pn + " [" + s + "]";
		} else if ("put_to_archive".equals(action)) {
			String reserved1 = lineprops.getProperty("Reserved1", "-");
			String reserved2 = lineprops.getProperty("Reserved2", "-");
			String reserved3 = lineprops.getProperty("Reserved3", "-");
			String reserved4 = lineprops.getProperty("Reserved4", "-");
			message = "Archiving object. PID:" + reserved1 + ", " + "AccNo:" + reserved2 + ", " + reserved3 + ", "
					+ "StyDateTime:" + reserved4;
			nps.setProperty("OSIZ", lineprops.getProperty("Size"));
		} else if ("acquire".equals(action) || "retreive".equals(action) || "import".equals(action)) {
			String kind = "STUDY".equals(tlvl) ? "study" : "object";
			message = action + ("import".equals(action) ? "ed " : "d ") + kind + ": " + pn + " [" + s + "]";
		} else if ("mainst".equals(action)) {
			// The new status is the part of Changes after its first "=", shown through the st
			// type. If Changes has no "=" or that display gives null, the Message token is used
			// instead. Changes is then rewritten as "mainst=" plus the displayed value.
			String changes = lineprops.getProperty("Changes", "");
			String increment = null;
			int vItem = changes.indexOf("=");
			if (vItem != -1) {
				increment = IMType.getTypeFor("st").display(changes.substring(vItem + 1));
			}
			if (null == increment) {
				String msg = lineprops.getProperty("Message");
				increment = IMType.getTypeFor("st").display(msg);
			}
			nps.setProperty("Changes", "mainst=" + increment);
			message = user + " changed the status of " + pn + " [" + s + "]" + " to " + increment;
		} else if ("status".equals(action)) {
			String reports = "-";
			String mode = "updated";
			String backward = "";
			String message2 = lineprops.getProperty("Message");
			String reserved2 = lineprops.getProperty("field28");
			// When field28 is absent or "-", Message is split on "_" into mode, status and report
			// list: "updated_X_2" gives mode "updated", status "X" and reports "2". If Message has
			// fewer parts or is missing, the exception is swallowed and the values not yet read
			// keep their defaults. When field28 is present, it is the status, mode stays "updated"
			// and reports stays "-".
			if ((reserved2 == null) || "-".equals(reserved2)) {
				reserved2 = "";
				try {
					StringTokenizer st2 = new StringTokenizer(message2, "_");
					mode = st2.nextToken();
					reserved2 = st2.nextToken();
					reports = st2.nextToken();
				} catch (Throwable t) {
				}
			}
			// Only "set+backward" is reworded; it also adds the word "backward" after the report
			// list.
			if ("set+backward".equals(mode)) {
				mode = "set the status of ";
				backward = "backward";
			}
			reserved2 = IMType.getTypeFor("st").display(reserved2);
			message = user + " " + mode + " the report or addendum" + " of " + pn + " [" + s + "]" + " (" + reports + ")"
					+ " " + backward + " [" + reserved2 + "]";
			// Changes records the report list and the displayed status, as in "stat[2]=<status>".
			nps.setProperty("Changes", "stat[" + reports + "]=" + reserved2);
		} else if ("unfinal".equals(action)) {
			message = user + " set the final report or addendum of " + pn + " [" + s + "]" + " (" + filenamestr + ")"
					+ " to preliminary" + " (" + Helper.URLDecode(lineprops.getProperty("Message", "-")) + ")";

			// The logged Changes token is copied unless it is the "-" placeholder.
			String change = lineprops.getProperty("Changes");
			if (!"-".equals(change)) {
				nps.setProperty("Changes", change);
			}
		} else if ("report".equals(action)) {
			String msg = lineprops.getProperty("Message");
			String partial = IMType.getTypeFor("st").display(msg);
			message = user + " changed the report of " + pn + " [" + s + "]" + " [" + partial + "]";
		} else if ("print".equals(action)) {
			String msg = Helper.URLDecode(lineprops.getProperty("Message", "-"));
			message = user + " print previewed the report of " + pn + " [" + s + "]" + " [" + msg + "]";
		} else if ("viewreport".equals(action)) {
			String msg = Helper.URLDecode(lineprops.getProperty("Message", "-"));
			message = user + " accessed the report of " + pn + " [" + s + "]" + " [" + msg + "]";
		} else if ("editreport".equals(action)) {
			String msg = Helper.URLDecode(lineprops.getProperty("Message", "-"));
			message = user + " edited the report of " + pn + " [" + s + "]" + " [" + msg + "]";
		} else if ("quickview".equals(action)) {
			String msg = Helper.URLDecode(lineprops.getProperty("Message", "-"));
			message = user + " opened a quickview of " + pn + " [" + s + "]" + " [" + msg + "]";
		} else if ("patientfolder".equals(action)) {
			String msg = Helper.URLDecode(lineprops.getProperty("Message", "-"));
			message = user + " opened a patientfolder of " + pn + " [" + s + "]" + " [" + msg + "]";
		} else if ("order".equals(action)) {
			String msg = lineprops.getProperty("Message");
			String partial = IMType.getTypeFor("st").display(msg);
			message = user + " changed the order of " + pn + " [" + s + "]" + " [" + partial + "]";
		} else if ("edit".equals(action)) {
			message = user + ((null == vpart) ? "" : " partial") + " edited " + pn + " [" + s + "]";
			String partial = lineprops.getProperty("Changes", "");
			try {
				partial = Helper.URLDecode(partial);
			} catch (Throwable _t) {
			}
			nps.setProperty("Changes", partial);
		} else if ("fwd".equals(action)) {
			message = user + ((null == vpart) ? "" : " partial") + " forwarded " + pn + " [" + s + "]";
			String fwdPart = lineprops.getProperty("Message");
			if (null != fwdPart && !"-".equals(fwdPart)) {
				message += " (" + Helper.URLDecode(fwdPart) + ")";
			}

			if (null != vhost && vhost.length() > 1) {
				nps.setProperty("Host", vhost);
			}
		} else if ("merge".equals(action)) {
			message = "study of " + pn + " has been corrected to order";
		} else if ("reportfwd".equals(action)) {
			String portstr = null;
			String aetstr = null;
			String devsPart = "";
			String copyVhost = vhost;
			// Host is logged as "<host>.<port>.<aetitle>"
			try {
				int vLast = copyVhost.lastIndexOf(".");
				int vInit = copyVhost.lastIndexOf(".", vLast - 1);
				vhost = copyVhost.substring(0, vInit);
				portstr = copyVhost.substring(vInit + 1, vLast);
				aetstr = copyVhost.substring(vLast + 1);
			} catch (Throwable t) {
			}
			if (null != vhost) {
				devsPart = vhost;
			}
			if ((null != portstr) && (!"".equals(portstr))) {
				devsPart += ":" + portstr;
			}
			if ((null != aetstr) && (!"".equals(aetstr))) {
				devsPart += " [AEtitle: " + aetstr + "]";
			}

			message = user + " forwarded the report of " + pn + " [" + s + "]";
			nps.setProperty("Host", devsPart.length() > 0 ? devsPart : vhost);
		} else if (action.startsWith("sign")) {
			nps.remove("PANM");
			message = user + ("signon".equals(action) ? " signed on" : " signed off " + lineprops.getProperty("Message", "-"));
		} else if ("copy".equals(action)) {
			String partial = Helper.URLDecode(lineprops.getProperty("Message", "-"));
			// Reserved3 names the target of the copy; "-" means it went to the worklist.
			String orderInstId = Helper.URLDecode(lineprops.getProperty("Reserved3", "-"));
			if ("-".equals(orderInstId)) {
				orderInstId = "the worklist";
			}
			message = user + " created a copy of " + pn + " [" + s + "]" + " to " + orderInstId + " [" + partial + "]";
		} else if ("shortcut".equals(action)) {
			String partial = Helper.URLDecode(lineprops.getProperty("Message", "-"));
			String orderInstId = Helper.URLDecode(lineprops.getProperty("Reserved3", "-"));
			if ("-".equals(orderInstId)) {
				orderInstId = "worklist";
			}
			message = user + " created a shortcut of " + pn + " [" + s + "]" + " to " + orderInstId + " [" + partial + "]";
		} else if ("detach".equals(action)) {
			String partial = Helper.URLDecode(lineprops.getProperty("Message", "-"));
			String orderInstId = Helper.URLDecode(lineprops.getProperty("Reserved3", "-"));
			String location = "";
			// Detach and moveshortcut word the location the same way: "-" in Reserved3 gives "on
			// the worklist", and any other value gives "in <value>".
			if ("-".equals(orderInstId)) {
				location = "on the worklist";
			} else {
				location = "in " + orderInstId;
			}
			message = user + " detached shortcut of " + pn + " [" + s + "] " + location + " [" + partial + "]";
		} else if ("moveshortcut".equals(action)) {
			String partial = Helper.URLDecode(lineprops.getProperty("Message", "-"));
			String orderInstId = Helper.URLDecode(lineprops.getProperty("Reserved3", "-"));
			String location = "";
			if ("-".equals(orderInstId)) {
				location = "on the worklist";
			} else {
				location = "in " + orderInstId;
			}
			message = user + " moved shortcut of " + pn + " [" + s + "] " + location + " due to merge/split" + " [" + partial + "]";
		} else if ("start".equals(action) || "stop".equals(action)) {
			message = "System " + ("start".equals(action) ? "started" : "stopped");
		} else if ("qrarmove".equals(action) || "qrwlmove".equals(action)) {
			String reservedTaks = "-";
			String requestedFrom = "-";
			String msgPart = lineprops.getProperty("Message", "-");
			// Message is split at its first "/": "a/b" gives reservedTaks "a" and requestedFrom
			// "b". Without a "/", the whole token is reservedTaks and requestedFrom stays "-".
			if (!"-".equals(msgPart)) {
				int vIndex = msgPart.indexOf("/");
				if (vIndex != -1) {
					reservedTaks = msgPart.substring(0, vIndex);
					requestedFrom = msgPart.substring(vIndex + 1);
				} else {
					reservedTaks = msgPart;
				}
			}
			String source = "qrarmove".equals(action) ? "Archive" : "Work List";
			message = pn + " [" + s + "]" + "  QR moved from " + source + " to " + requestedFrom + " [requested from: "
					+ reservedTaks + "]";
			// Host joins the destination and the requester with a backslash, as in "b\a" for the
			// example above.
			nps.setProperty("Host", requestedFrom + "\\" + reservedTaks);
		} else if ("componentrestart".equals(action)) {
			// A FileName of "error" marks a failed restart. Otherwise FileName names the restarted
			// component and moves into the message, so FNAM is removed.
			if ("error".equals(lineprops.getProperty("FileName"))) {
				message = user + " error occured during restarting a component";
			} else {
				message = user + " restarted: " + lineprops.getProperty("FileName");
				nps.remove("FNAM");
			}
		} else if ("mergeautocorrectionchanged".equals(action)) {
			message = user + " has changed Autocorrection Matching Criteria: "
					+ Helper.URLDecode(lineprops.getProperty("field34", "-"));
		} else if ("mergecorrectionchanged".equals(action)) {
			message = user + " has changed Correction List Criteria: " + Helper.URLDecode(lineprops.getProperty("field35", "-"));
		} else if ("mergepatient".equals(action)) {
			message = user + " has changed Patient Matching Criteria to: "
					+ Helper.URLDecode(lineprops.getProperty("field36", "-"));
		} else if ("mergesources".equals(action)) {
			message = user + " has changed the Default Correction Sources";
			nps.setProperty("Changes", lineprops.getProperty("FileName", "-"));
		} else if ("serverdicom".equals(action)) {
			message = user + " has changed the DICOM Server Settings";
		} else if ("serverpriors".equals(action)) {
			// Only whether Changes is "-" matters here: "-" means the option was not checked, and
			// the Changes column stores the matching true or false.
			message = user + " " + ("-".equals(lineprops.getProperty("Changes")) ? "not checked" : "checked")
					+ " local-only version of priors page";
			nps.setProperty("Changes", "enable localonly version of prior page=" + !"-".equals(lineprops.getProperty("Changes")));
		} else if ("serverhl7".equals(action)) {
			// For the server settings branches, a field43 of "-" marks success. A line too short
			// to reach field43 gets null here, so it takes the error branch with "-" as the error
			// text.
			boolean succeeded = "-".equals(lineprops.getProperty("field43"));
			if (succeeded) {
				message = user + " has changed HL7 server settings (" + lineprops.getProperty("Message") + " port:"
						+ lineprops.getProperty("field22") + " AppID/FacID: "
						+ Helper.URLDecode(lineprops.getProperty("field23", "-")) + "/"
						+ Helper.URLDecode(lineprops.getProperty("field24", "-")) + ")";
			} else {
				message = user + " tried to change HL7 server settings but an error occured:"
						+ Helper.URLDecode(lineprops.getProperty("field43", "-"));
			}
		} else if ("serverinstiution".equals(action)) {
			message = user + " has changed Institution Info";
		} else if ("serverlocalip".equals(action)) {
			message = user + " has changed Local IP settings";
		} else if ("serversecurity".equals(action)) {
			message = user + " has changed Security Settings";
			nps.setProperty("Changes",
					"secure connection=" + lineprops.getProperty("field26") + ", " + "timeout=" + lineprops.getProperty("field27"));
		} else if ("serverdisk".equals(action)) {
			boolean succeeded = "-".equals(lineprops.getProperty("field43"));
			if (succeeded) {
				message = user + " has set Disk Limit Settings";
				nps.setProperty("Changes",
						"safety free limit=" + lineprops.getProperty("field29") + ", " + "min. cache size="
								+ lineprops.getProperty("field30"));
			} else {
				message = user + " tried to change Disk Limit Settings but an error occured: "
						+ Helper.URLDecode(lineprops.getProperty("field43", "-"));
			}
		} else if ("serverproduct".equals(action)) {
			message = user + " has changed Product Type Settings";
			nps.setProperty("Changes", "Product type=" + Helper.URLDecode(lineprops.getProperty("field31", "-")));
		} else if ("servernormality".equals(action)) {
			message = user + " has changed Normality Settings";
			nps.setProperty("Changes",
					"displayed label=" + Helper.URLDecode(lineprops.getProperty("field32", "-")) + ", "
							+ "show normality status on report edit panel=" + ("true".equals(lineprops.getProperty("field33")))
							+ ", " + "default state of the normality field is Normal=" + ("true".equals(lineprops.getProperty("field34"))));
		} else if ("serverregular".equals(action)) {
			boolean succeeded = "-".equals(lineprops.getProperty("field43"));
			if (succeeded) {
				message = user + " has changed Regular Tasks settings";
				nps.setProperty("Changes",
						"purge regular study=" + lineprops.getProperty("field35") + ", " + "final=" + lineprops.getProperty("field36")
								+ ", " + "regular=" + lineprops.getProperty("field37"));
			} else {
				message = user + " tried to change Regular Tasks but an error occured:"
						+ Helper.URLDecode(lineprops.getProperty("field43", "-"));
			}
		} else if ("serverfiltered".equals(action)) {
			message = user + " has changed Filtered List Settings";
			String lineProperty = lineprops.getProperty("field38");
			// The limit maps -1 to "full list" and 0 to "no list"; any other value, such as "20",
			// is shown as is.
			nps.setProperty("Changes", "limit of options in Select box="
					+ ("-1".equals(lineProperty) ? "full list" : ("0".equals(lineProperty) ? "no list" : lineProperty)));
		} else if ("servertimer".equals(action)) {
			boolean succeeded = "-".equals(lineprops.getProperty("field43"));

			if (succeeded) {
				message = user + " has changed Timer Settings";
				nps.setProperty("Changes",
						"lock timeout=" + lineprops.getProperty("field39") + ", " + "curl timeout=" + lineprops.getProperty("field40"));
			} else {
				message = user + " tried to change Timer Settings but an error occured:"
						+ Helper.URLDecode(lineprops.getProperty("field43", "-"));
			}
		} else if ("servercorrection".equals(action)) {
			message = user + " has changed Edit/Correction Settings";
			// The success message is set first and replaced only on failure; Changes is filled
			// only on success.
			boolean succeeded = "-".equals(lineprops.getProperty("field43"));

			if (succeeded) {
				nps.setProperty("Changes",
						"default edit mode=" + Helper.URLDecode(lineprops.getProperty("field41", "-")) + ", " + "correction mode="
								+ Helper.URLDecode(lineprops.getProperty("field42", "-")));
			} else {
				message = user + " tried to change Edit/Correction Settings but an error occured:"
						+ Helper.URLDecode(lineprops.getProperty("field43", "-"));
			}
		} else if ("devicedelete".equals(action) || "deviceadd".equals(action)) {
			// field22 defaults to "-" here, so a line without it counts as success. The device
			// data sits in positions named for other purposes: ID from FileName, IP from Study,
			// Port from the patient value as prepared above, Protocol from the decoded Modality
			// and Type from Host.
			boolean succeeded = "-".equals(lineprops.getProperty("field22", "-"));

			if (succeeded) {
				message = user + ((action.endsWith("delete")) ? " has deleted a device" : " has added a new device");
				nps.setProperty("Changes",
						"ID=" + filenamestr + "," + "IP=" + v + ", " + "Port=" + patient + ", " + "Protocol=" + s + ", " + "Type=" + vhost);
			} else {
				message = user + " tried to " + ((action.endsWith("delete")) ? "delete a device " : "add a new device ")
						+ "but an error occured:" + Helper.URLDecode(lineprops.getProperty("field22"));
			}
			// Host takes the device ID in both outcomes. The file, study, patient and modality
			// columns are dropped because on these lines they hold device data.
			nps.setProperty("Host", filenamestr);
			nps.remove("FNAM");
			nps.remove("SYUI");
			nps.remove("PANM");
			nps.remove("MODA");
		} else if ("deviceservices".equals(action)) {
			message = user + " has changed DICOM Services settings";
			nps.setProperty("Changes",
					"modality worklist check=" + lineprops.getProperty("Reserved2") + " day (was "
							+ lineprops.getProperty("Reserved1") + " day), " + "promiscuous mode="
							+ ("true".equals(lineprops.getProperty("Reserved3")) ? "on" : "off"));
		} else if ("deviceqrsettings".equals(action)) {
			// field22 has no default here, so unlike the add and delete branch, a line without
			// field22 is reported as a failure.
			boolean succeeded = "-".equals(lineprops.getProperty("field22"));

			if (succeeded) {
				message = user + " has changed Query/Retrieve Settings";
				nps.setProperty("Changes",
						"default QR device=" + filenamestr + ", " + "limitation to QR queries=" + lineprops.getProperty("Reserved4"));
				nps.setProperty("Host", filenamestr);
				nps.remove("FNAM");
			} else {
				message = user + " tired to change Query/Retrieve Settings but an error occured:"
						+ lineprops.getProperty("field22");
			}
		} else if ("devicehl7".equals(action)) {
			boolean succeeded = "-".equals(lineprops.getProperty("field22", "-"));

			if (succeeded) {
				message = user + " has changed  HL7 Messages (Sorter VDM has benn uploaded)";
			} else {
				message = user + " tried to change  HL7 Messages settings but an error occured:"
						+ Helper.URLDecode(lineprops.getProperty("field22"));
			}
		} else if ("deviceprintercfg".equals(action)) {
			message = user + " has changed  DICOM printer config file";
		} else if ("deviceedit".equals(action)) {
			// deviceedit marks errors in field45, which defaults to "-", so a line that does not
			// reach field45 counts as success.
			boolean succeeded = "-".equals(lineprops.getProperty("field45", "-"));

			if (succeeded) {
				message = user + " has edited a device";
				nps.setProperty("Host", filenamestr);
				// The same positional reuse as for device add and delete gives IP, Port, Protocol
				// and Type, and Host holds the edited device's ID.
				nps.setProperty("Changes", "IP=" + v + ", " + "Port=" + patient + ",  " + "Protocol=" + s + ", " + "Type=" + vhost);
			} else {
				message = user + " tried to edit " + filenamestr + " but an error occured: "
						+ Helper.URLDecode(lineprops.getProperty("field45"));
			}
			nps.remove("FNAM");
			nps.remove("SYUI");
			nps.remove("PANM");
			nps.remove("MODA");
		} else if ("importusers".equals(action)) {
			// The raw, undecoded Modality token carries a verb and a name: "Adding_abc" gives
			// Changes "User added: abc" and the message "Adding user abc". Skipping sets no
			// Changes, and an unknown verb has its underscores turned into spaces. The user and
			// entry columns are all removed.
			String mergeRes = lineprops.getProperty("Modality");

			// Modality holds "<Verb>_<name>".
			if (mergeRes.startsWith("Adding_")) {
				nps.setProperty("Changes", "User added: " + mergeRes.substring("Adding_".length()));
				message = "Adding user " + mergeRes.substring("Adding_".length());
			} else if (mergeRes.startsWith("Updating_")) {
				nps.setProperty("Changes", "User updated: " + mergeRes.substring("Updating_".length()));
				message = "Updating user " + mergeRes.substring("Updating_".length());
			} else if (mergeRes.startsWith("Skipping_")) {
				message = "Skipping existing user " + mergeRes.substring("Skipping_".length());
			} else {
				message = mergeRes.replace('_', ' ');
			}
			nps.remove("USID");
			nps.remove("FNAM");
			nps.remove("SYUI");
			nps.remove("PANM");
			nps.remove("MODA");
		} else if ("userDELETE".equals(action)) {
			// For userDELETE and userCREATE, the object kind is FileName in lower case and its
			// name is the Study token.
			message = user + " has deleted the " + filenamestr.toLowerCase() + " " + v + ".";
			nps.remove("FNAM");
			nps.remove("SYUI");
		} else if ("userCREATE".equals(action)) {
			message = user + " has created the " + filenamestr.toLowerCase() + " " + v + ".";
			nps.remove("FNAM");
			nps.remove("SYUI");
		} else if ("userMODIFY".equals(action)) {
			message = user + " has modified the " + filenamestr.toLowerCase() + " " + v + "'s data.";
			// Changes is built in two parts. The subject comes from Modality: LIST, FILE, or any
			// other value taken as a table field whose old value is in Host and new value in Size.
			// The verb comes from Reserved3. For example, Modality "LIST", Reserved1 "GROUP",
			// Reserved2 "a", Reserved3 "RENAME" and Changes "b" give "A group named 'a' was
			// renamed to 'b'."
			String mode = lineprops.getProperty("Modality");
			String changes = "";
			if ("LIST".equals(mode)) {
				changes = "A " + lineprops.getProperty("Reserved1", "-").toLowerCase() + " named '"
						+ Helper.URLDecode(lineprops.getProperty("Reserved2", "-")) + "' was ";
			} else if ("FILE".equals(mode)) {
				changes = "A file named '" + Helper.URLDecode(lineprops.getProperty("Reserved2", "-")) + "' was ";
			} else {
				changes = "The field '" + mode + "' in sql table was changed from '"
						+ Helper.URLDecode(lineprops.getProperty("Host", "-")) + "' to '"
						+ Helper.URLDecode(lineprops.getProperty("Size", "-")) + "'";
			}
			mode = lineprops.getProperty("Reserved3", "-");
			if ("COPY".equals(mode)) {
				changes += "copied from " + lineprops.getProperty("Reserved4");
			} else if ("MODIFY".equals(mode)) {
				changes += "modified";
			} else {
				// Any Reserved3 other than COPY, MODIFY and "-" is lowercased and given a "d", so
				// "DELETE" reads "deleted". Only RENAME also appends the new name.
				if (!"-".equals(mode)) {
					if (lineprops.getProperty("Reserved3") != null) {
						changes = changes + lineprops.getProperty("Reserved3").toLowerCase() + "d";
					}
				}
				if ("RENAME".equals(mode)) {
					changes += " to '" + Helper.URLDecode(lineprops.getProperty("Changes", "-")) + "'";
				}
			}
			nps.setProperty("Changes", changes + ".");
			nps.remove("FNAM");
			nps.remove("SYUI");
		} else if ("acknowledge".equals(action)) {
			message = "The user " + user + " accepted the acknowledgment of the site.";
		} else if ("endcdsession".equals(action)) {
			// The session owner is stored in log form in Message and decoded with
			// Syslog.fromLogValue.
			message = "The user " + user + " ended the dicom media export session started by "
					+ Syslog.fromLogValue(lineprops.getProperty("Message", ""));
		} else if ("timestamp".equals(action)) {
			// SYUI always holds a value here, the Study token or "-". The parent part is therefore
			// left out only for the literal text "null". The time difference itself is the
			// FileName value shown through the xi type.
			String parentFrom = nps.getProperty("SYUI");
			if (parentFrom == null || "null".equals(parentFrom)) {
				parentFrom = "";
			} else {
				parentFrom = "('" + parentFrom + "') is ";
			}
			message = "Time difference to parent " + parentFrom + IMType.getTypeFor("xi").display(nps.getProperty("FNAM"));
		} else {
			// Fallback for actions without their own wording, including entries of
			// m_actionsToDecode such as export and put_to_noarchive.
			message = lineprops.getProperty("Message", "");
		}

		nps.setProperty("Message", message);

		Helper.DEBUG("LogsResult (2) OK");
		return nps;
	}

	/**
	 * Actions whose Patient token parseLine decodes fully with Syslog.fromLogValue; membership is
	 * checked with contains, so order and duplicates play no part.
	 */
	static final Set<String> m_actionsToDecode;
	static {
		m_actionsToDecode = new HashSet<String>();
		m_actionsToDecode.add("quickview");
		m_actionsToDecode.add("patientfolder");
		m_actionsToDecode.add("unfinal");
		m_actionsToDecode.add("edit");
		m_actionsToDecode.add("fwd");
		m_actionsToDecode.add("shortcut");
		m_actionsToDecode.add("copy");
		m_actionsToDecode.add("detach");
		m_actionsToDecode.add("moveshortcut");
		m_actionsToDecode.add("put_to_archive");
		m_actionsToDecode.add("put_to_noarchive");
		m_actionsToDecode.add("export");
		m_actionsToDecode.add("merge");
		m_actionsToDecode.add("delete");
	}

	/**
	 * Positional names for the space-separated tokens of a line, read by basicParseLine. The
	 * Reserved, Partial, Changes and fieldNN names are reused with different meanings from action
	 * to action in parseLine.
	 */
	static final String[] LOG_LINE_FIELDS = { "Year", "Month", "Day", "Time", "Machine", "Prog", "Type", "Level", "Action",
			"User", "FileName", "Study", "Patient", "Modality", "Host", "Size", "Reserved1", "Reserved2", "Reserved3", "Partial",
			"Changes", "Message", "field22", "field23", "field24", "field25", "field26", "field27", "field28", "field29",
			"field30", "field31", "field32", "field33", "field34", "field35", "field36", "field37", "field38", "field39",
			"field40", "field41", "field42", "field43", "field44", "field45" };

	static final IMTypePN dctypePN = new IMTypePN();
	static final IMTypest dctypest = new IMTypest();

	/**
	 * A two-way month table in one Properties object: three-letter names map to two-digit numbers
	 * and back. This works because the two key sets never overlap. logTime uses the name-to-number
	 * direction.
	 */
	public static final Properties prpMonths = new Properties();
	static {
		prpMonths.setProperty("Jan", "01");
		prpMonths.setProperty("Feb", "02");
		prpMonths.setProperty("Mar", "03");
		prpMonths.setProperty("Apr", "04");
		prpMonths.setProperty("May", "05");
		prpMonths.setProperty("Jun", "06");
		prpMonths.setProperty("Jul", "07");
		prpMonths.setProperty("Aug", "08");
		prpMonths.setProperty("Sep", "09");
		prpMonths.setProperty("Oct", "10");
		prpMonths.setProperty("Nov", "11");
		prpMonths.setProperty("Dec", "12");

		prpMonths.setProperty("01", "Jan");
		prpMonths.setProperty("02", "Feb");
		prpMonths.setProperty("03", "Mar");
		prpMonths.setProperty("04", "Apr");
		prpMonths.setProperty("05", "May");
		prpMonths.setProperty("06", "Jun");
		prpMonths.setProperty("07", "Jul");
		prpMonths.setProperty("08", "Aug");
		prpMonths.setProperty("09", "Sep");
		prpMonths.setProperty("10", "Oct");
		prpMonths.setProperty("11", "Nov");
		prpMonths.setProperty("12", "Dec");
	}
	
	/**
	 * The seconds subtracted from the date filter bound when logs are collected.
	 */
	public static final int TIMESTAMP_SECONDS = 330;

	/**
	 * Calc date time string from '20010429' or '20010429_120545' to '2001-04-29' or '2001-04-29 12:05:45'.
	 */
	public static String tailorDTString(String s) throws IMException {
		// The length alone decides the form: 0, 8 or 15 characters are accepted, and any other
		// length, such as 12, throws IMException. Separators are not checked, so index 8 of a
		// 15-character value is skipped whatever it holds.
		if (0 == s.length()) {
			return s;
		} else if (8 == s.length()) {
			return s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6, 8);
		} else if (15 == s.length()) {
			return s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6, 8) + " " + s.substring(9, 11) + ":"
					+ s.substring(11, 13) + ":" + s.substring(13, 15);
		}
		throw new IMException("Malformed date string: " + s);
	}

	/**
	 * Calc date time string from '2001-04-29' or '2001-04-29 12:05:45' to '20010429' or '20010429_120545'.
	 */
	public static String unTailorDTString(String s) throws IMException {
		// Lengths 0, 10 and 19 are accepted and characters are picked by position. The dash, space
		// and colon positions are dropped without being checked, which makes this the inverse of
		// tailorDTString for well-formed input.
		if (0 == s.length()) {
			return s;
		} else if (10 == s.length()) {
			return s.substring(0, 4) + s.substring(5, 7) + s.substring(8, 10);
		} else if (19 == s.length()) {
			return s.substring(0, 4) + s.substring(5, 7) + s.substring(8, 10) + "_" + s.substring(11, 13) + s.substring(14, 16)
					+ s.substring(17, 19);
		}
		throw new IMException("Malformed date string: " + s);
	}

	/**
	 * Generate result from logs and session information.
	 * 1. Build the arguments of viewlog.sh from the filters (-s, -e, -a, -l).
	 *    If -s or -e is missing, the start or end of today is used.
	 * 2. Run viewlog.sh, or collect the logs of the devices when requested,
	 *    and use its output as data of the text file.
	 * 3. Filter the parsed lines and write them to the result file.
	 *
	 * @return true if result generate successfuly.
	 */
	protected boolean createTextFile() {
		// collect chooses between running viewlog.sh locally and gathering logs from devices. It
		// also shifts one date bound, widens the -a and -l lists, and decides which filters are
		// checked per line.
		boolean collect = "true".equals(m_is.imRequest.digUpVal("cCollect", ""));
		List<String> args = new ArrayList<String>();
		// args becomes the command line. The script path comes first, then option pairs; the same
		// list is handed to GetLogsTraversal when collecting.
		args.add(IMEnvBase.getEnv("LOG_HOME") + "/viewlog.sh");
		Properties filters = m_descriptor.getFilters();

		try {
			// The default "()()()" leaves an empty inner value and adds no date options. Only the
			// text inside the first pair of parentheses is used, so "(a-b)(x)" gives "a-b".
			// Without a closing parenthesis, everything after the opening one is taken.
			String datefilter = filters.getProperty("TaskDT", "()()()");
			Helper.DEBUG("datefilter:" + datefilter);
			if ('(' == datefilter.charAt(0)) {
				int close = datefilter.indexOf(")");
				datefilter = datefilter.substring(1, close < 0 ? datefilter.length() : close);
			}
			if (datefilter.length() > 0) {
				// A '+' anywhere makes it the separator and passes positive=false to
				// IMTypeDate.parseDate; otherwise the first '-' splits the bounds. A value with
				// neither adds no date options, so the day defaults below apply.
				boolean positive = (-1 == datefilter.indexOf('+'));
				int s = datefilter.indexOf(positive ? "-" : "+");
				if (s != -1) {					
					String fFrom = datefilter.substring(0, s).trim();
					String fTo = datefilter.substring(s + 1).trim();
					Helper.DEBUG("fFrom: " + fFrom);
					Helper.DEBUG("fTo: " + fTo);
					

					// swArg is set when either bound contains a space, and it swaps the options:
					// the from bound goes to -e and the to bound to -s.
					boolean swArg = fFrom.indexOf(" ") == -1 && fTo.indexOf(" ") == -1 ? false : true;					

					String fromDate = IMTypeDate.parseDate(fFrom, positive);
					String toDate = IMTypeDate.parseDate(fTo, positive);	
				
					Helper.DEBUG("fromDate before: " + fromDate);
					Helper.DEBUG("toDate before: " + toDate);
					
					// When collecting, TIMESTAMP_SECONDS, 330 seconds or five and a half minutes,
					// is subtracted from the bound that becomes -s: fromDate normally, toDate when
					// swArg swapped them. An empty bound is left unchanged.
					if(collect == true && swArg == false && !"".equals(fromDate)) {
						fromDate = SchedulerInterface.addToDateTime(fromDate, -TIMESTAMP_SECONDS);	
					} else if(collect == true && swArg == true && !"".equals(toDate)) {
						toDate = SchedulerInterface.addToDateTime(toDate, -TIMESTAMP_SECONDS);	
					}				
					Helper.DEBUG("fromDate after: " + fromDate);
					Helper.DEBUG("toDate after: " + toDate);

					
					// Both bounds are converted before either is added. If either parsed date is
					// not 0, 8 or 15 characters long, the IMException is only logged at debug
					// level and this filter adds no date option.
					String fromStr = tailorDTString(fromDate);
					String toStr = tailorDTString(toDate);					

					if (fromStr.length() > 0) {
						args.add(swArg ? "-e" : "-s");
						args.add(fromStr);
					}
					if (toStr.length() > 0) {
						args.add(swArg ? "-s" : "-e");
						args.add(toStr);
					}
				}
			}
		} catch (IMException e) {
			Helper.DEBUG("IMLogsResult.generateResult", Helper.throwable2String(e));
		}

		// The scan finds which bounds the filter supplied; a missing one is filled with the start
		// or the end of the current day.
		boolean hasS = false;
		boolean hasE = false;
		for (int i = 0; i < args.size(); i++) {
			if ("-s".equals(args.get(i))) {
				hasS = true;
			} else if ("-e".equals(args.get(i))) {
				hasE = true;
			}
		}

		if (!hasS) {
			// With "_000000" appended, the value has the 15 characters tailorDTString needs only
			// if Helper.calcDayStr gives 8 characters.
			String s = Helper.calcDayStr(new GregorianCalendar()) + "_" + "000000";
			try {
				args.add("-s");
				args.add(tailorDTString(s));
			} catch (IMException e) {
				Helper.ERRORLOG("IMLogsResult.generateResult", Helper.throwable2String(e));
			}
		}

		if (!hasE) {
			String e = Helper.calcDayStr(new GregorianCalendar()) + "_" + "235959";
			try {
				args.add("-e");
				args.add(tailorDTString(e));
			} catch (IMException e2) {
				Helper.ERRORLOG("IMLogsResult.generateResult", Helper.throwable2String(e2));
			}
		}

		try {
			// An ACTN filter in use becomes a comma list of every ACTN enum value it matches,
			// passed as -a; if none match, no -a is added. When collecting, "timestamp" is always
			// in the list, and the ACTN filter is checked again per line below.
			String actionfilter = filters.getProperty("ACTN", "");
			Helper.DEBUG("actionfilter:" + actionfilter);
			IMFilterString filterStr = new IMFilterString();
			filterStr.parseFilterString(actionfilter);
			if (filterStr.isInUse()) {
				StringBuffer sb = new StringBuffer();
				IMTypeACTN typeACTN = (IMTypeACTN) IMType.getTypeFor("ACTN", null);
				String[] enumValues = typeACTN.enumValues();
				for (int i = 0; i < enumValues.length; i++) {
					if((collect == true && "timestamp".equals(enumValues[i])) || typeACTN.isMatching(actionfilter, enumValues[i], false)) {
						// Each entry starts with a comma, which substring(1) removes below:
						// ",open,edit" becomes "open,edit".
						sb.append("," + enumValues[i]);
				}
				}
				if (sb.length() > 0) {
					args.add("-a");
					args.add(sb.substring(1));
				}
			}
		} catch (IMException e) {
			Helper.DEBUG("IMLogsResult.generateResult", Helper.throwable2String(e));
		}

		try {
			// Same scheme for the level filter, passed as -l, with "TIME" always included when
			// collecting.
			String tlvlfilter = filters.getProperty("TLVL", "");
			IMFilterString filterStr = new IMFilterString();
			filterStr.parseFilterString(tlvlfilter);
			if (filterStr.isInUse()) {
				StringBuffer sb = new StringBuffer();
				IMTypeTLVL typeTLVL = (IMTypeTLVL) IMType.getTypeFor("TLVL", null);
				String[] enumValues = typeTLVL.enumValues();
				for (int i = 0; i < enumValues.length; i++) {
					if((collect == true && "TIME".equals(enumValues[i])) || typeTLVL.isMatching(tlvlfilter, enumValues[i], false)) {
						sb.append("," + enumValues[i]);
				}					
				}
				if (sb.length() > 0) {
					args.add("-l");
					args.add(sb.substring(1));
				}
			}
		} catch (IMException e) {
			Helper.DEBUG("IMLogsResult.generateResult", Helper.throwable2String(e));
		}

		String vstdout = "";
		Helper.DEBUG("IMLogsResult command: " + Helper.array2String(args.toArray()));
		
		
		if(!collect) {
			// A non-zero exit code ends the method with false, and no content file is written.
			RunCommandResult rc = Helper.runCommandEx(args.toArray(new String[0]));
			if (0 != rc.getExitCode()) {
				Helper.ERRORLOG("IMLogsResult.generateResult", "The command " + Helper.array2String(args.toArray()) + " returned "
						+ rc);
				return false;
			}
			vstdout = rc.getOutput();			
		} else {
			GetLogsTraversal gLt = new GetLogsTraversal(args); 
			try {
				// A failed collection is only logged. vstdout stays empty, the content file is
				// written empty, and the method still returns true.
				vstdout = gLt.doAndCall(m_is);
			} catch (Exception ex2) {
				Helper.ERRORLOG("IMLogsResult.generateResult","EXCEPTION: " + Helper.throwable2String(ex2));
			}
			
			// Split the collected output by device, then merge the lines of all devices in time order
			
			IMLogsResultDevice recentDevice = null;
			// The collected text is a series of blocks: a "DEVICE=<id>" line, then a line whose
			// first ten characters ("LastTime: ") are cut off to give the device's start time,
			// then that device's log lines. Lines before the first DEVICE line are dropped.
			StringTokenizer st = new StringTokenizer(vstdout, "\n");			
			while(st.hasMoreTokens()) {
				String li = st.nextToken();
				if(li.startsWith("DEVICE=")) {
					String device = li.substring("DEVICE=".length());
					recentDevice = new IMLogsResultDevice(device);
					m_results.add(recentDevice);
					if(st.hasMoreTokens()) {
						recentDevice.m_startTime = st.nextToken().substring("LastTime: ".length());
					}
				} else {					
					if (!(recentDevice == null)) {
						recentDevice.m_result += li + "\n";
					}
				}
			}

			vstdout = "";
			// Each device is positioned with a flag that is true when it is not this node, as
			// given by DotcomConfig.selfId(). Every device is positioned before any correction
			// time is computed, because the second loop starts only after the first one ends.
			String currDevice = DotcomConfig.selfId();		
			for (int i = 0; i < m_results.size(); i++) {
				IMLogsResultDevice _d = m_results.get(i);					
				_d.goAfterRealStart(!_d.m_device.equals(currDevice));
			}
			for (int i = 0; i < m_results.size(); i++) {
				IMLogsResultDevice _d = m_results.get(i);					
				_d.calcCorrigTime();
			}					
			
			boolean vFinished = false;
			// Each pass takes the device whose current time sorts lowest and appends its next
			// line. Times compare as strings, and "99999999_999999" starts above any value of that
			// shape. On a tie, the earlier device in m_results wins because the test is strict.
			// The loop ends when no device reports a time.
			while (!vFinished) {
				String vactTime = "99999999_999999";
				IMLogsResultDevice vcollDevice = null;
				for (int i = 0; i < m_results.size(); i++) {
					IMLogsResultDevice vd = m_results.get(i);
					String vtime = vd.getActualTime();					
					if ((vtime != null) && (vtime.compareTo(vactTime) < 0)) {
						vactTime = vtime;
						vcollDevice = vd;
					}
				}
				if (vcollDevice != null) {
					vstdout = vstdout + vcollDevice.getNextLine();
				} else {
					vFinished = true;
				}
			}
			
			// Cleared so that a later collection of this result does not merge the same devices
			// again.
			m_results.clear();
		}
						
		// From here both modes share one path: each output line is parsed, checked against the
		// filters and written out.
		StringTokenizer stResults = new StringTokenizer(vstdout, "\n");
		
		
		List<String> vfilters = new ArrayList<String>();
		for(Enumeration vfiltersen = filters.keys(); vfiltersen.hasMoreElements();) {
			String _vprop = (String) vfiltersen.nextElement();
			// Without collection, the script already applied TLVL and ACTN through -a and -l, so
			// they are skipped here. When collecting, they are checked per line because timestamp
			// and TIME were added to those options. Every other filter, TaskDT included, is always
			// checked against its original, unshifted value.
			if(!collect && ("TLVL".equals(_vprop) || "ACTN".equals(_vprop))) {
				continue;	
			}
			vfilters.add(_vprop);
		}			
		

		StringBuffer sb = new StringBuffer();
		while (stResults.hasMoreTokens()) {
			Properties s = parseLine(stResults.nextToken());
			// A row is kept only if every remaining filter matches; a missing column is compared
			// as an empty string.
			boolean match = true;
			for (int j = 0; j < vfilters.size(); j++) {
				String key = vfilters.get(j);
				match &= ((IMLogsFieldManager) m_descriptor.getFieldManager()).isMatching(key, filters.getProperty(key), s.getProperty(key, ""), false);
			}
			
			if (match) {				
				for (int i = 0; i < m_fields.length; i++) {
					// Each value is URL-encoded so that spaces inside it cannot split the
					// space-separated row. Columns follow m_fields, and each row ends with a
					// newline.
					sb.append(Helper.URLEncode(s.getProperty(m_fields[i], "")));
					if (i == m_fields.length - 1) {
						sb.append("\n");
					} else {
						sb.append(" ");
					}
				}
			}
		}

		// The content file is named from m_resultID under the TMP directory.
		Helper.writeTextFile(IMEnvBase.getEnv("TMP") + "/txt." + m_resultID + ".content", sb.toString());
		
		m_metaData.setFields(m_fields);
		// Only script output gets the a_TaskDT sort; collected rows keep the order produced by the
		// merge loop.
		if(!collect) {
			m_metaData.setSorts(new String[] { "a_TaskDT" });
		}
		
		// Returns true even when collection failed or no line matched.
		return true;
	}

}
