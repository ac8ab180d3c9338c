package mellevex.filters;

import mellevex.exception.IMException;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed filter string: alternatives separated by ";" (a ";" inside double quotes belongs to the
 * part), a leading "!" negates the whole filter, a part in double quotes is literal, "*" is a
 * wildcard elsewhere.
 */
public class IMFilterString {
	private final List<IMFilterStringPart> m_parts = new ArrayList<IMFilterStringPart>();
	private boolean m_negated;

	/**
	 * Parses s, replacing what was parsed before; null parses as "".
	 * @throws IMException on an unbalanced double quote
	 */
	public void parseFilterString(String s) throws IMException {
		m_parts.clear();
		// Trimmed before the "!" test, so " !a" parses like "!a".
		String f = s == null ? "" : s.trim();
		m_negated = f.startsWith("!");
		if (m_negated)
			f = f.substring(1);
		StringBuilder sb = new StringBuilder();
		boolean inQuotes = false, quoted = false;
		// Runs one step past the end with a virtual ';' so the last part is closed like the
		// others.
		for (int i = 0; i <= f.length(); i++) {
			char c = i < f.length() ? f.charAt(i) : ';';
			if (c == '"') {
				inQuotes = !inQuotes;
				// Marks the whole part as quoted even when the quotes wrap only some of it: a"b"c
				// gives abc, quoted. A quoted empty part ("") is kept.
				quoted = true;
			} else if (c == ';' && !inQuotes) {
				// An empty part that was not quoted is left out.
				if (quoted || sb.toString().trim().length() > 0)
					m_parts.add(new IMFilterStringPart(sb.toString(), quoted));
				sb.setLength(0);
				quoted = false;
			} else {
				sb.append(c);
			}
		}
		if (inQuotes) {
			// The parts are dropped, so isInUse is false after the error; the negation flag stays
			// as parsed.
			m_parts.clear();
			throw new IMException("Unbalanced double quote in filter: " + s);
		}
	}

	/**
	 * @return the parts, null when there is none
	 */
	public IMFilterStringPart[] getFilterStringParts() {
		return m_parts.isEmpty() ? null : m_parts.toArray(new IMFilterStringPart[0]);
	}

	/**
	 * @return true when the filter starts with "!"
	 */
	public boolean isNegated() {
		return m_negated;
	}

	/**
	 * @return true when the filter has at least one part
	 */
	public boolean isInUse() {
		return !m_parts.isEmpty();
	}

	/**
	 * @return the filter string built from the parts' current contents
	 */
	public String generateFilterString() {
		StringBuilder sb = new StringBuilder(m_negated ? "!" : "");
		for (int i = 0; i < m_parts.size(); i++) {
			IMFilterStringPart p = m_parts.get(i);
			String c = p.getContent(true, false);
			// A part holding ';' is quoted on output even if it was not, so it parses back as one
			// part.
			sb.append(i > 0 ? ";" : "").append(p.isQuoted() || c.indexOf(';') != -1 ? "\"" + c + "\"" : c);
		}
		return sb.toString();
	}
}
