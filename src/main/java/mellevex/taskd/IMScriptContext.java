package mellevex.taskd;

/**
 * The context change message that a task runs for: its type and data.
 */
public class IMScriptContext {
	private final String m_msgType;
	private final String m_msgData;

	public IMScriptContext(String msgType, String msgData) {
		m_msgType = msgType;
		m_msgData = msgData;
	}

	public String getMsgType() {
		return m_msgType;
	}

	public String getMsgData() {
		return m_msgData;
	}
}
