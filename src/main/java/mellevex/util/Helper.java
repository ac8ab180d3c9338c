/*
 * Static helpers used across the program: logging to the "mellevex" logger, UTF-8 URL, HTML and
 * SQL-literal escaping, UTF-8 file reading and writing, running an external command, day
 * formatting, a counter and string forms of throwables, arrays and properties. The only shared
 * state is the logger and the atomic counter, so the calls need no order.
 */
package mellevex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Small helpers shared by the whole program.
 */
public class Helper {
	private static final Logger LOG = Logger.getLogger("mellevex");
	private static final AtomicLong COUNTER = new AtomicLong();

	public static void DEBUG(String msg) {
		LOG.fine(msg);
	}

	public static void DEBUG(String tag, String msg) {
		LOG.fine(tag + ": " + msg);
	}

	public static void ERRORLOG(String tag, String msg) {
		LOG.log(Level.SEVERE, tag + ": " + msg);
	}

	public static String URLEncode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	public static String URLDecode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	public static String htmlEncode(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length());
		// Each of the five characters becomes an entity, e.g. <a href='x'> becomes &lt;a
		// href=&#39;x&#39;&gt;; null gives "".
		for (char c : s.toCharArray()) {
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Escapes a value for a quoted SQL string literal.
	 */
	public static String sqlEncode(String s) {
		// Example: a\b'c becomes a\\b''c, with each backslash and each single quote doubled.
		return s.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Replaces every occurrence of the literal text from.
	 */
	public static String replace(String s, String from, String to) {
		return s.replace(from, to);
	}

	public static String readTextFile(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}

	public static void writeTextFile(String path, String text) {
		try {
			Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Runs a command, waits for it and collects its output (standard error included).
	 */
	public static RunCommandResult runCommandEx(String[] cmd) {
		try {
			// Standard error joins standard output, and the output is read to its end before
			// waitFor, so the command cannot stall on a full pipe.
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = p.getInputStream()) {
				in.transferTo(out);
			}
			return new RunCommandResult(p.waitFor(), out.toString(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// A failure to start or read gives exit code -1 with the exception text as output.
			return new RunCommandResult(-1, e.toString());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			// The interrupt flag is set again so that callers still see the interruption.
			return new RunCommandResult(-1, e.toString());
		}
	}

	/**
	 * @return the day as yyyyMMdd
	 */
	public static String calcDayStr(GregorianCalendar cal) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		// The day is taken in the calendar's own time zone, not the JVM default.
		f.setTimeZone(cal.getTimeZone());
		return f.format(cal.getTime());
	}

	/**
	 * @return a number that rises by one each call
	 */
	public static long getCounter() {
		return COUNTER.incrementAndGet();
	}

	public static String throwable2String(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static String array2String(Object[] a) {
		return Arrays.toString(a);
	}

	public static String toString(Properties p) {
		// A TreeMap sorts the keys, so equal properties always print alike, e.g. {a=1, b=2}.
		return new TreeMap<>(p).toString();
	}
}
