/*
 * Validates, displays and launches a merge of several studies into one. The constructor builds a
 * worklist table filtered to the chosen study UIDs and a hover table of problem messages.
 * checkMerge then records per-study problems (locks, read-only, shortcuts) in m_studyProblem and
 * must run before printTable or printShortcutMessage, which read what it stores. doMerge
 * system-locks the studies and hands a property set to rmiMerge, which forwards the call to the
 * owning device or starts an external merge script locally.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMSQLFieldManager;
import mellevex.imtables.MergeAction;
import mellevex.imtables.WorklistProperties;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.tables.Action;
import mellevex.tables.ActionCell;
import mellevex.tables.Column;
import mellevex.tables.FieldManager;
import mellevex.tables.SimpleHeader;
import mellevex.tables.Table;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TitleTopCell;
import mellevex.tables.TopCell;
import mellevex.types.string.IMTypePN;
import mellevex.util.Button;
import mellevex.util.Helper;
import mellevex.util.HoverTable;
import mellevex.util.IMLock;
import mellevex.util.IMProperties;
import mellevex.util.LocalizedMessage;
import mellevex.util.MessageBox;
import mellevex.util.StoreState;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Format;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class MergeStudies {
    static IMTypePN m_typePN= new IMTypePN();

    Vector<String> m_studies;
    IMSession m_imSession;
    FieldManager m_fieldManager;
    WorklistResult m_result;
    TableDescriptor m_tableDescriptor;
    String m_errorMessage= "";
    /**
     * Maps a study UID to the hover-table keys of its problems; any entry makes checkMerge return
     * false.
     */
    Hashtable<String, Vector<String>> m_studyProblem= new Hashtable<String, Vector<String>>();
    /**
     * Stays null until checkMerge fills it with the UIDs a merge would really use: each study
     * itself, or the source study its shortcut points to.
     */
    Vector<String> m_sourceStudies;
    boolean m_hasOrders, m_hasShortcuts, m_canRedirectShortcuts;
    HoverTable m_hoverTable;

    /**
     * Needs at least one study, because substring(1) on the joined UID buffer throws when it is
     * empty.
     */
    public MergeStudies(Vector<String> studies, IMSession imSession) {
        m_studies= studies;
        m_imSession= imSession;
        m_sourceStudies= null;
        m_hasOrders= false; m_hasShortcuts= false;
        m_canRedirectShortcuts= true;
        m_tableDescriptor= new TableDescriptor("/cases/index.jsp", false, false, false, false);
        String[] sTbls= { IMEnvBase.getEnv("STUDYTBL"), IMEnvBase.getEnv("OBJECTTBL") };
        m_fieldManager= new IMSQLFieldManager(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"), sTbls);
        m_tableDescriptor.setFieldManager(m_fieldManager);
        StringBuffer sb= new StringBuffer();
        // Joins UIDs with a leading ';' that substring(1) then drops, so studies a and b give the
        // SYUI filter "a;b".
        for(int i= 0; i < m_studies.size(); i++) {
            String study= m_studies.elementAt(i);
            sb.append(';').append(study);
        }
        Properties fl= new Properties();
        fl.setProperty("SYUI", sb.substring(1));
        WorklistTableParams pt= new WorklistTableParams(m_imSession, m_imSession.regID, false);
        pt.setDefaults("/cases/index.jsp", m_imSession);
        pt.setFilters(fl);
        m_tableDescriptor.setTableParams(pt);
        m_result= new WorklistResult(imSession, m_tableDescriptor, true, true);
        m_tableDescriptor.setResult(m_result);

        m_hoverTable= new HoverTable("mergeHover", new HoverTable.Position(HoverTable.OffsetType.ABSOLUTE, 50, HoverTable.OffsetType.ELEMENT_BOTTOMRIGHT, 5));
        m_hoverTable.add(new HoverTable.Message("MERGE_PROBLEM_READONLY", "warning", "Error", LocalizedMessage.getSimpleMessage("MERGE_PROBLEM_READONLY")));
        m_hoverTable.add(new HoverTable.Message("MERGE_PROBLEM_SHORTCUT", "warning", "Error", LocalizedMessage.getSimpleMessage("MERGE_PROBLEM_SHORTCUT")));
        // Reuses the MERGE_PROBLEM_SHORTCUT text but with a "Warning" title, since such a study
        // can still be redirected to its source.
        m_hoverTable.add(new HoverTable.Message("MERGE_PROBLEM_SHORTCUT_REDIRECT", "warning", "Warning", LocalizedMessage.getSimpleMessage("MERGE_PROBLEM_SHORTCUT")));
    }

    public String getErrorMessage() { return m_errorMessage; }

    /**
     * Creates the key list for a UID on first use, so one study can collect several problems.
     */
    void addProblemMessage(String uid, String key) {
        Vector<String> vec= m_studyProblem.get(uid);
        if (vec == null) {
            vec= new Vector<String>();
            m_studyProblem.put(uid, vec);
        }
        vec.add(key);
    }

    /**
     * Uses the "IsLocked" query mode of IMLock; an "OK" result means someone holds the lock, and
     * the owner and age are reported.
     */
    void checkLockedStudies() throws SQLException, IMException {
        int k= 0;
        for (String uid : m_studies) {
            Properties outProps= new Properties();
            IMLock.lockStudy(m_imSession, uid, "IsLocked", outProps);
            if ("OK".equals(outProps.getProperty("IMLock"))) {
                String owner= outProps.getProperty("IMLockOwner");
                String age= outProps.getProperty("IMLockAge");
                owner= null == owner ? "unknown user" : IMTypePN.displayOrdinaryText(owner);
                age= ReportToolbox.getLockAgeMessage(age);
                // Drops the first four characters of the age message when it is longer than that,
                // keeping only the remainder as the value placed in the message.
                if (age.length() > 4)
                    age= age.substring(4).trim();
                Format[] valueFormats= { null, null };
                Object[] values= { Helper.htmlEncode(owner), age };
                // The counter makes a separate hover key per locked study, because each message
                // carries its own owner and age.
                String key= "MERGE_PROBLEM_LOCKED_" + k++;
                m_hoverTable.add(new HoverTable.Message(key, "warning", "Error", 
                        LocalizedMessage.getCompoundMessage("MERGE_PROBLEM_LOCKED", valueFormats, values, true)));
                addProblemMessage(uid, key);
            }
        }
    }

    /**
     * Checks every study without stopping early, and sets or clears m_errorMessage to match the
     * result.
     */
    public boolean checkAccessList() {
        boolean rc= true;
        Iterator<String> it= m_studies.iterator();
        while (it.hasNext())
            if (!m_result.isInAccessList(it.next()))
                rc= false;
        m_errorMessage= rc ? "" : "You have no right to merge some studies";
        return rc;
    }

    /**
     * Sorts the studies into the caller's vectors by MAINST: negative values go to mainStudies,
     * all others to otherStudies. Returns true when at least one main study was found.
     */
    boolean hasOrders(Vector<String> mainStudies, Vector<String> otherStudies) throws SQLException {
        StringBuffer sb= new StringBuffer();
        // Builds one placeholder per study, so three studies give ",?,?,?" and then "?,?,?" in the
        // IN clause.
        for (String uid : m_studies)
            sb.append(",?");
        if (sb.length() == 0)
            return false;
        try (java.sql.PreparedStatement stmt= IMEnv.getDB().prepareStatement("select STYIUID, MAINST from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID IN (" + sb.substring(1) + ")")) {
            int n= 1;
            for (String uid : m_studies)
                stmt.setString(n++, uid);
            ResultSet rs= stmt.executeQuery();
            while (rs.next()) {
                String uid= rs.getString("STYIUID");
                int mainst= rs.getInt("MAINST");
                if (mainst < 0)
                    mainStudies.add(uid);
                else
                    otherStudies.add(uid);
            }
            rs.close();
        }
        return !mainStudies.isEmpty();
    }

    /**
     * Runs the lock check, then the edit and shortcut checks for each study, then the main-study
     * check, and returns true only when no study has a recorded problem.
     */
    public boolean checkMerge(Vector<String> mainStudies, Vector<String> otherStudies) throws SQLException, IMException {
        checkLockedStudies();
        m_sourceStudies= new Vector<String>();
        for (String olduid : m_studies) {
            try {
                EditToolbox.isStudyEditable(m_imSession, olduid, "", "");
            } catch (IMGeneralException ime) {
                addProblemMessage(olduid, "MERGE_PROBLEM_READONLY");
            }
            // A source UID that differs from the study's own UID marks the study as a shortcut.
            String newuid= StudyToolbox.getSourceStudyDB(olduid);
            if (!olduid.equals(newuid)) {
                m_hasShortcuts= true;
                // The shortcut can be redirected only when the user may access its source;
                // otherwise m_canRedirectShortcuts is cleared for the whole merge.
                if (m_result.isInAccessList(newuid)) {
                    m_sourceStudies.add(newuid);
                    addProblemMessage(olduid, "MERGE_PROBLEM_SHORTCUT_REDIRECT");
                }
                else {
                    m_canRedirectShortcuts= false;
                    addProblemMessage(olduid, "MERGE_PROBLEM_SHORTCUT");
                }
            }
            else
                m_sourceStudies.add(olduid);
        }
        if (hasOrders(mainStudies, otherStudies))
            m_hasOrders= true;
        if (!m_studyProblem.isEmpty())
            return false;
        return true;
    }

    /**
     * Releases each study's lock under the "#SYSTEM#" registration and restores the caller's regID
     * afterwards, since lockStudy acts for the session's current regID.
     */
    void systemUnlockStudies() {
        String regID= m_imSession.regID;
        m_imSession.regID= "#SYSTEM#";
        for (String uid : m_studies) {
            Properties outProps= new Properties();
            IMLock.lockStudy(m_imSession, uid, "Unlock", outProps);
        }
        m_imSession.regID= regID;
    }

    /**
     * Takes the locks as "#SYSTEM#" with the "Break" mode, after granting right "1". The right is
     * revoked afterwards only if grantRight reported it as newly granted.
     */
    boolean systemLockStudies() {
        boolean rc= true;
        String regID= m_imSession.regID;
        m_imSession.regID= "#SYSTEM#";
        boolean granted= m_imSession.grantRight("1");
        try {
            for (String uid : m_studies) {
                Properties outProps= new Properties();
                // A null return or any IMLock status other than "OK" aborts the loop through the
                // catch, so the result is false as soon as one study fails.
                if (IMLock.lockStudy(m_imSession, uid, "Break", outProps) == null || !"OK".equals(outProps.getProperty("IMLock")))
                    throw new Throwable();
            }
        } catch (Throwable thr) {
            rc= false;
        }
        m_imSession.regID= regID;
        if (granted)
            m_imSession.revokeRight("1");
        return rc;
    }

    /**
     * Any failure, including a failed lock, unlocks every study and stores the exception message
     * for getErrorMessage.
     */
    public boolean doMerge() {
        try {
            IMProperties props= new IMProperties();
            String study= "";
            Iterator<String> it= m_studies.iterator();
            // Builds a space-separated UID list; the leading space is dropped when the property is
            // set.
            while (it.hasNext())
                study+= " " + it.next();
            if (!systemLockStudies()) 
                throw new Throwable("One of the studies could not be locked");
            props.setProperty("Studies", study.substring(1));
            // The primary study and the keep-reports flag come from the cPrimary and cKeepReports
            // request parameters; any value but "true" counts as false.
            props.setProperty("PrimaryStudy", m_imSession.request.getParameter("cPrimary"));
            boolean keepReports= "true".equals(m_imSession.request.getParameter("cKeepReports"));
            props.setProperty("KeepReports", "" + keepReports);
            rmiMerge(null, m_studies, props, m_imSession.regID);
            return true;
        } catch (Throwable thr) { 
            systemUnlockStudies();
            m_errorMessage= thr.getMessage();
            return false;
        }
    }

    /**
     * Uses the owner device of the first study for the whole list; checkStudyOwners is the routine
     * that confirms all studies share one device.
     */
    public static Boolean rmiMerge(RMISubstitute.RMIContext context, Vector<String> studyList, IMProperties prop, String regID) throws ClassNotFoundException, SQLException, IMException, java.io.IOException {
        String firstUID= studyList.firstElement();
        StoreState state= new StoreState(firstUID);
        state.load();
        String destDevice= state.getOwnerDevice();
        // An owner device other than "NULL" means another device holds the studies, so the same
        // call is run there and its result is returned.
        if (!"NULL".equals(destDevice))
            return (Boolean)RMISubstitute.invokeThere(context, destDevice, MergeStudies.class, "rmiMerge", new Object[] { studyList, prop, regID });
        // Combines the current time with a counter so that concurrent merges write to distinct
        // property files.
        String propFileName= IMEnvBase.getEnv("TMP") + "/merge." + System.currentTimeMillis() + "." + Helper.getCounter();
        prop.recWrite(propFileName);
        String envVars[]= new String[2];
        String[] cmdArray= new String[2];
        cmdArray[0]= IMEnvBase.getEnv("CASES_HOME") + "/merge.sh";
        cmdArray[1]= propFileName;
        envVars[0]= "HOME=" + IMEnvBase.getEnv("HOME");
        envVars[1]= "LOG_USER=" + regID;
        // Starts merge.sh with only HOME and LOG_USER set, and returns true without waiting for
        // the script to finish.
        Runtime.getRuntime().exec(cmdArray, envVars);
        return true;
    }

    /**
     * Builds the table on the first use, with an extra leading column whose MergeAction receives
     * the primary UID, the problem map and the hover table. The hover div is printed before the
     * table that refers to it.
     */
    public void printTable(String primaryUID, boolean keepReports) throws IOException, IMException {
        WorklistProperties tp= new WorklistProperties();
        m_tableDescriptor.setTableProperties(tp);

        Action[] actions= new Action[] { new MergeAction(tp, primaryUID, m_studyProblem, keepReports, m_hoverTable) };

        Column col= new Column(new SimpleHeader(LocalizedMessage.getSimpleMessage("MERGESTUDIES_PRIMARY_STUDY")), new ActionCell("SYUI", actions), "SYUI");
        m_tableDescriptor.addExtraColumn("_FIRST", col);
        TopCell topCell= new TitleTopCell(tp, LocalizedMessage.getSimpleMessage("CASES_MERGE_MERGE_STUDIES"));
        m_tableDescriptor.setTopCells(new TopCell[] { topCell });
        m_imSession.out.println();
        m_hoverTable.printHoverDiv(m_imSession);
        Table table= new Table(m_tableDescriptor);
        table.printTableTop(m_imSession);
        table.printTableWithoutPageNavigation(m_imSession);
    }

    public void printHoverJS() throws IOException {
        m_hoverTable.printJS(m_imSession);
    }

    /**
     * Returns false when checkMerge found no shortcuts, so the caller can go on. Otherwise it
     * prints the shortcut explanation with a Cancel button, plus a Continue form when every
     * shortcut can be redirected.
     */
    public boolean printShortcutMessage() throws IOException {
        if (!m_hasShortcuts)
            return false;
        // Prefers the cBack parameter, falls back to the Referer header, and drops whichever value
        // is not navigable, which leaves the Cancel button with a null target.
        String backURI= m_imSession.request.getParameter("cBack");
        if (backURI == null || !isNavigableURI(backURI)) 
            backURI= m_imSession.request.getHeader("REFERER");
        if (backURI != null && !isNavigableURI(backURI))
            backURI= null;
 
        StringBuilder sb= new StringBuilder();
        MessageBox box= new MessageBox(LocalizedMessage.getSimpleMessage("MERGE_ERROR_TITLE"), "60%");
        sb.append("<H3><BR>" ).append(LocalizedMessage.getSimpleMessage("MERGE_PROBLEM_SHORTCUT"));

        if (m_canRedirectShortcuts) {
            sb.append("<BR>").append(LocalizedMessage.getSimpleMessage("MERGE_SHORTCUT_REDIRECT_QUESTION"));
		    m_imSession.out.println("<FORM NAME=\"mergeForm\" ACTION=\"merge.jsp\">");
 		    // Resubmits merge.jsp with the source studies as cGr values, so Continue merges the
 		    // originals instead of the shortcuts.
 		    for (String uid : m_sourceStudies)
 		        m_imSession.out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"cGr\" VALUE=\"" + Helper.htmlEncode(uid) + "\">");
            String parentSession= m_imSession.request.getParameter("ParentSession");
            String refererHost= m_imSession.request.getParameter("RefererHost");
            String[] cFields= m_imSession.imRequest.digUpVals("cFields");

            if (backURI != null)
                m_imSession.out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"cBack\" VALUE=\"" + Helper.htmlEncode(backURI) + "\">");
        
            if (parentSession != null) 
                m_imSession.out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"ParentSession\" VALUE=\"" + Helper.htmlEncode(parentSession) + "\">");

            if (refererHost != null) 
                m_imSession.out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"RefererHost\" VALUE=\"" + Helper.htmlEncode(refererHost) + "\">");
            // Joins the cFields values with newlines into one hidden field; the leading newline is
            // removed by substring(1).
            if (cFields != null) {
                StringBuffer sbField= new StringBuffer(256);
                for (int i= 0; i < cFields.length; i++)
                    sbField.append("\n").append(cFields[i]);
                if (sbField.length() > 0)
                    m_imSession.out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"cFields\" VALUE=\"" + Helper.htmlEncode(sbField.substring(1)) + "\">");
            }
            m_imSession.out.println("</FORM>");
            box.addButton(new Button("JavaScript:document.mergeForm.submit();", "BUTTON_CONTINUE", "MERGE_ALT_TEXT_MERGE_ORIGINAL"));
        }
        sb.append("<BR></H3>");
        box.setMessage(sb.toString());
        box.addButton(new Button(backURI, "BUTTON_CANCEL", "ALT_TEXT_CANCEL"));
        m_imSession.out.println("<BR>");
        box.print(m_imSession.out);
        return true;
    }

    /**
     * Removes every character at or below space first, so " java script:x" is judged as
     * "javascript:x", whose scheme is neither http nor https and returns false.
     */
    static boolean isNavigableURI(String uri) {
        StringBuilder sb= new StringBuilder();
        for (char c : uri.toCharArray())
            if (c > ' ')
                sb.append(c);
        String s= sb.toString();
        int colon= s.indexOf(':');
        if (colon < 0)
            return true;
        // A '/', '?' or '#' before the first colon means the colon lies in a path, query or
        // fragment of a relative URI, as in "/a?b:c", which counts as navigable.
        for (int i= 0; i < colon; i++) {
            char c= s.charAt(i);
            if (c == '/' || c == '?' || c == '#')
                return true;
        }
        String scheme= s.substring(0, colon);
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Counts studies with problems, not problem messages.
     */
    public int getNumberOfProblemStudies() { return m_studyProblem.size(); }

    /**
     * Returns false as soon as two studies have different owner devices. When all are local
     * ("NULL") it returns true; otherwise the shared device answers the call.
     */
    public static Boolean checkStudyOwners(RMISubstitute.RMIContext context, Vector<String> studies) throws ClassNotFoundException, SQLException, IMException, java.io.IOException {
        String lastDevice= null;
        for (String uid : studies) {
            StoreState state= new StoreState(uid);
            state.load();
            String destDevice= state.getOwnerDevice();
            if (lastDevice == null)
                lastDevice= destDevice;
            else if (!lastDevice.equals(destDevice))
                return false;
        }
        if ("NULL".equals(lastDevice))
            return true;
        return (Boolean)RMISubstitute.redirectCall(context, lastDevice, new Object[] { studies });
    }
}
