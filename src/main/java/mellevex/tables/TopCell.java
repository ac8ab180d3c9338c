package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

/**
 * A cell printed above a table.
 */
public abstract class TopCell {
	/**
	 * Implementations write their HTML to the session's output and pass its IOException on.
	 */
	public abstract void print(IMSession ses) throws IOException;
}
