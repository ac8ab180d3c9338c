package mellevex.imtables;

/**
 * The display properties of a worklist table: the CSS classes it uses.
 */
public class WorklistProperties {
	/**
	 * Defaults. Table uses a fresh instance when the descriptor has none.
	 */
	public String m_tableClass = "BgShadow";
	public String m_headerClass = "BgContrast";
	public String m_titleClass = "title";
	/** the class of a marker of a row's problem */
	public String m_warningClass = "warning";
}
