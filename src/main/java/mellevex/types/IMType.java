package mellevex.types;

import mellevex.exception.IMException;
import mellevex.filters.IMFilterString;
import mellevex.filters.IMFilterStringPart;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * The type of a field: how its values show, match filters and become SQL conditions. This class
 * itself is the plain text type and the base of all types.
 */
public class IMType {
	/**
	 * Class names (getClass().toString()) of the types whose value is a list of codes, each
	 * followed by a backslash; the subclasses add themselves.
	 */
	public static final Set<String> STRING_ARRAY_TYPES = ConcurrentHashMap.newKeySet();

	/**
	 * Searched in this order; the first package with a matching IMType subclass wins.
	 */
	private static final String[] PACKAGES = { "mellevex.types", "mellevex.types.enumeration",
			"mellevex.types.string", "mellevex.types.date" };

	private static final Map<String, IMType> s_types = new ConcurrentHashMap<String, IMType>();

	/**
	 * @return the type of that (case sensitive) name
	 */
	public static IMType getTypeFor(String name) {
		return getTypeFor(name, null);
	}

	/**
	 * @param name the type name: the class IMType&lt;name&gt; in one of the types packages
	 * @param loader the class loader to look in, null for IMType's
	 * @return the cached instance of the type, a plain IMType when there is no such class
	 */
	public static IMType getTypeFor(String name, ClassLoader loader) {
		// String.valueOf turns a null name into the key "null", so null is looked up and cached
		// like any other name.
		IMType t = s_types.get(String.valueOf(name));
		if (t != null)
			return t;
		ClassLoader cl = loader == null ? IMType.class.getClassLoader() : loader;
		for (String pkg : PACKAGES) {
			try {
				// Initializing the class runs its static initializers before any instance is made.
				Class<?> c = Class.forName(pkg + ".IMType" + name, true, cl);
				// A class of that name that is no IMType is skipped, and the next package is
				// tried.
				if (IMType.class.isAssignableFrom(c)) {
					t = (IMType) c.getDeclaredConstructor().newInstance();
					break;
				}
			} catch (ClassNotFoundException e) {
				// not in this package
			} catch (ReflectiveOperationException | LinkageError e) {
				// Other failures are logged and the search goes on; a name found in no package
				// gets a plain IMType.
				Helper.ERRORLOG("IMType.getTypeFor", name + ": " + Helper.throwable2String(e));
			}
		}
		// The cache is keyed by name only, so once a name is cached the loader is no longer used
		// for it. putIfAbsent keeps the first instance when two threads resolve a name at once, so
		// all callers share one object.
		IMType old = s_types.putIfAbsent(String.valueOf(name), t == null ? new IMType() : t);
		return old == null ? s_types.get(String.valueOf(name)) : old;
	}

	/**
	 * @return the setting &lt;field&gt;.&lt;key&gt; of CONF/fields.conf, def when unset
	 */
	public static String getFieldConfProperty(String field, String key, String def) {
		return IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/fields.conf", field + "." + key, def);
	}

	protected void debug(String msg) {
		Helper.DEBUG(getClass().getName(), msg);
	}

	/**
	 * @return the text of the value ("" for null)
	 */
	public String displayText(String value) {
		return value == null ? "" : value;
	}

	/**
	 * @return the HTML of the value's text
	 */
	public String display(String value) {
		return Helper.htmlEncode(displayText(value));
	}

	/**
	 * @return the text of the value in a table column
	 */
	public String displayFieldText(String value, String field, Result res, Properties columnSettings) {
		return displayText(value);
	}

	/**
	 * @return the HTML of the value in a table column
	 */
	public String displayField(String value, String field, Result res, Properties columnSettings, IMSession ses) {
		return Helper.htmlEncode(displayFieldText(value, field, res, columnSettings));
	}

	/**
	 * Parses a filter; a filter that does not parse is taken as one literal term.
	 */
	private IMFilterString parseFilter(String filter) {
		IMFilterString fs = new IMFilterString();
		try {
			fs.parseFilterString(filter);
		} catch (IMException e) {
			debug(e.getMessage());
			try {
				// The fallback removes inner double quotes and quotes the whole filter, so a"b*
				// becomes the literal "ab*" with no wildcard.
				fs.parseFilterString("\"" + filter.replace("\"", "") + "\"");
			} catch (IMException e2) {
				debug(e2.getMessage());
			}
		}
		return fs;
	}

	private boolean isListType() {
		// getClass().toString() is "class " plus the full name, so entries of STRING_ARRAY_TYPES
		// must use that form.
		return STRING_ARRAY_TYPES.contains(getClass().toString());
	}

	/**
	 * @param filter alternatives separated by ";", "*" wildcards, "..." literals, a leading "!"
	 *               negates; null or empty matches everything
	 * @param value the value (null is taken as ""); of a list type, any element may match
	 */
	public boolean isMatching(String filter, String value, boolean caseSensitive) {
		if (filter == null || filter.length() == 0)
			return true;
		IMFilterString fs = parseFilter(filter);
		IMFilterStringPart[] parts = fs.getFilterStringParts();
		if (parts == null)
			return true;
		String v = value == null ? "" : value;
		// The whole value is always tried as well as its elements: "A\B\" is tested as itself, "A"
		// and "B" (split drops the trailing empty element).
		List<String> values = new ArrayList<String>(List.of(v));
		if (isListType())
			values.addAll(Arrays.asList(v.split("\\\\")));
		// UNICODE_CASE extends case-insensitive matching to non-ASCII letters; DOTALL lets * span
		// line breaks.
		int flags = Pattern.DOTALL | (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		boolean match = false;
		for (int i = 0; i < parts.length && !match; i++) {
			String c = parts[i].getContent(true, true);
			StringBuilder re = new StringBuilder();
			// Limit -1 keeps empty bits, so a leading or trailing * still becomes ".*": "ab*"
			// gives \Qab\E.*\Q\E. A quoted part is one literal.
			for (String bit : parts[i].isQuoted() ? new String[] { c } : c.split("\\*", -1))
				re.append(re.length() > 0 ? ".*" : "").append(Pattern.quote(bit));
			Pattern p = Pattern.compile(re.toString(), flags);
			for (String s : values)
				match |= p.matcher(s).matches();
		}
		// Alternatives are ORed; a negated filter flips the combined result.
		return match != fs.isNegated();
	}

	/**
	 * @param column the column name
	 * @param filter the filter string (see isMatching)
	 * @return the parenthesised SQL condition of the filter, "" for none
	 */
	public String filterSQLClauseAND(String column, String filter) {
		if (filter == null || filter.length() == 0)
			return "";
		IMFilterString fs = parseFilter(filter);
		IMFilterStringPart[] parts = fs.getFilterStringParts();
		if (parts == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (IMFilterStringPart part : parts) {
			String c = part.getContent(true, true);
			boolean wild = !part.isQuoted() && c.indexOf('*') != -1;
			// Backslash, % and _ are escaped before * becomes %, so a literal % stays literal:
			// "10%*" becomes "10\%%".
			String like = c.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
			if (wild)
				like = like.replace('*', '%');
			String cond;
			// A list-type term that already ends in a backslash falls through to the plain cases.
			if (isListType() && !c.endsWith("\\"))
				// a code inside the stored list "A\B\": the code followed by its backslash
				cond = column + " LIKE '" + Helper.sqlEncode("%" + like + "\\\\%") + "'";
			else if (wild)
				cond = column + " LIKE '" + Helper.sqlEncode(like) + "'";
			else
				cond = filterSQLEqualsClause(column, c);
			// Terms are ORed and each is parenthesised: column c with "a*;b" gives ((c LIKE 'a%')
			// OR (c = 'b')).
			sb.append(sb.length() > 0 ? " OR " : "").append('(').append(cond).append(')');
		}
		return (fs.isNegated() ? "NOT(" : "(") + sb + ")";
	}

	/**
	 * @return the SQL condition column = value
	 */
	protected String filterSQLEqualsClause(String column, String value) {
		return column + " = '" + Helper.sqlEncode(value) + "'";
	}

	/**
	 * @return the HTML of a SELECT named qe_&lt;wherefield&gt; offering values, value selected
	 */
	public String inputSelect(String wherefield, String value, String[] values, Properties columnSettings,
			boolean addEmpty, boolean multiple) {
		// The field name and option values are HTML-encoded; the option text goes through display,
		// so a type's display name shows while the value stays the stored one.
		StringBuilder sb = new StringBuilder("<SELECT name='qe_").append(Helper.htmlEncode(wherefield)).append("'")
				.append(multiple ? " MULTIPLE>\n" : ">\n");
		if (addEmpty)
			sb.append("<OPTION value=''></OPTION>\n");
		// values and its elements must not be null; selection needs an exact, case-sensitive
		// match.
		for (String v : values)
			sb.append("<OPTION value='").append(Helper.htmlEncode(v)).append("'")
					.append(v.equals(value) ? " selected>" : ">").append(display(v)).append("</OPTION>\n");
		return sb.append("</SELECT>\n").toString();
	}
}
