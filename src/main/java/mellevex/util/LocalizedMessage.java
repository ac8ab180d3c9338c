package mellevex.util;

import java.io.IOException;
import java.io.InputStream;
import java.text.Format;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * The texts of the user interface, read from mellevex/util/messages.properties.
 */
public class LocalizedMessage {
	private static final Properties m_messages = new Properties();

	static {
		// The name resolves next to this class, in mellevex/util. Without the file, m_messages
		// stays empty and every lookup gives back its key.
		try (InputStream in = LocalizedMessage.class.getResourceAsStream("messages.properties")) {
			if (in != null)
				m_messages.load(in);
		} catch (IOException e) {
			Helper.ERRORLOG("LocalizedMessage", Helper.throwable2String(e));
		}
	}

	/**
	 * @return the text of key, the key itself when it has none
	 */
	public static String getSimpleMessage(String key) {
		return m_messages.getProperty(key, key);
	}

	/**
	 * @param key "FIELD_" and a field ID
	 * @return the label of the field, the field ID when it has none
	 */
	public static String getLocalFieldName(String key) {
		String text = m_messages.getProperty(key);
		if (text != null)
			return text;
		// Example: "FIELD_PATNAME" without a text gives "PATNAME"; 6 is the length of "FIELD_".
		// Any other key without a text comes back unchanged.
		return key.startsWith("FIELD_") ? key.substring(6) : key;
	}

	/**
	 * The text of key as a MessageFormat pattern filled with values.
	 *
	 * @param formats the format of each argument (null or a null element: the default one)
	 * @param html true when the values are HTML and inserted as given; false HTML-encodes them
	 */
	public static String getCompoundMessage(String key, Format[] formats, Object[] values, boolean html) {
		MessageFormat mf = new MessageFormat(getSimpleMessage(key));
		for (int i = 0; formats != null && i < formats.length; i++)
			mf.setFormatByArgumentIndex(i, formats[i]);
		// The copy keeps the caller's array unchanged by the encoding. Only String values are
		// encoded; numbers and dates go to their Format as they are.
		Object[] args = values.clone();
		for (int i = 0; !html && i < args.length; i++)
			if (args[i] instanceof String)
				args[i] = Helper.htmlEncode((String) args[i]);
		return mf.format(args);
	}
}
