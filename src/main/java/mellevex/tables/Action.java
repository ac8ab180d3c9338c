package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

/**
 * An action offered in a row of a table (a button, a link, a choice).
 */
public abstract class Action {
	/**
	 * Prints the action for one row.
	 * @param value the row's value of the field of the action's cell
	 */
	public abstract void print(IMSession ses, String value) throws IOException;
}
