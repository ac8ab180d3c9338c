package mellevex.util;

/**
 * HTML pieces for the pages' scripts.
 */
public class JSHelper {
	/**
	 * @return the HTML of a button with the localized label of labelKey and, as its tooltip, the
	 *         localized text of altKey; a disabled button is greyed and takes no clicks
	 */
	public static String getJsLocalizedButton(String labelKey, String altKey, boolean disabled) {
		// Both texts are localized, then HTML-encoded; pointer-events:none keeps a disabled button
		// from receiving clicks.
		return "<SPAN CLASS=\"Button\" TITLE=\"" + Helper.htmlEncode(LocalizedMessage.getSimpleMessage(altKey))
				+ "\" STYLE=\"display:inline-block; margin:2px; padding:2px 10px; border:2px outset #cccccc; background:#e0e0e0; "
				+ (disabled ? "color:#999999; cursor:default; pointer-events:none;" : "color:#000000; cursor:pointer;") + "\">"
				+ Helper.htmlEncode(LocalizedMessage.getSimpleMessage(labelKey)) + "</SPAN>";
	}
}
