package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * The studies matching the descriptor's filters, with the columns of its params; each row also
 * holds the study UID as SYUI.
 */
public class WorklistResult extends Result {
	private static final String STUDYTBL = IMEnvBase.getEnv("STUDYTBL");

	/**
	 * Reads the studies; a database error is logged and leaves no rows. The flags are options of
	 * the full worklist, which this result does not offer.
	 */
	public WorklistResult(IMSession ses, TableDescriptor descriptor, boolean flag1, boolean flag2) {
		FieldManager fm = descriptor.getFieldManager();
		String[] fields = descriptor.getTableParams().getColumns();
		// STYIUID comes first, so field i is read from result column i + 2.
		StringBuilder sql = new StringBuilder("select STYIUID");
		for (String field : fields)
			sql.append(", ").append(column(fm, field));
		sql.append(" from ").append(STUDYTBL);
		// The first condition gets "where", each later one "and".
		String and = " where ";
		Properties filters = descriptor.getFilters();
		for (String field : filters.stringPropertyNames()) {
			// Each type turns its filter into SQL. A type returning "" adds no condition.
			String clause = fm.getType(field).filterSQLClauseAND(column(fm, field), filters.getProperty(field));
			if (clause.length() > 0) {
				sql.append(and).append(clause);
				and = " and ";
			}
		}
		// Only the statement and result set are closed; the shared connection stays open.
		try (Statement stmt = IMEnv.getDB().createStatement(); ResultSet rs = stmt.executeQuery(sql.toString())) {
			while (rs.next()) {
				Properties row = new Properties();
				row.setProperty("SYUI", rs.getString(1));
				for (int i = 0; i < fields.length; i++) {
					String value = rs.getString(i + 2);
					// A SQL NULL leaves the field unset, since Properties rejects null values.
					if (value != null)
						row.setProperty(fields[i], value);
				}
				m_rows.add(row);
			}
		} catch (SQLException e) {
			// The SQL text is logged with the error. Rows read before the failure stay.
			Helper.ERRORLOG("WorklistResult", sql + ": " + Helper.throwable2String(e));
		}
	}

	private static String column(FieldManager fm, String field) {
		String column = fm.getColumn(field);
		// An unknown field fails at once rather than putting "null" into the SQL.
		if (column == null)
			throw new IllegalArgumentException("Unknown field " + field);
		return column;
	}

	/**
	 * @return true when the user may see the study: it is in the study table (no per-user
	 *         restriction exists); false also on a database error
	 */
	public boolean isInAccessList(String uid) {
		try (PreparedStatement stmt = IMEnv.getDB().prepareStatement("select 1 from " + STUDYTBL + " where STYIUID = ?")) {
			stmt.setString(1, uid);
			try (ResultSet rs = stmt.executeQuery()) {
				// Any row means the study is visible. The UID is a bound parameter.
				return rs.next();
			}
		} catch (SQLException e) {
			Helper.ERRORLOG("WorklistResult.isInAccessList", Helper.throwable2String(e));
			return false;
		}
	}
}
