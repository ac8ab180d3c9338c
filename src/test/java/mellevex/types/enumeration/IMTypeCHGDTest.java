/*
 * Tests isIndicatedAsChanged in each presentation mode over four Dcstudy rows, writing an x for
 * each row it indicates; the saved mode is set back at the end.
 */
package mellevex.types.enumeration;

import static mellevex.types.enumeration.IMTypeCHGD.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import mellevex.TestPage;

import org.junit.jupiter.api.Test;

class IMTypeCHGDTest {
	static final String P = "6.6.chgd.";

	@Test
	void viewedStudiesAreIndicatedAsTheModeInGuiConfSays() throws Throwable {
		String old = getChangedPresentation();
		String[] changed = { "None", "Changed", "New", "New" };
		int[] mainst = { 10, 10, 10, 0 };
		// NEWONLY marks only row 2 (New with MAINST 10), not row 3, whose MAINST is 0; ANYCHANGE
		// also marks the Changed row 1.
		String[][] expected = { { NONE, "----" }, { NEWONLY, "--x-" }, { ANYCHANGE, "-xx-" } };
		try {
			for (int i = 0; i < changed.length; i++)
				TestPage.sql("INSERT INTO Dcstudy (STYIUID, CHANGED, MAINST) VALUES (?, ?, ?)", P + i, changed[i], mainst[i]);
			for (String[] e : expected) {
				setChangedPresentation(e[0]);
				assertEquals(e[0], getChangedPresentation());
				String got = "";
				for (int i = 0; i < changed.length; i++)
					got += isIndicatedAsChanged(P + i) ? "x" : "-";
				assertEquals(e[1], got, e[0]);
			}
			// leftOpen must count nothing left open by a single call.
			assertEquals(0, TestPage.leftOpen(() -> isIndicatedAsChanged(P + 0)));
		} finally {
			setChangedPresentation(old);
			TestPage.sql("DELETE FROM Dcstudy WHERE STYIUID LIKE ?", P + "%");
		}
	}
}
