/*
 * Reads installation settings: a process environment variable wins, else the defaults loaded once
 * from env.properties next to this class, where an IOException stops class initialization. After
 * either source gives a value, each ${NAME} in it is resolved by getEnv in turn, so references
 * nest.
 */
package mellevex.imsession;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Installation settings: a variable of the process environment, else the shipped defaults
 * (mellevex/imsession/env.properties), where ${NAME} stands for the setting NAME.
 */
public class IMEnvBase {
	private static final Properties DEFAULTS = new Properties();
	private static final Pattern REF = Pattern.compile("\\$\\{(\\w+)\\}");

	static {
		try (InputStream in = IMEnvBase.class.getResourceAsStream("env.properties")) {
			DEFAULTS.load(in);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static String getEnv(String name) {
		String value = System.getenv(name);
		if (value == null)
			value = DEFAULTS.getProperty(name);
		if (value == null)
			return null;
		Matcher m = REF.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(getEnv(m.group(1)))));
		m.appendTail(sb);
		return sb.toString();
	}
}
