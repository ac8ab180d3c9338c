package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A program's log. A file LOG_HOME/&lt;facility&gt;.log stands in for the system log daemon.
 */
public class Syslog {
	private final String m_ident;
	private final int m_maxLevel;
	private final String m_facility;

	public Syslog(String ident, int maxLevel, String facility) {
		m_ident = ident;
		m_maxLevel = maxLevel;
		m_facility = facility;
	}

	/**
	 * Appends "yyyy-MM-dd HH:mm:ss ident[level]: msg" when level is at most the maximum level.
	 */
	public void syslog(int level, String msg) {
		if (level > m_maxLevel)
			return;
		// A new SimpleDateFormat on each call, because that class is not thread-safe and can't be
		// shared.
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + m_ident + "[" + level + "]: " + msg + "\n";
		try {
			// The lock covers every Syslog in this JVM, so lines of two instances don't
			// interleave; writers in other processes are not covered.
			synchronized (Syslog.class) {
				Files.write(Paths.get(IMEnvBase.getEnv("LOG_HOME"), m_facility + ".log"), line.getBytes(StandardCharsets.UTF_8),
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			}
		} catch (IOException e) {
			Helper.ERRORLOG("Syslog", Helper.throwable2String(e));
		}
	}

	/**
	 * Undoes the percent-encoding of a logged value: %XX sequences are UTF-8 bytes; '+' stays.
	 */
	public static String fromLogValue(String v) {
		StringBuilder sb = new StringBuilder();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < v.length(); i++) {
			// A '%' needs two more characters after it. "%zz" or a '%' in the last two places
			// stays literal.
			int hi = v.charAt(i) == '%' && i + 2 < v.length() ? Character.digit(v.charAt(i + 1), 16) : -1;
			int lo = hi < 0 ? -1 : Character.digit(v.charAt(i + 2), 16);
			if (lo >= 0) {
				// Bytes are collected and decoded together so that multi-byte characters stay
				// whole. Example: "%C3%A9" collects C3 A9 and gives "é" when a plain character or
				// the end flushes them.
				bytes.write(hi * 16 + lo);
				i += 2;
				continue;
			}
			sb.append(bytes.toString(StandardCharsets.UTF_8)).append(v.charAt(i));
			bytes.reset();
		}
		return sb.append(bytes.toString(StandardCharsets.UTF_8)).toString();
	}
}
