/*
 * Tests IMTypeBRDS: cummulate packs codes into one list in which each code ends with a backslash,
 * the list is shown with semicolons, and filterSQLClauseAND selects Dcstudy rows, inserted under
 * prefix P, by the codes in that list.
 */
package mellevex.types.enumeration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import mellevex.TestPage;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class IMTypeBRDSTest {
	static final String P = "6.6.brds.";
	final IMTypeBRDS type = new IMTypeBRDS();

	Set<String> select(String filter) throws Exception {
		return TestPage.studies(type.filterSQLClauseAND("BIRADS", filter), P);
	}

	@Test
	void storesCodesAsABackslashListAndShowsThemWithSemicolons() {
		// Known codes of one character get an underscore pad, so for "4", "4B" and "x" the stored
		// text is 4_\4B\-_\.
		assertEquals("4_\\4B\\-_\\", IMTypeBRDS.cummulate(List.of("4", "4B", "x")));
		assertEquals("4;4B", type.displayFieldText("4_\\4B\\", "BRDS", null, null));
	}

	@Test
	void withoutAKnownCodeTheListIsEmpty() {
		for (List<String> codes : Arrays.asList(null, List.<String>of(), List.of("x", "y")))
			assertEquals("-_\\", IMTypeBRDS.cummulate(codes));
	}

	@Test
	void filtersSelectStudiesByTheCodesInTheirList() throws Exception {
		String[] birads = { "4_\\", "4B\\", "4A\\", "5_\\4_\\", "-_\\" };
		try {
			for (int i = 0; i < birads.length; i++)
				TestPage.sql("INSERT INTO Dcstudy (STYIUID, BIRADS) VALUES (?, ?)", P + "abcde".charAt(i), birads[i]);
			// The filter 4;4B picks a and b, and d, whose list holds 5 and 4, but not c with 4A;
			// !empty leaves out only e.
			assertEquals(Set.of("a", "b", "d"), select("4;4B"));
			assertEquals(Set.of("a", "b", "c", "d"), select("!empty"));
			select("\"4"); // unbalanced quote: still a condition that runs
		} finally {
			TestPage.sql("DELETE FROM Dcstudy WHERE STYIUID LIKE ?", P + "%");
		}
	}
}
