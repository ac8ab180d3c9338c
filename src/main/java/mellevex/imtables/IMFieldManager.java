package mellevex.imtables;

import mellevex.imsession.IMEnvBase;

/**
 * The installation's field manager.
 */
public class IMFieldManager {
	/** The fields of the study and object tables; read from the database on first use. */
	public static final IMSQLFieldManager DEFAULTFIELDMANAGER = new IMSQLFieldManager(IMEnvBase.getEnv("FIELDSTBL"),
			IMEnvBase.getEnv("TYPESTBL"), new String[] { IMEnvBase.getEnv("STUDYTBL"), IMEnvBase.getEnv("OBJECTTBL") });
}
