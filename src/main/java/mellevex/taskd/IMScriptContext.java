package mellevex.taskd;

/**
 * The context change message that a task runs for: its type and data.
 */
public class IMScriptContext {
	/**
	 * Both fields are final and set only by the constructor; either may be null.
	 */
	public final String m_msgType;
	public final String m_msgData;

	public IMScriptContext(String msgType, String msgData) {
		m_msgType = msgType;
		m_msgData = msgData;
	}
}
