package mellevex.util;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The study locks (table Dclock): one owner a study.
 */
public class IMLock {
	/**
	 * Runs a lock operation for the session's regID:
	 * "IsLocked" (IMLock=OK, IMLockOwner and IMLockAge in seconds when another owner holds the study, else IMLock=NO),
	 * "Break" (needs right "1"; takes the lock whoever holds it; IMLock=OK),
	 * "Unlock" (releases the session's own lock; IMLock=OK when released, else NO).
	 *
	 * @return out, or null when the operation failed
	 */
	public static Properties lockStudy(IMSession session, String studyUid, String op, Properties out) {
		try {
			if ("IsLocked".equals(op)) {
				try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
						"SELECT OWNER, TIMESTAMPDIFF(SECOND, LOCKTIME, NOW()) FROM Dclock WHERE STYIUID=?")) {
					ps.setString(1, studyUid);
					ResultSet rs = ps.executeQuery();
					// A lock held by this session's own regID counts as not locked.
					boolean locked = rs.next() && !rs.getString(1).equals(session.regID);
					out.setProperty("IMLock", locked ? "OK" : "NO");
					if (locked) {
						out.setProperty("IMLockOwner", rs.getString(1));
						out.setProperty("IMLockAge", rs.getString(2));
					}
				}
			} else if ("Break".equals(op)) {
				// contains is a substring test, so any rights string with the character 1 passes;
				// a refused break returns null, not NO.
				if (session.regRights == null || !session.regRights.contains("1"))
					return null;
				// REPLACE hands the study's row to this session with a fresh LOCKTIME, whoever
				// owned it; this relies on STYIUID being unique in Dclock.
				try (PreparedStatement ps = IMEnv.getDB().prepareStatement("REPLACE INTO Dclock (STYIUID, OWNER, LOCKTIME) VALUES (?, ?, NOW())")) {
					ps.setString(1, studyUid);
					ps.setString(2, session.regID);
					ps.executeUpdate();
					out.setProperty("IMLock", "OK");
				}
			} else if ("Unlock".equals(op)) {
				// The owner condition lets a session release only its own lock; NO when no row was
				// deleted.
				try (PreparedStatement ps = IMEnv.getDB().prepareStatement("DELETE FROM Dclock WHERE STYIUID=? AND OWNER=?")) {
					ps.setString(1, studyUid);
					ps.setString(2, session.regID);
					out.setProperty("IMLock", ps.executeUpdate() > 0 ? "OK" : "NO");
				}
			} else {
				Helper.ERRORLOG("IMLock", "Unknown operation " + op);
				return null;
			}
			return out;
		} catch (SQLException e) {
			// Errors return null; out may already hold properties set before the failure.
			Helper.ERRORLOG("IMLock", op + " " + studyUid + ": " + Helper.throwable2String(e));
			return null;
		}
	}
}
