/*
 * Tests IMTypeSPID: a known SOP class UID shows its name and any other value shows empty text,
 * enumValues is ordered by those names, and the purge selector's list is the full list without
 * three report UIDs.
 */
package mellevex.types.enumeration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mellevex.actions.DcDelete;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class IMTypeSPIDTest {
	final IMTypeSPID type = new IMTypeSPID();

	@Test
	void showsTheNameOfTheSopClass() {
		assertEquals("CTImageStorage", type.displayText("1.2.840.10008.5.1.4.1.1.2"));
		assertEquals("", type.displayText("1.2.3"));
		assertEquals("", type.displayText(null));
	}

	@Test
	void offersTheUidsInTheOrderOfTheirNames() {
		String[] uids = type.enumValues();
		assertTrue(type.displayText(uids[0]).length() > 0);
		// Each name must sort strictly after the one before it, so no two UIDs share a name.
		for (int i = 1; i < uids.length; i++)
			assertTrue(type.displayText(uids[i - 1]).compareTo(type.displayText(uids[i])) < 0, uids[i]);
	}

	@Test
	void thePurgeSelectorIsNotOfferedTheReports() {
		List<String> reports = List.of("1.2.826.0.1.3680043.2.93.1.0.1", "1.2.826.0.1.3680043.2.93.1.0.2",
				"1.2.840.10008.5.1.4.1.1.88.11");
		List<String> all = new ArrayList<>(List.of(type.enumValues()));
		assertTrue(all.containsAll(reports));
		all.removeAll(reports);
		// List equality also checks that removing the reports keeps the remaining order.
		assertEquals(all, List.of(type.enumValues(new DcDelete.PurgeSelectorFieldManager())));
	}
}
