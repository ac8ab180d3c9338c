package mellevex.taskd;

import java.util.Properties;

/**
 * A task of the task daemon: its arguments are key=value pairs.
 */
public abstract class IMScript {
	/**
	 * Puts each key=value argument into cmd.
	 *
	 * @return false when there is no argument or one lacks '='
	 */
	protected boolean parseArguments(String[] args, Properties cmd) {
		if (args == null || args.length == 0)
			return false;
		for (String arg : args) {
			// Only the first '=' splits: "a=b=c" gives key "a" and value "b=c", and "=x" gives an
			// empty key.
			int eq = arg.indexOf('=');
			if (eq < 0)
				return false;
			// A key given twice keeps its last value; pairs parsed before a failing argument stay
			// in cmd.
			cmd.setProperty(arg.substring(0, eq), arg.substring(eq + 1));
		}
		return true;
	}

	protected String getProperty(String key, Properties command) {
		return command.getProperty(key);
	}

	/**
	 * Runs the task.
	 *
	 * @return the exit code
	 */
	protected abstract int runCommand(Properties command, int delayTime_min, IMScriptContext context);
}
