package mellevex.imsession;

import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The running installation: its database and its configuration files.
 */
public class IMEnv extends IMEnvBase {
	/**
	 * Built once when the class loads, so a later change of CONF is not seen here.
	 */
	public static final String GUI_CONF = getEnv("CONF") + "/gui.conf";

	private static Connection s_db;

	/**
	 * The shared connection; callers never close it. It is opened again when it was closed.
	 */
	public static synchronized Connection getDB() throws SQLException {
		// Synchronized so that all callers share one connection. A connection that fails isValid
		// within 2 seconds is replaced by a new one.
		if (s_db == null || !s_db.isValid(2))
			s_db = DriverManager.getConnection(getEnv("DB_URL"), getEnv("DB_USER"), getEnv("DB_PASSWORD"));
		return s_db;
	}

	/**
	 * @return the value of key in the properties file, null when the file or the key is missing
	 */
	public static String getConfigProperty(String file, String key) {
		// A missing file gives null, so the three-argument form falls back to its default.
		if (!new File(file).exists())
			return null;
		// The file is read again on every call; nothing is cached.
		IMProperties p = new IMProperties();
		p.recRead(file);
		return p.getProperty(key);
	}

	public static String getConfigProperty(String file, String key, String defaultValue) {
		String value = getConfigProperty(file, key);
		return value == null ? defaultValue : value;
	}

	public static void debugLog(String msg) {
		Helper.DEBUG("IMEnv", msg);
	}
}
