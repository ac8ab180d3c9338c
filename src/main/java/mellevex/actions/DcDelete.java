package mellevex.actions;

import mellevex.imtables.IMBaseFieldManager;

/**
 * The deletion of objects; holds the field manager of its purge selector.
 */
public class DcDelete {
	/** The purge selector's fields: the objects' SOP class and series date. */
	public static class PurgeSelectorFieldManager extends IMBaseFieldManager {
		public PurgeSelectorFieldManager() {
			// Arguments are field ID, database column and type name, in the order
			// IMBaseFieldManager.addField takes them.
			addField("SPID", "SOPCLUID", "SPID");
			addField("SRDT", "SERDATE", "Date");
		}
	}
}
