package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;
import java.util.Properties;

/**
 * A cell holding actions that act on the row's value of one field.
 */
public class ActionCell {
	private final String m_field;
	private final Action[] m_actions;

	public ActionCell(String field, Action[] actions) {
		m_field = field;
		m_actions = actions;
	}

	void print(IMSession ses, Properties row) throws IOException {
		// Actions print in array order; an absent field gives each of them null.
		for (Action action : m_actions)
			action.print(ses, row.getProperty(m_field));
	}
}
