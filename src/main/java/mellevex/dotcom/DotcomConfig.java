package mellevex.dotcom;

import mellevex.imsession.IMEnvBase;

/**
 * The devices of the installation.
 */
public class DotcomConfig {
	/**
	 * @return this device's ID (setting DEVICE_ID)
	 */
	public static String selfId() {
		// Null when neither the process environment nor the shipped defaults set DEVICE_ID.
		return IMEnvBase.getEnv("DEVICE_ID");
	}
}
