/*
 * Looks up a study's SOURCEUID in the study table over the shared connection, which stays open;
 * only the statement is closed here.
 */
package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Look-ups of studies.
 */
public class StudyToolbox {
	/**
	 * @return the source study of a shortcut, else uid
	 */
	public static String getSourceStudyDB(String uid) throws SQLException {
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT SOURCEUID FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE STYIUID=?")) {
			ps.setString(1, uid);
			ResultSet rs = ps.executeQuery();
			String source = rs.next() ? rs.getString(1) : null;
			// A missing row, a null SOURCEUID or an empty one all give back uid, so a study that
			// is no shortcut maps to itself.
			return source == null || source.isEmpty() ? uid : source;
		}
	}
}
