package mellevex.jsputil;

import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Checks before a study is changed.
 */
public class EditToolbox {
	/**
	 * Returns when the study may be changed.
	 *
	 * @throws IMGeneralException when the study is read-only or missing
	 */
	public static void isStudyEditable(IMSession session, String uid, String tab, String back) throws IMGeneralException, SQLException {
		// Only READONLY = 1 blocks changes. Any other value, including NULL (which getInt reads as
		// 0), allows them.
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT READONLY FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE STYIUID=?")) {
			ps.setString(1, uid);
			ResultSet rs = ps.executeQuery();
			// A missing study also throws, so callers need not check first that it exists.
			if (!rs.next())
				throw new IMGeneralException("Study not found: " + uid);
			if (rs.getInt(1) == 1)
				throw new IMGeneralException("Study is read-only: " + uid);
		}
	}
}
