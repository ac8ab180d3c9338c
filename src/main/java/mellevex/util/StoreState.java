package mellevex.util;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Where a study is stored: the device that owns it.
 */
public class StoreState {
	private final String m_uid;
	private String m_ownerDevice;

	public StoreState(String uid) {
		m_uid = uid;
	}

	/**
	 * Reads the study's row.
	 *
	 * @throws IMException when the study is not in the study table
	 */
	public void load() throws SQLException, IMException {
		// The table name comes from the STUDYTBL setting and is concatenated, since a placeholder
		// can only bind values. Closing the statement also closes the ResultSet.
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT OWNERDEVICE FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE STYIUID=?")) {
			ps.setString(1, m_uid);
			ResultSet rs = ps.executeQuery();
			if (!rs.next())
				throw new IMException("Study not found: " + m_uid);
			m_ownerDevice = rs.getString(1);
		}
	}

	/**
	 * @return the device that owns the study, "NULL" for this device
	 */
	public String getOwnerDevice() {
		// A null OWNERDEVICE and a load() not yet run both give "NULL".
		return m_ownerDevice == null ? "NULL" : m_ownerDevice;
	}
}
