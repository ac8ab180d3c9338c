// Stand-in for the collection of the logs of all devices: it visits this device alone.
package mellevex.dotcom;

import mellevex.imsession.IMSession;
import mellevex.imtables.IMLogsResult;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;

import java.io.IOException;
import java.util.List;

/**
 * Runs the log command on each device and joins their outputs.
 */
public class GetLogsTraversal {
	private final List<?> m_args;

	/**
	 * @param args the command and its arguments (viewlog.sh -s ... -e ...)
	 */
	public GetLogsTraversal(List<?> args) {
		m_args = args;
	}

	/**
	 * @return "DEVICE=&lt;id&gt;", "LastTime: &lt;start yyyyMMdd_HHmmss&gt;" and the command's output
	 * @throws IOException when the command fails
	 */
	public String doAndCall(IMSession session) throws Exception {
		int s = m_args.indexOf("-s");
		if (s < 0 || s + 1 >= m_args.size())
			throw new IOException("No start time (-s) in " + m_args);
		String start = IMLogsResult.unTailorDTString(String.valueOf(m_args.get(s + 1)));
		if (start.length() == 8)
			start += "_000000";
		String[] cmd = m_args.stream().map(String::valueOf).toArray(String[]::new);
		RunCommandResult rc = Helper.runCommandEx(cmd);
		if (rc.getExitCode() != 0)
			throw new IOException("The command " + Helper.array2String(cmd) + " returned " + rc);
		return "DEVICE=" + DotcomConfig.selfId() + "\nLastTime: " + start + "\n" + rc.getOutput();
	}
}
