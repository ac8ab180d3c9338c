package mellevex.jsputil;

import mellevex.exception.IMCommonGUIException;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMFieldManager;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.IMProperties;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Format;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

/**
 * Utility class to generate and handle study splitting.
 */
public class Splitter {
	private final HttpServletRequest m_request;
	/** List of HashTables containing user-entered split-information */
	private Vector<Map<String, Object>> m_vSplit;
	/**
	 * List of accession numbers: each accession number represents a component
	 * of the study
	 */
	private final Vector<String> m_vAccno;

	/** Interface mode from the cIface parameter ("true" or "tabs"), otherwise null */
	String m_ifaceMode;
	private final String m_study;
	private int m_sernumber;
	private int m_objnumber;
	private int m_frmnumber;
	private boolean m_bError;
	private boolean m_bUnknown;
	private final boolean m_isConfirm;
	private final boolean m_isSplit;
	private final boolean m_isSave;
	private final boolean m_isClear;

	/** Check if there were reports added to new studies */
	private boolean m_reportAssigned;

	/** Report deletion checkbox checked, or not */
	private final boolean m_noReportAssignment;

	private String m_back;
	private String m_tab;

	private final Syslog m_log;

	/** Component types */
	final int SERIES = 0;
	final int OBJECT = 1;
	final int EXTRAS = 2;

	/** Study colors */
	final int CSTUDY1 = 0;
	final int CSTUDY2 = 1;
	final int CSTUDY3 = 2;
	final int CSTUDY4 = 3;
	final int CSTUDY5 = 4;
	final int CSTUDYMAX = 5;
	final int CUNKNOWN = 5;
	final int CERROR = 6;
	/**
	 * Both markers are negative, so they cannot collide with component indexes, which start at 0.
	 */
	final int ERROR_STUDY = -2;

	final int UNKNOWN_STUDY = -1;

	/**
	 * The BGCLASSES strings are CSS class names, indexed by study color.
	 */
	String[] BGCLASSES = null;

	public Splitter(HttpServletRequest request, String tab) {
		m_reportAssigned = false;
		m_noReportAssignment = "true".equals(request.getParameter("cDelReports"));
		m_request = request;
		m_ifaceMode = request.getParameter("cIface");
		m_tab = tab;
		// cIface "true" drops the tab, "tabs" keeps it, and any other value means no iface mode.
		if ("true".equals(m_ifaceMode)) {
			m_tab = null;
		} else if (!"tabs".equals(m_ifaceMode)) {
			m_ifaceMode = null;
		}
		m_study = request.getParameter("cStudy");
		String sOp = request.getParameter("cOp");
		m_back = request.getParameter("cBack");
		// The referer is used only outside iface mode. Either source is kept only if
		// MergeStudies.isNavigableURI accepts it.
		if ((m_back == null) && (m_ifaceMode == null))
			m_back = request.getHeader("REFERER");
		if (m_back != null && !MergeStudies.isNavigableURI(m_back))
			m_back = null;
		m_isConfirm = "Confirm".equals(sOp); // check
		m_isSplit = "Split".equals(sOp);
		m_isSave = "Save".equals(sOp); // save->to files
		m_isClear = "Clear".equals(sOp);
		m_vSplit = null;
		m_log = new Syslog("Splitter", 7, IMEnvBase.getEnv("LOG_FACILITY"));
		// There are seven slots: colors 0-4 for study components, 5 for unknown and 6 for error.
		// getColorFor never yields 5 or 6 for a component.
		BGCLASSES = new String[7];
		BGCLASSES[CSTUDY1] = "BgPastel1";
		BGCLASSES[CSTUDY2] = "BgPastel2";
		BGCLASSES[CSTUDY3] = "BgPastel3";
		BGCLASSES[CSTUDY4] = "BgPastel4";
		BGCLASSES[CSTUDY5] = "BgPastel5";
		BGCLASSES[CUNKNOWN] = "BgLight";
		BGCLASSES[CERROR] = "BgErrorRow";
		m_vAccno = new Vector<>();
		clear();
	}

	/**
	 * Reset to position us in the First series, First object, First frame.
	 */
	public void clear() {
		// Numbering is 1-based. Every scan advances these counters, so each scan must start from
		// here.
		m_sernumber = 1;
		m_objnumber = 1;
		m_frmnumber = 1;
		m_bError = false;
		m_bUnknown = false;
	}

	public String getStudy() {
		return m_study;
	}

	/**
	 * Returns the "back"-link value: the cBack parameter, or the referer if no
	 * iface mode is active, when it is a relative or an http(s) link.
	 * 
	 * @return the "back"-link value, or null
	 */
	public String getBack() {
		return m_back;
	}

	/**
	 * Return information on whether we're in an iface, and on iface mode.
	 * 
	 * This callback is useful for splitter users.
	 * 
	 * @return true if there is an active iface mode
	 */
	public boolean isIface() {
		return m_ifaceMode != null;
	}

	/**
	 * Return information on whether we're in an iface, and on iface mode.
	 * 
	 * This callback is useful for splitter users.
	 * 
	 * @return the name of the iface mode, as set by the cIface parameter
	 */
	public String getIfaceMode() {
		return m_ifaceMode;
	}

	public String getTab() {
		return m_tab;
	}

	/**
	 * Save the current parameters; or clear them.
	 * 
	 * This method merely saves the request, or clears the file system, and does
	 * nothing else.
	 * 
	 * First use: call save(); then load(); then isStudyLocked(); then optional
	 * checkSplit(); or display(); or doSplit()
	 * 
	 */
	public void save() {
		if (m_isClear)
			clearSaves();
		else if (m_isSave)
			saveRequest();
	}

	/**
	 * Save the current parameters.
	 * 
	 * @param isLock the request is saved only if this is true
	 */
	public void save(boolean isLock) {
		if (isLock)
			saveRequest();
	}

	/**
	 * Load into memory files that were saved (and possibly edited) in previous
	 * steps.
	 * 
	 * This method loads from the file system (from temporary area)
	 * 
	 * First use: call save(); then load(); then isStudyLocked(); then optional
	 * checkSplit(); or display(); or doSplit()
	 * 
	 */
	public void load() {
		int i, mode, from, to;
		File state = null;
		String svAccno, svFrom;
		// Each row map holds "accno" and "reports" as Strings, "from", "to" and "mode" as
		// Integers, and "uids" as a HashSet of Strings.
		m_vSplit = new Vector<>();
		// Files are read by consecutive index, and reading stops at the first missing one. A row
		// that saveSplit rejected leaves a gap, and files after the gap are not read.
		for (i = 0;; i++) {
			try {
				state = tmpFile("split." + m_study + "_" + i);
			} catch (IOException e) {
				break;
			}
			if (!state.exists())
				break;
			// Read it
			IMProperties ht = new IMProperties();
			ht.recRead(state.getPath());
			svAccno = ht.getProperty("accno", "");
			String bCopyReport = ht.getProperty("reports", "false");
			svFrom = ht.getProperty("from");
			String svTo = ht.getProperty("to");
			String svMode = ht.getProperty("mode");
			String svUids = ht.getProperty("uids");
			// Extract from, to and mode
			try {
				from = Integer.parseInt(svFrom);
				to = Integer.parseInt(svTo);
				mode = Integer.parseInt(svMode);
				// Rows need 1 <= from <= to. saveSplit accepts from = 0, so such a row is saved
				// and then deleted here.
				if ((from < 1) || (to < from))
					throw new Throwable();
				if (mode == SERIES)
					;
				else if (mode == OBJECT)
					;
				else if (mode == EXTRAS)
					;
				else
					throw new Throwable();
				if (svUids == null)
					throw new Throwable();
			} catch (Throwable e) {
				// An invalid file is deleted and loading stops there. Files with higher indexes
				// stay on disk but are not loaded.
				state.delete();
				break; // Invalid file!
			}
			// Valid
			Hashtable<String, Object> h2 = new Hashtable<>();
			h2.put("accno", svAccno);
			h2.put("reports", bCopyReport);
			h2.put("from", from);
			h2.put("to", to);
			h2.put("mode", mode);
			h2.put("uids", createHashSet(svUids));
			m_vSplit.add(h2);
			// Add to the list of new accession numbers
			if (!m_vAccno.contains(svAccno))
				m_vAccno.add(svAccno);
		}
	}

	/**
	 * Check if some other user is splitting our study
	 * 
	 * @return a Properties file that contains info about the lock, or null
	 */
	public Properties isStudyLocked(IMSession imSession) {
		Properties Collissions = new Properties();
		IMLock.lockStudy(imSession, m_study, "IsLocked", Collissions);
		// A non-null result is returned only when the IsLocked query reports "OK".
		if ("OK".equals(Collissions.getProperty("IMLock")))
			return Collissions;
		return null;
	}

	/** If we lock the study, we MUST unlock it */
	void systemUnlockStudy(IMSession imSession) {
		// The lock call runs under the "#SYSTEM#" registration, and the caller's regID is restored
		// afterwards.
		String saveRegID = imSession.regID;
		imSession.setRegID("#SYSTEM#");
		Properties Collissions = new Properties();
		IMLock.lockStudy(imSession, m_study, "Unlock", Collissions);
		imSession.setRegID(saveRegID);
	}

	/** If we break the lock, we MUST lock the study */
	boolean systemLockStudy(IMSession imSession) {
		String saveRegID = imSession.regID;
		imSession.setRegID("#SYSTEM#");
		// Right "1" is revoked afterwards only if grantRight reported adding it. A session that
		// already held it keeps it.
		boolean added = imSession.grantRight("1");
		Properties Collissions = new Properties();
		// The lock counts as taken only if lockStudy returns non-null and also reports IMLock
		// "OK".
		boolean locked = IMLock.lockStudy(imSession, m_study, "Break", Collissions) != null
				&& ("OK".equals(Collissions.getProperty("IMLock")));
		imSession.setRegID(saveRegID);
		if (added)
			imSession.revokeRight("1");
		return locked;
	}

	/**
	 * Scan Series and their Objects, but do not display them. This will set
	 * flags like m_bError.
	 */
	public void checkSplit() throws SQLException, IOException {
		clear();
		listSeries(null, true);
		listNonImageObjects(null, true);
		listReportObjects(null, true);
	}

	/**
	 * Scan Series and their Objects, and display them.
	 */
	public void display(JspWriter out) throws SQLException, IOException {
		clear();
		listSeries(out, false);
		listNonImageObjects(out, false);
		listReportObjects(out, false);
	}

	/**
	 * Perform the actual split of the study. The study needs to have been
	 * load()-ed first.
	 * 
	 * doSplit throws an IMCommonGUIException that can be displayed in any
	 * JSP-based presentation tier.
	 * 
	 * @return true iff the split was performed
	 */
	public boolean doSplit(IMSession imSession) throws IMCommonGUIException {
		/** Files List */
		Vector<String> vFiles;
		String accno, uid;
		int n, k;
		// Nothing happens unless cOp was "Split".
		if (!m_isSplit)
			return false;
		try {
			// Connect to DB
			Connection con = IMEnv.getDB();
			// Make sure that the study is locked
			if (!systemLockStudy(imSession))
				throw new Throwable(LocalizedMessage.getSimpleMessage("EXCEPTION_JSPUTIL_SPLITTER_STUDY_NOT_LOCKED"));
			// Create a Vector of Files for each accession number
			vFiles = new Vector<>(m_vAccno.size());
			for (n = 0; n < m_vAccno.size(); n++) {
				accno = m_vAccno.elementAt(n);
				StringWriter fileList = new StringWriter();
				// Each list is "ACCNO=...", then "COPY_REPORTS=true|false", then one FNAME per
				// line. Lists follow the order of m_vAccno.
				fileList.write("ACCNO=" + accno + "\n");
				boolean bCopyReport = false;
				// COPY_REPORTS is true if any row with this accession number has reports checked.
				for (k = 0; k < m_vSplit.size(); k++) {
					Map m = m_vSplit.elementAt(k);
					if (accno.equals(m.get("accno")))
						bCopyReport |= "true".equals(m.get("reports"));
				}
				fileList.write("COPY_REPORTS=" + bCopyReport + "\n");
				for (k = 0; k < m_vSplit.size(); k++) {
					Map m = m_vSplit.elementAt(k);
					if (accno.equals(m.get("accno")))
						for (Iterator<String> it = ((HashSet<String>) m.get("uids")).iterator(); it.hasNext();) {
							// Either a file name or a series UID
							uid = it.next();
							// The UID is matched against both FNAME and SERIUID. A series UID
							// yields every file of that series, and a file name yields just that
							// file.
							try (PreparedStatement ps = con.prepareStatement("select " + "FNAME from "
									+ IMEnvBase.getEnv("OBJECTTBL") + " where STYIUID=?"
									+ " AND " + "(FNAME=?"
									+ " OR SERIUID=?)")) {
								ps.setString(1, m_study);
								ps.setString(2, uid);
								ps.setString(3, uid);
								ResultSet rs = ps.executeQuery();
								while (rs.next())
									fileList.write(rs.getString("FNAME") + "\n");
								rs.close();
							}
						}
				}
				fileList.close();
				vFiles.add(fileList.toString());
			}
			// Now perform the split
			String lu = imSession.regID;
			// The user name ends up in an environment variable. A null regID becomes "unknown",
			// and spaces become underscores.
			if (lu == null)
				lu = "unknown";
			else
				lu = lu.replace(' ', '_');
			rmiSplitStudy(null, m_study, vFiles, lu);
		} catch (SQLException e) {
			systemUnlockStudy(imSession);
			throw new IMCommonGUIException(imSession, e.getMessage(), m_tab, LocalizedMessage
					.getSimpleMessage("EXCEPTION_JSPUTIL_SPLITTER_STUDY_SQL_EXCEPTION"), m_back,
					0);
		} catch (IOException e) {
			systemUnlockStudy(imSession);
			throw new IMCommonGUIException(imSession, e.getMessage(), m_tab, LocalizedMessage
					.getSimpleMessage("EXCEPTION_JSPUTIL_SPLITTER_STUDY_IO_EXCEPTION"), m_back,
					0);
		} catch (Throwable e) {
			systemUnlockStudy(imSession);
			throw new IMCommonGUIException(imSession, e.getMessage(), m_tab, LocalizedMessage
					.getSimpleMessage("EXCEPTION_JSPUTIL_SPLITTER_STUDY_EXCEPTION"), m_back, 0);
		}
		return true;
	}

	/**
	 * This needs to be called by the JSP-page that contains the splitter.
	 *
	 * @throws IOException -
	 */
	public void printJSFunction(IMSession imSession) throws IOException {
		JspWriter out = imSession.out;
		/**
		 * Number of split rows printed by printHeaderTable; each of them has a
		 * copy-report checkbox.
		 */
		int numberOfStudies = m_vSplit.size();
		// This count must equal the rows printed by printHeaderTable, one per split row. Edit mode
		// adds one for unassigned components, and one more when there are no rows. m_bUnknown is
		// only set by checkSplit() or display(), so one of them has to run first. Example: no rows
		// and unassigned components give 2.
		if (!m_isConfirm && m_bUnknown)
			numberOfStudies++;
		if (m_vSplit.size() == 0)
			numberOfStudies++;
		out.println("<script language=\"JavaScript\">");
		out.println("  function fixDelReports() {");
		out.println("    var objDelReports = document.getElementById(\"chb_delReports\");");
		// In confirm mode chb_delReports is not printed, so the function returns here. That
		// matters because the chb_copyReport_ boxes exist only in edit mode.
		out.println("    if (objDelReports == null)");
		out.println("      return;");
		out.println("    var isDisabled = false;");
		out.println("    for (var i = 0; i < " + numberOfStudies + "; i++) {");
		out.println("      var tmpObj = document.getElementById(\"chb_copyReport_\"+i);");
		out.println("      if (tmpObj.checked == true) {");
		out.println("        isDisabled = true;");
		out.println("      }");
		out.println("    }");
		out.println("    objDelReports.disabled = isDisabled;");
		out.println("    if (isDisabled == true) {");
		out.println("      objDelReports.checked = false;");
		out.println("    }");
		out.println("  }");
		out.println("</script>");
	}

	/**
	 * Prints an advise header, explaining what the splitter is trying to do.
	 */
	public void printHeaderTable(IMSession imSession, String NSTABLE) throws IOException {
		// printSplitRow sets this flag again, and getErrorMsg below reads it. The rows must
		// therefore be printed before the error message and the links.
		m_reportAssigned = false;
		JspWriter out = imSession.out;
		out.println("<CENTER><TABLE border=1 class=" + NSTABLE + "><TR><TD align=\"center\">");
		if (m_isConfirm)
			out.println("<BR>" + LocalizedMessage.getSimpleMessage("JSPUTIL_SPLITTER_STUDY_WILL_BE_SPLIT") + ":<BR><BR>");
		out.println("<TABLE border=0>");
		int n = 0;
		// After the loop n equals m_vSplit.size(), so the extra rows take the next indexes.
		// printSplitRow finds no map for them and prints empty fields.
		for (n = 0; n < m_vSplit.size(); n++)
			printSplitRow(out, n, BGCLASSES[getColorForStudyComponent(n)]);
		if (!m_isConfirm && m_bUnknown)
			printSplitRow(out, n++, NSTABLE);
		if (m_vSplit.size() == 0)
			printSplitRow(out, n, NSTABLE);
		out.println("</TABLE>");
		boolean delReports = imSession.regRights.indexOf("A") != -1 || imSession.regRights.indexOf("D") != -1;
		if (!m_isConfirm && delReports) {
			out.println("<INPUT type=\"checkbox\" name=\"cDelReports\" id=\"chb_delReports\" value=\"true\" "
					+ (m_noReportAssignment ? "CHECKED" : "")
					+ "> "
					+ LocalizedMessage.getSimpleMessage("JSPUTIL_SPLITTER_DELETE_UNASSIGNED_REPORTS"));
			out.println("<BR>");
		}
		out.println("<BR>");
		if (m_isConfirm)
			out.println(LocalizedMessage.getSimpleMessage("JSPUTIL_SPLITTER_CLICK_ON_SPLIT")
					+ "<BR><BR>");
		String saErrMsg = getErrorMsg();
		if (saErrMsg != null)
			out.println("<font color=\"#ff0000\">" + Helper.replace(saErrMsg, "\n", "<BR>")
					+ "</font><BR>");
		printLinks(out);
		out.println("<BR>");
		if (m_bUnknown)
			out.println("<BR>" + LocalizedMessage.getSimpleMessage("JSPUTIL_SPLITTER_TO_ACTIVATE_SPLIT") + "<BR>");
		out.println("<BR></TD></TR></TABLE></CENTER>");
		out.println("<script language=\"JavaScript\">");
		out.println("  fixDelReports();");
		out.println("</script>");
	}

	// ############### PRIVATE METHODS, SOME JSP HELPERS
	// #####################################

	/**
	 * Eliminate all files that have been created during the "save split"
	 * process; Called when the "Clear" button has been pressed.
	 */
	private void clearSaves() {
		int n = 0;
		File f = null;
		for (;;) {
			try {
				f = tmpFile("split." + m_study + "_" + n);
			} catch (IOException e) {
				break;
			}
			if (!f.exists())
				break;
			f.delete();
			n++;
		}
	}

	/**
	 * Returns a file located directly in the TMP folder.
	 *
	 * @param name the file name inside the TMP folder
	 * @throws IOException if the name resolves to a location outside TMP
	 */
	private static File tmpFile(String name) throws IOException {
		String tmp = IMEnvBase.getEnv("TMP");
		File f = new File(tmp + "/" + name);
		File parent = f.getParentFile();
		// Canonical paths resolve ".." and links. A name such as "split.x/../../y_0" has a parent
		// other than TMP and is rejected.
		if (parent == null || !parent.getCanonicalFile().equals(new File(tmp + "/").getCanonicalFile()))
			throw new IOException("Invalid file name: " + name);
		return f;
	}

	/**
	 * Save the current request into a set of records, one per split row.
	 */
	private void saveRequest() {
		int n = 0;
		// Old files are removed first, so a previous save with more rows leaves nothing behind for
		// load() to pick up.
		clearSaves();
		// Rows are saved in order until the first splitMode that is not Series, Object or Extras.
		// A row left at "None" ends the save, and later rows are dropped.
		for (;;)
			if ("Series".equals(m_request.getParameter("splitMode" + n)))
				saveSplit(SERIES, n++);
			else if ("Object".equals(m_request.getParameter("splitMode" + n)))
				saveSplit(OBJECT, n++);
			else if ("Extras".equals(m_request.getParameter("splitMode" + n)))
				saveSplit(EXTRAS, n++);
			else
				break;
	}

	/**
	 * An individual table record is saved here
	 * 
	 * @param mode is one of the modes defined in this file (SERIES, OBJECT,
	 * EXTRAS)
	 * @param n is the row number, starting from zero
	 */
	private void saveSplit(int mode, int n) {
		int from = -1, to = -1;
		try {
			from = Integer.parseInt(m_request.getParameter("from" + n));
			to = Integer.parseInt(m_request.getParameter("to" + n));
		} catch (Throwable e) {
			m_log.syslog(7, "saveSplit:" + e.getMessage());
		}
		// A parse failure leaves -1, so an entered -1 is rejected the same way.
		if ((from == -1) || (to == -1) || (from > to)) {
			m_log.syslog(7, "saveSplit:invalid value(s):from=" + from + ",to=" + to);
			return;
		}
		// From..To is valid
		HashSet<String> hUids = fillSet(mode, from, to);
		if (hUids.isEmpty()) {
			m_log.syslog(7, "saveSplit:UID(s) missing");
			return;
		}
		// UIDs is meaningful
		IMProperties ht = new IMProperties();
		ht.setProperty("from", "" + from);
		ht.setProperty("to", "" + to);
		ht.setProperty("mode", "" + mode);
		Iterator<String> it = null;
		String sv = m_request.getParameter("accno" + n);
		if (sv == null)
			sv = "";
		ht.setProperty("accno", sv);
		sv = m_request.getParameter("reports" + n);
		if (sv == null)
			sv = "false";
		ht.setProperty("reports", sv);
		StringBuffer sb = new StringBuffer();
		it = hUids.iterator();
		while (it.hasNext())
			sb.append(" " + it.next());
		// hUids is non-empty here, so the buffer always starts with one space, which substring(1)
		// drops. Example: {a, b} gives " a b", stored as "a b". createHashSet splits on
		// whitespace, so a UID or file name containing a space would come back as two entries.
		ht.setProperty("uids", sb.substring(1));
		File f;
		try {
			f = tmpFile("split." + m_study + "_" + n);
		} catch (IOException e) {
			m_log.syslog(7, "saveSplit:" + e.getMessage());
			return;
		}
		ht.recWrite(f.getPath());
		m_log.syslog(7, "splitFile created:" + IMEnvBase.getEnv("TMP") + "/split."
				+ m_study + "_" + n);
	}

	/**
	 * Return a set of UIDs matching the from-to numbers
	 * 
	 * @param mode determines if it fills object keys (OBJECT), or series keys
	 * (SERIES), or "extra" keys (Structured Reports, etc.)
	 */
	private HashSet<String> fillSet(int mode, int from, int to) {
		HashSet<String> v = new HashSet<>();
		if ((mode != SERIES) && (mode != OBJECT) && (mode != EXTRAS))
			return v;
		String uid = null,
		prefix = 
					(mode == SERIES) ? 
							"S" : ((mode == OBJECT)? "O" : ((mode == EXTRAS)? "X" : null));
		if (prefix == null)
			return v;
		// The numbers match the hidden inputs printed while displaying. S counts series from 1, O
		// counts images from 1 across all series, and X counts non-image objects from 1. Example:
		// series 1 with 3 images gives O1..O3, and the first image of series 2 is O4.
		if (from <= to)
			for (int k = from; k <= to; k++)
				if (null!=(uid= m_request.getParameter(prefix + k)))
					v.add(uid);
		return v;
	}

	private HashSet<String> createHashSet(String saTokens) {
		// An empty string gives an empty set.
		HashSet<String> h = new HashSet<>();
		StringTokenizer st = new StringTokenizer(saTokens);
		while (st.hasMoreTokens())
			h.add(st.nextToken());
		return h;
	}

	// ############### PRIVATE METHODS, STUDY SCANNING
	// ############################################

	/**
	 * 
	 * @param fieldname is the name of the field for which we seek a
	 * descriptor
	 */
	String getFOBMouse(String fieldname) {
		return "onMouseOver=\"showFOB('fieldNameFOB', event, '" + Helper.htmlEncode(fieldname)
				+ "' )\" onMouseOut=\"hideFOB('fieldNameFOB')\"";
	}

	/**
	 * List series and objects, using HTML tags. If the param checkOnly is set <I>
	 * true, </I>then the splitter is trying to establish if the offered splits
	 * are valid, but needs not to display HTML tags. <B>Not updated for
	 * reports</B>
	 *
	 * @param out - writer object to the destination (should be <B>null</B> if
	 * checkOnly)
	 *
	 * @throws IOException -
	 */
	private void listSeries(JspWriter out, boolean checkOnly) throws SQLException, IOException {
		Connection con = IMEnv.getDB();
		String sQuery = "SELECT SERIUID, GROUP_CONCAT(DISTINCT SERNUMBER ORDER BY SERNUMBER SEPARATOR '\\\\') AS SN, GROUP_CONCAT(DISTINCT SERDESCR ORDER BY SERDESCR SEPARATOR '\\\\') AS SD,"
				+ " SERDATE, SERTIME, COUNT(*) as CNT from "
				+ "Dcobject WHERE "
				+ "STYIUID=?"
				+ " AND IROWS<>0 AND ICOLUMNS<>0 GROUP BY SERIUID ORDER BY SERNUMBER,SERIUID";
		Helper.DEBUG("SPLITQUERY", sQuery);
		PreparedStatement ps = con.prepareStatement(sQuery);
		ps.setString(1, m_study);
		ResultSet rs = ps.executeQuery();
		// Localized names for SERIES tab fields we're about to use
		final String LSERIES = LocalizedMessage.getSimpleMessage("termSERIES");
		final String LSRUI = LocalizedMessage.getLocalFieldName("FIELD_SRUI");
		final String LSRDT = LocalizedMessage.getLocalFieldName("FIELD_SRDT");
		final String LSRNM = LocalizedMessage.getLocalFieldName("FIELD_SRNM");
		final String LSRDS = LocalizedMessage.getLocalFieldName("FIELD_SRDS");
		// Other term
		final String LIMAGE = LocalizedMessage.getSimpleMessage("termIMAGE_PLURAL");
		if (!checkOnly)
			out.println("<DIV class=\"Hover\" id=\"fieldNameFOB\" style=\"display:none\"></DIV>");
		while (rs.next()) {
			String sSerUID = rs.getString("SERIUID");
			int iCount = rs.getInt("CNT");
			String sSerNumber = rs.getString("SN");
			String sSerDescr = rs.getString("SD");
			// A Series may belong to more than one study
			int seriesStudy = getStudyFor(SERIES, sSerUID);
			if (!checkOnly) {
				String sSerDate = rs.getString("SERDATE");
				String sSerTime = rs.getString("SERTIME");
				if ((sSerDate != null) && (sSerTime != null))
					sSerDate += "_" + sSerTime;
				if (!m_isConfirm)
					printHidden(out, "S" + m_sernumber, sSerUID);
				String ms = "BgContrast";
				int color = getStudyFor(SERIES, sSerUID);
				if (color == ERROR_STUDY)
					ms = BGCLASSES[CERROR];
				else if (color >= 0)
					ms = BGCLASSES[color];
				// These flags are set only when displaying. In checkOnly mode listImageObjects
				// carries an error or unassigned series onto each of its objects, which sets the
				// same flags.
				if (color == ERROR_STUDY)
					m_bError = true;
				else if (color == UNKNOWN_STUDY)
					m_bUnknown = true;
				out.println("<TABLE border=1 class=BgShadow cellpadding=0 cellspacing=0 width=\"100%\" style=\"margin-top: 30px;\"><TR>");
				String sfSerNumber = IMFieldManager.DEFAULTFIELDMANAGER.displayText(sSerNumber, "SRNM");
				String sfSerDate = IMFieldManager.DEFAULTFIELDMANAGER.displayText(sSerDate, "SRDT");
				out.println("<TD class=\"" + ms + "\" style=\"padding:5px; width: 6%; font-weight: bold; text-align: center;\">"
						+ LSERIES + "<BR>#" + m_sernumber + "</TD>");
				// Images are numbered across series. Example: m_objnumber 4 with CNT 3 shows "4 -
				// 6".
				out.println("<TD class=\"" + ms + "\" style=\"padding:5px; width: 8%; font-weight: bold; text-align: center;\">"
						+ LIMAGE + "<BR>" + m_objnumber + " - " + (m_objnumber + iCount - 1)
						+ "</TD>");
				out.println("<TD class=\"BgShadow\" style=\"padding:5px; width: 5%;\"><SPAN "
						+ getFOBMouse(LSRNM) + ">" + sfSerNumber + "</SPAN></TD>");
				out.println("<TD class=\"BgShadow\" style=\"padding:5px; width: 11%;\"><SPAN "
						+ getFOBMouse(LSRDT) + ">" + sfSerDate + "</SPAN></TD>");
				out.println("<TD class=\"BgShadow\" style=\"padding:5px; font-weight: bold\"><SPAN "
						+ getFOBMouse(LSRDS) + ">" + Helper.htmlEncode(sSerDescr) + "</SPAN></TD>");
				out.println("<TD class=\"BgShadow\" style=\"padding:5px; width: 30%; font-size: smaller; font-style: italic;\"><SPAN "
						+ getFOBMouse(LSRUI) + ">" + sSerUID + "</SPAN></TD>");
				out.println("</TR></TABLE><BR>");
			}
			listImageObjects(out, sSerUID, seriesStudy, checkOnly);
			// The series number is ALWAYS incremented, when we finish reading
			// the series
			m_sernumber++;
		}
		rs.close();
		ps.close();
	}

	/**
	 * List all the object in the current series, using HTML tags.
	 */
	private void listImageObjects(JspWriter out, String sSerUID, int seriesStudy, boolean checkOnly)
			throws SQLException, IOException {
		PreparedStatement ps;
		ResultSet rs;
		int lastColor = -1;
		boolean table = false;
		Connection con = IMEnv.getDB();
		ps = con.prepareStatement(
						"SELECT IMNUMBER,FNAME,IROWS,ICOLUMNS,NOOFFRAMES,SOPCLUID from Dcobject WHERE STYIUID=?"
			+ " AND SERIUID=?" +
				" ORDER BY IMNUMBER,FNAME");
		ps.setString(1, m_study);
		ps.setString(2, sSerUID);
		rs = ps.executeQuery();
		while (rs.next()) {
			String sFname = rs.getString("FNAME");
			int objColor = getStudyFor(OBJECT, sFname);
			// An object inherits the study of its series; assigning both is an error
			if (seriesStudy == ERROR_STUDY)
				objColor = ERROR_STUDY;
			else if (seriesStudy != UNKNOWN_STUDY && objColor != UNKNOWN_STUDY)
				objColor = ERROR_STUDY;
			else if (seriesStudy >= 0 && objColor == UNKNOWN_STUDY)
				objColor = seriesStudy;
			if (objColor == ERROR_STUDY)
				m_bError = true;
			else if (objColor == UNKNOWN_STUDY)
				m_bUnknown = true;
			if (checkOnly)
				continue;
			int nfm, cols = 0, rows = 0;
			nfm = rs.getInt("NOOFFRAMES");
			cols = rs.getInt("ICOLUMNS");
			rows = rs.getInt("IROWS");

			// a filename that can be used in a JS function as a parameter !
			String sFName = sFname.replace('.', '_');
			// Open or close multiple tables depending on color; if we just
			// arrived from a ERROR_STUDY, we will open a table
			if ((objColor != lastColor) && (table)) {
				table = false;
				printEndColorTable(out);
			}
			// Unassigned objects are printed outside any colored table. A change of color closes
			// the open table first.
			if ((objColor != UNKNOWN_STUDY) && (!table)) {
				table = true;
				printStartColorTable(out, objColor);
			}
			if (nfm > 1)
				out.println("<BR><h4>" + LocalizedMessage.getSimpleMessage("termIMAGE") + " " + m_objnumber
						+ "(" + sFname + ") :<BR>" + LocalizedMessage.getSimpleMessage("termFRAME_PLURAL") + ": " + m_frmnumber + " - "
						+ (m_frmnumber + nfm - 1) + "</h4>");
			if (!m_isConfirm)
				printHidden(out, "O" + m_objnumber, sFname);
			int widthSprite = 64, heightSprite = 64;
			// Sprites keep the aspect ratio inside 64x64. For example, 512x256 gives 64x32, and
			// 256x512 gives 32x64.
			float ratio = (float) cols / rows;
			if (ratio < 1)
				widthSprite = (int) (ratio * widthSprite);
			if (ratio > 1)
				heightSprite = (int) (heightSprite / ratio);
			// Draw K frames
			for (int k = 1; k <= nfm; k++) {
				String frameName = sFname + "_" + Integer.toString(k);
				String frameHref = "FullWindow_( '" + m_study + "', '" + sFname + "', '" + k
						+ "', '" + sFName + "','" + cols + "', '" + rows + "' );";
				printObjectLink(out, frameHref, LocalizedMessage.getSimpleMessage("termSERIES") + " " + m_sernumber + ", "
						+ LocalizedMessage.getSimpleMessage("termIMAGE") + " " + m_objnumber + ", " + LocalizedMessage.getSimpleMessage("termFRAME")
						+ " " + m_frmnumber, "src=\"frame.jsp?f=" + m_study + "/" + frameName
						+ ".64x64w.jpg\" width=\"" + widthSprite + "\" height=\"" + heightSprite
						+ "\"");
				m_frmnumber++;
			}
			lastColor = objColor;
			m_objnumber++;
		}
		rs.close();
		ps.close();
		// Always make sure that all tables are closed at the end of each series
		if (table)
			printEndColorTable(out);
	}

	private void listNonImageObjects(JspWriter out, boolean checkOnly) throws SQLException,
			IOException {
		int lastColor = -1;
		boolean table = false;
		Connection con = IMEnv.getDB();
		PreparedStatement ps = con
				.prepareStatement(
						"SELECT DISTINCT IMNUMBER, FNAME, SOPCLUID from Dcobject WHERE STYIUID=?"
			+ " AND (IROWS=0 OR ICOLUMNS=0) AND SOPCLUID NOT IN "
			+
			// Report SOP classes are listed by listReportObjects
			"('1.2.826.0.1.3680043.2.93.1.0.1', '1.2.826.0.1.3680043.2.93.1.0.2', '1.2.840.10008.5.1.4.1.1.88.11')" +
				" ORDER BY SOPCLUID,IMNUMBER,FNAME");
		ps.setString(1, m_study);
		ResultSet rs = ps.executeQuery();
		int columnIndex = 1;
		// Without rows, nothing is printed, not even the heading.
		boolean bHasMore = rs.next();
		if (!bHasMore) {
			rs.close();
			ps.close();
			return;
		}
		if (!checkOnly) {
			out.println("<BR><HR><CENTER><H3>" + LocalizedMessage.getSimpleMessage("JSPUTIL_SPLITTER_NON_IMAGE_OBJECT_PLURAL") + "</H3></CENTER><BR>");
			out.println("<TABLE border=1 class=BgShadow cellpadding=0 cellspacing=0 width=\"100%\" style=\"margin-top: 30px;\"><TR>");
			out.println("<TD style=\"padding:5px; width: 100%; font-weight: bold; text-align: center;\">" + LocalizedMessage.getSimpleMessage("JSPUTIL_SPLITTER_NON_IMAGE_OBJECT_PLURAL")
					+ "</TD>");
			out.println("</TR></TABLE><BR>");
		}
		while (bHasMore) {
			String sFname = rs.getString("FNAME");
			int objColor = getStudyFor(EXTRAS, sFname);
			if (objColor == ERROR_STUDY)
				m_bError = true;
			else if (objColor == UNKNOWN_STUDY)
				m_bUnknown = true;
			if (checkOnly) {
				bHasMore = rs.next();
				continue;
			}
			// a filename that can be used in a JS function as a parameter !
			String sFName = sFname.replace('.', '_');
			String sCaption = LocalizedMessage.getSimpleMessage("JSPUTIL_SPLITTER_UNRECOGNIZED_FILE");
			if (sFname.startsWith("PSg"))
				sCaption = LocalizedMessage
						.getSimpleMessage("JSUPTIL_SPLITTER_PRESENTATION_STATE_FILE");
			else if (sFname.startsWith("SR"))
				sCaption = LocalizedMessage.getSimpleMessage("JSPUTIL_SPLITTER_3RD_PARTY_STRUCTURED_REPORT_FILE");
			// Open or close multiple tables depending on color; if we just
			// arrived from a ERROR_STUDY, we will open a table
			if ((objColor != lastColor) && (table)) {
				table = false;
				printEndColorTable(out);
			}
			if ((objColor != UNKNOWN_STUDY) && (!table)) {
				table = true;
				printStartColorTable(out, objColor);
			}
			String sLink = "FullWindow_( '" + m_study + "', '" + sFname + "', '0', '" + sFName
					+ "', '0', '0' );";
			String sTip = LocalizedMessage.getSimpleMessage("JSPUTIL_SPLITTER_NON_IMAGE_OBJECT") + " " + columnIndex + "; "
					+ sCaption;
			String sImg = "src=\"art/doc.gif\" width=\"24\" height=\"32\"";
			printHidden(out, "X" + columnIndex, sFname);
			printObjectLink(out, sLink, sTip, sImg);
			out.println("<BR>");
			lastColor = objColor;
			bHasMore = rs.next();
			columnIndex++;
		}
		if (table)
			printEndColorTable(out);
		rs.close();
		ps.close();
	}

	private void listReportObjects(JspWriter out, boolean checkOnly) throws SQLException,
			IOException {
		Connection con = IMEnv.getDB();
		PreparedStatement ps = con
				.prepareStatement(
						"SELECT DISTINCT IMNUMBER, FNAME, SOPCLUID from Dcobject WHERE STYIUID=?"
			+ " AND (IROWS=0 OR ICOLUMNS=0)" +
			// Report SOP classes only
			" AND SOPCLUID IN "
			+ "('1.2.826.0.1.3680043.2.93.1.0.1', '1.2.826.0.1.3680043.2.93.1.0.2', '1.2.840.10008.5.1.4.1.1.88.11')"
			+ " ORDER BY SOPCLUID,IMNUMBER,FNAME");
		ps.setString(1, m_study);
		ResultSet rs = ps.executeQuery();
		int columnIndex = 1;
		boolean bHasMore = rs.next();
		if (!bHasMore) {
			rs.close();
			ps.close();
			return;
		}
		if (!checkOnly) {
			out.println("<TABLE border=1 class=BgShadow cellpadding=0 cellspacing=0 width=\"100%\" style=\"margin-top: 30px;\"><TR>");
			out.println("<TD style=\"padding:5px; width: 100%; font-weight: bold; text-align: center;\">" + LocalizedMessage.getSimpleMessage("JSPUTIL_SPLITTER_REPORT_OBJECTS")
					+ "</TD>");
			out.println("</TR></TABLE><BR>");

		}
		while (bHasMore) {
			String sFname = rs.getString("FNAME");
			// Report objects are only displayed. They set no flags, and no hidden X input is
			// printed for them.
			if (checkOnly) {
				bHasMore = rs.next();
				continue;
			}
			String sSopCl = rs.getString("SOPCLUID");
			// This is not really useful for images, but might be useful for
			// other objects
			String sImNumber = rs.getString("IMNUMBER");
			// a filename that can be used in a JS function as a parameter !
			String sFName = sFname.replace('.', '_');
			String sObj = "doc.gif";
			String sCaption = LocalizedMessage.getSimpleMessage("JSPUTIL_SPLITTER_INFO_FILE");
			boolean bDrawBR = true;
			// The SOP class is compared with configured values. An unset value matches nothing,
			// and the generic caption stays.
			if (sSopCl.equals(IMEnvBase.getEnv("PBREPORT_SOPCLASS")))
				sCaption = LocalizedMessage.getSimpleMessage("JSPUTIL_SPLITTER_STUDY_INFO_FILE");
			else if (sSopCl.equals(IMEnvBase.getEnv("PBDICTATION_SOPCLASS"))) {
				sObj = "dict.gif";
				sCaption = LocalizedMessage.getSimpleMessage("JSPUTIL_SPLITTER_DICTATION_FILE");
			} else if (sFname.startsWith("SR")) {
				sCaption = LocalizedMessage.getSimpleMessage("JSPUTIL_SPLITTER_STRUCTURED_REPORT_FILE");
				if (sImNumber != null)
					sCaption += " #" + sImNumber;
				// Structured reports get no line break, so consecutive ones sit on one line.
				bDrawBR = false;
			}

			String sLink = "FullWindow_( '" + m_study + "', '" + sFname + "', '0', '" + sFName
					+ "', '0', '0' );";
			String sTip = LocalizedMessage.getSimpleMessage("GENERIC_REPORT") + " " + columnIndex + "; " + sCaption;
			String sImg = "src=\"art/" + sObj + "\" width=\"24\" height=\"32\"";
			printObjectLink(out, sLink, sTip, sImg);
			if (bDrawBR)
				out.println("<BR>");
			bHasMore = rs.next();
			columnIndex++;
		}
		rs.close();
		ps.close();
	}

	/**
	 * Return a color (el. 0-4), error(6) or unknown (5)
	 * 
	 * @param n is the study index starting from zero, or UNKNOWN_STUDY /
	 * ERROR_STUDY
	 */
	private int getColorFor(int n) {
		if (n == UNKNOWN_STUDY)
			return CUNKNOWN;
		if (n == ERROR_STUDY)
			return CERROR;
		// Colors repeat every five components, e.g. component 7 gets color 2.
		return n % CSTUDYMAX;
	}

	private int getColorForStudyComponent(int n) {
		try {
			Map m = m_vSplit.elementAt(n);
			String accno = (String) m.get("accno");
			int k = m_vAccno.indexOf(accno);
			// An empty or unlisted accession number gets the error color.
			if ("".equals(accno) || (k == -1))
				return CERROR;
			return getColorFor(k);
		} catch (Throwable e) {
			return CERROR;
		}
	}

	/**
	 * Find if the current series or object UID's are originally part of some
	 * component of the study
	 * 
	 * @param mode is one of the three component types allowed (SERIES, OBJECT,
	 * EXTRAS)
	 * @param uid is the series UID or the file name to look up
	 * @return the component index starting from zero, or (ERROR_STUDY==-2) if
	 * ambiguos, or (UNKNOWN_STUDY==-1) if not found
	 */
	private int getStudyFor(int mode, String uid) {
		// Before load() there are no rows, so every component counts as unassigned.
		if (m_vSplit == null)
			return UNKNOWN_STUDY;
		int k,
		res = UNKNOWN_STUDY;
		String accno = null;
		Map m = null;
		for (k = 0; k < m_vSplit.size(); k++) {
			m = m_vSplit.elementAt(k);
			Integer Mode = (Integer) m.get("mode");
			// For EXTRAS every row is searched, whatever its mode. SERIES and OBJECT look only at
			// rows of their own mode.
			if ((mode == EXTRAS) || ((Mode != null) && (Mode.intValue() == mode))) {
				HashSet<String> hUids = (HashSet<String>) m.get("uids");
				if ((hUids != null) && hUids.contains(uid)) {
					// A UID found in a second row is an error, even when both rows name the same
					// accession number.
					if (res != UNKNOWN_STUDY)
						return ERROR_STUDY;
					accno = (String) m.get("accno");
					res = k;
				}
			}
		}
		// The result is the position of the row's accession number in m_vAccno, not the row index
		// k. Rows that share an accession number therefore map to the same component and get the
		// same color.
		if (accno != null)
			return m_vAccno.indexOf(accno);
		return res;
	}

	//PREZ METHODS
	// ########################################################################

	/**
	 * Start a colored table: each different table corresponds to a study
	 * component
	 */
	private void printStartColorTable(JspWriter out, int p) throws IOException {
		int icolor = getColorFor(p);
		out.println("<table border=0 cellpadding=2 cellspacing=2 class=" + BGCLASSES[icolor]
				+ "><TR><TD><BR>");
	}

	/**
	 * End of a colored table: each different table corresponds to a study
	 * component
	 */
	private void printEndColorTable(JspWriter out) throws IOException {
		out.println("</TD></TR></table>");
	}

	private void printHidden(JspWriter out, String sName, String sValue) throws IOException {
		out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"" + sName + "\" VALUE=\"" + sValue + "\">");
	}

	private void printObjectLink(JspWriter out, String sLink, String sTip, String sImg)
			throws IOException {
		out.println("<A href=\"JavaScript:" + sLink + "\" onMouseOver=\"window.status='" + sTip
				+ " '; return true;\"><IMG " + sImg + " alt=\"" + sTip + "\" border=0></A>");
	}

	/** This prints the split entries gathered so far */
	private void printSplitRow(JspWriter out, int n, String ms) throws IOException {
		Map m = null;
		try {
			// An index past the end throws here. m then stays null and an empty row is printed,
			// which is how the blank entry rows are made.
			m = m_vSplit.elementAt(n);
		} catch (Throwable e) {
		}
		String accno = "";
		String reports = "false";
		String sFrom = "";
		String sTo = "";
		int mode = -1;
		if (m != null) {
			accno = (String) m.get("accno");
			reports = (String) m.get("reports");
			Integer From = (Integer) m.get("from");
			Integer To = (Integer) m.get("to");
			Integer Mode = (Integer) m.get("mode");
			if (From != null)
				sFrom = From.toString();
			if (To != null)
				sTo = To.toString();
			if (Mode != null)
				mode = Mode.intValue();
		}
		String saSelected1 = "";// selected1 == series
		String saSelected2 = "";// selected2 == objects
		String saSelected3 = "";// selected3 == extras
		String componentName = "";
		if (mode == SERIES) {
			saSelected1 = " selected";
			componentName = LocalizedMessage.getSimpleMessage("termSERIES_PLURAL");
		} else if (mode == OBJECT) {
			saSelected2 = " selected";
			componentName = LocalizedMessage.getSimpleMessage("termIMAGE_PLURAL");
		} else if (mode == EXTRAS) {
			saSelected3 = " selected";
			componentName = LocalizedMessage.getSimpleMessage("termNONIMAGE_PLURAL");
		} else
			mode = -1;
		out.println("<TR class=" + ms + "><TD>");

		if (m_isConfirm) {
			// Confirm mode
			out.print(LocalizedMessage.getCompoundMessage("JSPUTIL_SPLITTER_COPY_FROM_TO", new Format[] { null, null,
					null, null, null }, new Object[] { componentName, sFrom, sTo, Helper.htmlEncode(accno), reports },
					true));
		} else {
			// Edit mode
			String s = "<SELECT NAME=\"splitMode" + n + "\">\n";
			// The "None" option appears only on rows without a mode. Saving stops at such a row.
			if (mode == -1)
				s += "<OPTION VALUE=\"None\"> ------\n";
			s += "<OPTION VALUE=\"Series\"" + saSelected1
					+ "> "
					+ LocalizedMessage.getSimpleMessage("termSERIES_PLURAL")
					+ "\n";
			s += "<OPTION VALUE=\"Object\"" + saSelected2
					+ "> "
					+ LocalizedMessage.getSimpleMessage("termIMAGE_PLURAL")
					+ "\n";
			s += "<OPTION VALUE=\"Extras\"" + saSelected3
					+ "> "
					+ LocalizedMessage.getSimpleMessage("termNONIMAGE_PLURAL")
					+ "\n";
			s += "</SELECT>\n";
			// maxlength limits the entered numbers to five characters.
			String s1 = "<INPUT TYPE=TEXT NAME=\"from" + n + "\" size=5 maxlength=5 value=\"" + sFrom + "\">\n";
			String s2 = "<INPUT TYPE=TEXT NAME=\"to" + n + "\" size=5 maxlength=5 value=\"" + sTo + "\">\n";
			String s3 = "<INPUT TYPE=TEXT NAME=\"accno" + n + "\" value=\"" + Helper.htmlEncode(accno) + "\">\n";
			// The id must be chb_copyReport_<n> with the same n the script loops over.
			String s4 = "<INPUT TYPE=\"CHECKBOX\" NAME=\"reports" + n + "\" id=\"chb_copyReport_" + n + "\" VALUE=\"true\""
					+ ("true".equals(reports) ? " CHECKED" : "")
					+ " onClick=\"fixDelReports();\">\n";
			// The message gets five arguments in this order: mode select, from, to, accession
			// number and copy-report checkbox. The confirm branch passes plain values in the same
			// positions.
			out.print(LocalizedMessage.getCompoundMessage("JSPUTIL_SPLITTER_COPY_FROM_TO", new Format[] { null, null,
					null, null, null }, new Object[] { s, s1, s2, s3, s4 }, true));
		}
		out.println("</TD></TR>");
		// This flag is read by getErrorMsg.
		if ("true".equals(reports))
			m_reportAssigned = true;
	}

	private void printLinks(JspWriter out) throws IOException {
		String jss = "javascript:doSubmit(self.document.splitform,";
		if (m_isConfirm) {
			out.println("<a href=\"" + jss + "'Split');\">"
					+ JSHelper.getJsLocalizedButton("BUTTON_SPLIT", "BUTTON_SPLIT", false) + "</a>");
			out.println("<a href=\"" + jss + "'Refresh');\">"
					+ JSHelper.getJsLocalizedButton("BUTTON_EDIT", "BUTTON_EDIT", false) + "</a>");
		} else {
			out.println("<a href=\"" + jss + "'Save');\">"
					+ JSHelper.getJsLocalizedButton("BUTTON_APPLY", "BUTTON_APPLY", false) + "</a>");
			out.println("<a href=\"" + jss + "'Clear');\">"
					+ JSHelper.getJsLocalizedButton("BUTTON_CLEAR", "BUTTON_CLEAR", false) + "</a>");
			// The Split button is printed without a link while there is an error or an unassigned
			// component.
			if ((getErrorMsg() != null) || (m_bUnknown))
				out.println(JSHelper.getJsLocalizedButton("BUTTON_SPLIT", "BUTTON_NULL", true));
			else
				out.println("<a href=\"" + jss + "'Confirm');\">"
						+ JSHelper.getJsLocalizedButton("BUTTON_SPLIT", "BUTTON_NULL", false) + "</a>");
		}
		// Link back to the page the splitter was opened from
		if (m_back != null)
			out.println("<a href=\"" + Helper.htmlEncode(m_back) + "\">"
					+ JSHelper.getJsLocalizedButton("BUTTON_BACK_TO_LIST", "BUTTON_NULL", false) + "</a>");
	}

	/**
	 * Use this method to diagnost the splitter; the error message *must* be
	 * non-null if there was an error
	 * 
	 * @return a human-readable string of error messages (null otherwise)
	 */
	public String getErrorMsg() {
		String ms = "";
		if (m_bError)
			ms += LocalizedMessage.getSimpleMessage("JSPUTIL_SPLITTER_ERROR_OBJECT_BELONG_MORE_THAN_ONE");
		if (m_vAccno.indexOf("") != -1)
			ms += LocalizedMessage.getSimpleMessage("JSPUTIL_SPLITTER_ACCNO_SHOULD_NOT_BE_EMPTY");
		// When every component is assigned, at least two distinct accession numbers are needed.
		// With unassigned components one is enough.
		if (!m_bUnknown && (m_vAccno.size() < 2))
			ms += LocalizedMessage.getSimpleMessage("JSPUTIL_SPLITTER_AT_LEAST_TWO_STUDIES_CREATED");
		// m_reportAssigned is set only while printHeaderTable prints rows. Without that call it
		// stays false, and this message is added unless cDelReports was checked.
		if (!m_reportAssigned && !m_noReportAssignment && (m_vAccno.size() > 0))
			ms += LocalizedMessage.getSimpleMessage("JSPUTIL_SPLITTER_REPORTS_NOT_ASSIGNED");
		return "".equals(ms) ? null : ms;
	}

	/**
	 * Perform the actual study split via RMI.
	 *
	 * @param ctx -
	 * @param sStudyInstanceUID - The Study Instance UID of the Study
	 * @param vFiles - A List of Files
	 * @param lu - The logged-in user
	 *
	 * @throws IMException -
	 * @throws ClassNotFoundException -
	 * @throws SQLException -
	 * @throws IOException -
	 */
	public static Boolean rmiSplitStudy(RMISubstitute.RMIContext ctx, String sStudyInstanceUID, Vector<String> vFiles,
			String lu) throws IMException, ClassNotFoundException, SQLException, IOException {
		StoreState state = new StoreState(sStudyInstanceUID);
		state.load();
		String ownerDevice = state.getOwnerDevice();
		// Unless the store state names "NULL" as owner device, the call goes to that device with
		// the same arguments, and its result is returned. Only the owner writes the lists and
		// starts the script.
		if (!"NULL".equals(ownerDevice))
			return (Boolean) RMISubstitute.invokeThere(ctx, ownerDevice, Splitter.class, "rmiSplitStudy", new Object[] {
					sStudyInstanceUID, vFiles, lu });
		// Write the file lists, one per new study
		FileWriter fw;
		for (int i = 0; i < vFiles.size(); i++) {
			// List i is written to TMP as <study UID>_list_<i>. tmpFile throws for a UID that
			// would place it outside TMP.
			fw = new FileWriter(tmpFile(sStudyInstanceUID + "_list_" + i));
			fw.write(vFiles.elementAt(i));
			fw.flush();
			fw.close();
		}
		String cmdArray[] = new String[2];
		// With a non-null environment array, Runtime.exec starts the script with only HOME and
		// LOG_USER set.
		String envVars[] = new String[2];
		cmdArray[0] = IMEnvBase.getEnv("CASES_HOME") + "/splitstudy.sh";
		cmdArray[1] = sStudyInstanceUID;
		envVars[0] = "HOME=" + IMEnvBase.getEnv("HOME");
		envVars[1] = "LOG_USER=" + lu;
		// exec does not wait for the script. TRUE means it was started, not that the split
		// finished.
		Runtime.getRuntime().exec(cmdArray, envVars);
		return Boolean.TRUE;
	}
}
