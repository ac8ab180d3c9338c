package mellevex;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

import org.junit.jupiter.api.function.Executable;

/**
 * A page for the tests: its request (parameters and the signed-on user), what it prints, and rows
 * put into the database.
 */
public class TestPage extends JspWriter {
	private final Map<String, List<String>> m_params = new HashMap<>();
	private final StringWriter m_text = new StringWriter();
	private final PrintWriter m_out = new PrintWriter(m_text);
	public final HttpServletRequest request;

	/** @param nameValues parameter names and values, one after the other; a name may repeat */
	public TestPage(String user, String... nameValues) {
		// Buffer size 0 and auto-flush; getRemaining() reports this 0.
		super(0, true);
		// nameValues must have even length; a name without a value throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < nameValues.length; i += 2)
			m_params.computeIfAbsent(nameValues[i], k -> new ArrayList<>()).add(nameValues[i + 1]);
		request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, m, a) -> {
					// Every call with arguments looks up its first argument as a parameter name;
					// getRemoteUser has none.
					List<String> v = a == null ? null : m_params.get(a[0]);
					switch (m.getName()) {
					case "getRemoteUser": return user;
					// A repeated name gives its first value here and all of them, in order, from
					// getParameterValues.
					case "getParameter": return v == null ? null : v.get(0);
					case "getParameterValues": return v == null ? null : v.toArray(new String[0]);
					// Every other request method returns null; one with a primitive result throws
					// NullPointerException when called.
					default: return null;
					}
				});
	}

	public IMSession session() {
		return new IMSession(request, this);
	}

	public String text() {
		// Flushes so the text holds all that was printed so far.
		m_out.flush();
		return m_text.toString();
	}

	/** Runs an SQL statement with its values as parameters. */
	public static void sql(String sql, Object... values) throws SQLException {
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			ps.executeUpdate();
		}
	}

	/** @return the first column of the rows of a query, with its values as parameters */
	public static List<String> column(String sql, Object... values) throws SQLException {
		List<String> result = new ArrayList<>();
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					result.add(rs.getString(1));
			}
		}
		return result;
	}

	/** @return the UIDs, without the prefix, of the studies with that UID prefix that meet the SQL condition */
	public static Set<String> studies(String condition, String prefix) throws SQLException {
		Set<String> uids = new HashSet<>();
		// The condition is pasted into the SQL. The prefix is bound as a LIKE pattern, so '%' or
		// '_' in it act as wildcards.
		for (String uid : column("SELECT STYIUID FROM Dcstudy WHERE " + condition + " AND STYIUID LIKE ?", prefix + "%"))
			uids.add(uid.substring(prefix.length()));
		return uids;
	}

	/** Waits up to ten seconds for a back-end script to make the condition true. */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		// At most 100 sleeps of 100 ms, then one last check, so the condition runs up to 101
		// times.
		for (int i = 0; i < 100 && !condition.call(); i++)
			Thread.sleep(100);
		return condition.call();
	}

	/** @return how many of the statements that the job prepares on the shared connection it leaves open */
	public static int leftOpen(Executable job) throws Throwable {
		// The count only covers statements prepared on the connection that IMEnv.getDB() reads
		// from s_db.
		Field field = IMEnv.class.getDeclaredField("s_db");
		field.setAccessible(true);
		// The real connection is taken before the swap: the proxy delegates to it and the finally
		// block puts it back.
		Connection db = IMEnv.getDB();
		Set<Object> open = new HashSet<>();
		field.set(null, Proxy.newProxyInstance(TestPage.class.getClassLoader(), new Class<?>[] { Connection.class }, (p, m, a) -> {
			Object statement = invoke(m, db, a);
			// Only PreparedStatement results are tracked; every other result is returned
			// unwrapped.
			if (!(statement instanceof PreparedStatement))
				return statement;
			open.add(statement);
			return Proxy.newProxyInstance(TestPage.class.getClassLoader(), new Class<?>[] { PreparedStatement.class }, (p2, m2, a2) -> {
				// Only close() removes a statement; one closed by some other path still counts as
				// open.
				if (m2.getName().equals("close"))
					open.remove(statement);
				return invoke(m2, statement, a2);
			});
		}));
		try {
			job.execute();
		} finally {
			// Restored even when the job throws, so later tests use the real connection; the job's
			// exception still propagates.
			field.set(null, db);
		}
		return open.size();
	}

	static Object invoke(Method m, Object target, Object[] args) throws Throwable {
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			// Unwrapping lets the caller see the SQLException of the real object, not an
			// InvocationTargetException.
			throw e.getCause();
		}
	}

	public void write(char[] b, int off, int len) { m_out.write(b, off, len); }
	public void newLine() { m_out.println(); }
	public void print(boolean b) { m_out.print(b); }
	public void print(char c) { m_out.print(c); }
	public void print(int i) { m_out.print(i); }
	public void print(long l) { m_out.print(l); }
	public void print(float f) { m_out.print(f); }
	public void print(double d) { m_out.print(d); }
	public void print(char[] s) { m_out.print(s); }
	public void print(String s) { m_out.print(s); }
	public void print(Object o) { m_out.print(o); }
	public void println() { m_out.println(); }
	public void println(boolean b) { m_out.println(b); }
	public void println(char c) { m_out.println(c); }
	public void println(int i) { m_out.println(i); }
	public void println(long l) { m_out.println(l); }
	public void println(float f) { m_out.println(f); }
	public void println(double d) { m_out.println(d); }
	public void println(char[] s) { m_out.println(s); }
	public void println(String s) { m_out.println(s); }
	public void println(Object o) { m_out.println(o); }
	public void clear() { m_text.getBuffer().setLength(0); }
	public void clearBuffer() { clear(); }
	public void flush() { m_out.flush(); }
	public void close() { m_out.close(); }
	public int getRemaining() { return bufferSize; }
}
