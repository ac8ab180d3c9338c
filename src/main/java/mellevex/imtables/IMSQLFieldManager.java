package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;

/**
 * The fields of some tables as the database's fields and types tables define them. They are
 * read on first use (again on a later use when reading failed).
 */
public class IMSQLFieldManager extends IMBaseFieldManager {
	private final String m_fieldsTbl;
	private final String m_typesTbl;
	private final String[] m_tables;
	private boolean m_loaded;

	/**
	 * @param fieldsTbl the fields table (field ID, table, column, type ID)
	 * @param typesTbl the types table (type ID, type name)
	 * @param tables the tables whose fields are managed
	 */
	public IMSQLFieldManager(String fieldsTbl, String typesTbl, String[] tables) {
		m_fieldsTbl = fieldsTbl;
		m_typesTbl = typesTbl;
		m_tables = tables;
	}

	/**
	 * Synchronized so concurrent first uses load once and never read a half-filled map.
	 */
	protected synchronized String[] field(String field) {
		if (!m_loaded)
			load();
		return super.field(field);
	}

	private void load() {
		// One "?" per managed table: two tables give in (?,?).
		String sql = "select f.FIELDID, f.COLNAME, t.TYPENAME from " + m_fieldsTbl + " f join " + m_typesTbl
				+ " t on f.TYPEID = t.TYPEID where f.TBLNAME in (" + String.join(",", Collections.nCopies(m_tables.length, "?")) + ")";
		try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(sql)) {
			for (int i = 0; i < m_tables.length; i++)
				stmt.setString(i + 1, m_tables[i]);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next())
					addField(rs.getString(1), rs.getString(2), rs.getString(3));
			}
			// Set only after all rows are read. On an SQL error it stays false, so the next lookup
			// retries; rows already added stay and are replaced on the retry.
			m_loaded = true;
		} catch (SQLException e) {
			Helper.ERRORLOG("IMSQLFieldManager.load", Helper.throwable2String(e));
		}
	}
}
