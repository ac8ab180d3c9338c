package mellevex.imtables;

import mellevex.imsession.IMSession;
import mellevex.tables.Action;
import mellevex.util.Helper;
import mellevex.util.HoverTable;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The choice of a merge's primary study: a cPrimary radio button a study, and for a study with
 * problems a warning sign a problem that shows the problem's message from the hover table.
 */
public class MergeAction extends Action {
	private final WorklistProperties m_properties;
	private final String m_primaryUID;
	private final Hashtable<String, Vector<String>> m_problems;
	private final HoverTable m_hoverTable;

	/**
	 * @param problems study UID -> keys of its problem messages in hoverTable
	 * @param keepReports the merge's choice of keeping reports, which the page's own control shows
	 */
	public MergeAction(WorklistProperties properties, String primaryUID, Hashtable<String, Vector<String>> problems,
			boolean keepReports, HoverTable hoverTable) {
		m_properties = properties;
		m_primaryUID = primaryUID;
		m_problems = problems;
		m_hoverTable = hoverTable;
	}

	public void print(IMSession ses, String uid) throws IOException {
		// The UID is HTML-encoded because it goes into an attribute value.
		StringBuilder sb = new StringBuilder("<INPUT type=radio name=\"cPrimary\" value=\"").append(Helper.htmlEncode(uid)).append('"');
		// A null uid never matches, so its button is not checked.
		if (uid != null && uid.equals(m_primaryUID))
			sb.append(" checked");
		sb.append('>');
		// A study without an entry in problems gets no warning sign.
		Vector<String> keys = uid == null ? null : m_problems.get(uid);
		// One sign per problem key. The hover table supplies the attributes that show that
		// problem's message.
		if (keys != null)
			for (String key : keys)
				sb.append(" <SPAN class=\"").append(m_properties.m_warningClass).append('"')
						.append(m_hoverTable.getHoverAttributes(key)).append(">&#9888;</SPAN>");
		ses.out.print(sb.toString());
	}
}
