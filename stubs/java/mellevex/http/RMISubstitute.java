// Stand-in for the calls between the archive's devices: other devices are not here, so every
// call to another device fails with an IOException naming that device.
package mellevex.http;

import java.io.IOException;

/**
 * Calls of a method on another device.
 */
public class RMISubstitute {
	/** The context of a call between devices. */
	public static class RMIContext {
		// No device is reachable here: a context carries nothing.
	}

	/**
	 * Runs the static method of cls on device.
	 */
	public static Object invokeThere(RMIContext context, String device, Class<?> cls, String method, Object[] args) throws IOException {
		throw new IOException("Device " + device + " is not reachable from here (" + cls.getName() + "." + method + ")");
	}

	/**
	 * Runs the calling method again on device.
	 */
	public static Object redirectCall(RMIContext context, String device, Object[] args) throws IOException {
		throw new IOException("Device " + device + " is not reachable from here");
	}
}
