package mellevex.util;

/**
 * The exit code and the output of a finished command.
 */
public class RunCommandResult {
	private final int m_exitCode;
	private final String m_output;

	public RunCommandResult(int exitCode, String output) {
		m_exitCode = exitCode;
		m_output = output;
	}

	public int getExitCode() {
		return m_exitCode;
	}

	public String getOutput() {
		return m_output;
	}

	public String toString() {
		// Example: exit code 1 with output "x" gives "exit code 1: x".
		return "exit code " + m_exitCode + ": " + m_output;
	}
}
