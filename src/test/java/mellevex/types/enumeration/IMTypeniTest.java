/*
 * Tests IMTypeni normality: 10 is normal, -10 is abnormal, and 0 or no value counts as either one,
 * as the unknown-normal setting says, in display text, in conversions and in SQL filters over
 * Dcstudy rows under prefix P.
 */
package mellevex.types.enumeration;

import static mellevex.types.enumeration.IMTypeni.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import mellevex.TestPage;

import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class IMTypeniTest {
	static final String P = "6.6.ni.";
	final IMTypeni type = new IMTypeni();

	/**
	 * The setters write shared configuration, so each test's changes and rows are undone here
	 * before the next test runs.
	 */
	@AfterEach
	void restore() throws Exception {
		setUnknownNormal(true);
		setNormalByDefault(true);
		setNormalityShown(true);
		setNormalityLabel("Normal:");
		setNormalValue("Normal");
		setAbnormalValue("Alert");
		TestPage.sql("DELETE FROM Dcstudy WHERE STYIUID LIKE ?", P + "%");
	}

	@Test
	void showsNormalOrAbnormalAndUnknownAsTheSettingSays() {
		assertEquals("Normal", type.displayText("10"));
		assertEquals("Alert", type.displayText("-10"));
		assertEquals("Normal", type.displayText(null));
		setUnknownNormal(false);
		assertEquals("Alert", type.displayText("0"));
	}

	@Test
	void settersWriteGuiConfAndGettersReadItBack() {
		setNormalByDefault(false);
		setNormalityShown(false);
		setUnknownNormal(false);
		setNormalityLabel("N?");
		// An empty label, like the empty or null value below, leaves the previous setting in
		// place.
		setNormalityLabel("");
		setNormalValue("Fine");
		setNormalValue("");
		setAbnormalValue("Bad");
		setAbnormalValue(null);
		assertFalse(isNormalByDefault());
		assertFalse(isNormalityShown());
		assertFalse(isUnknownNormal());
		assertEquals("N?", getNormalityLabel());
		assertEquals("Fine", getNormalValue());
		assertEquals("Bad", getAbnormalValue());
	}

	@Test
	void convertsNamesAndCodes() {
		// MED converts to NORMAL, while an unknown name stays as it is, gets no SQL value and has
		// the numeric value 0.
		assertEquals("NORMAL", convertValue("MED"));
		assertEquals("ABNORMAL", convertValue("-10"));
		assertEquals("foo", convertValue("foo"));
		assertEquals("10", type.convertSQL("0"));
		assertNull(type.convertSQL("foo"));
		assertEquals(10, getNumeric("NORMAL"));
		assertEquals(0, getNumeric("foo"));
		assertEquals(0, getNumeric(" "));
		// Of 10 and -10, the lower status, -10, is returned.
		assertEquals("-10", getMinNormalityStatus("10", "-10"));
		setUnknownNormal(false);
		assertEquals("ABNORMAL", convertValue(""));
		assertEquals("-10", type.convertSQL(null));
	}

	@Test
	void filtersCountUnknownAndEmptyRowsAsTheSettingSays() throws Exception {
		String[] normality = { "10", "0", null, "-10" };
		for (int i = 0; i < normality.length; i++)
			TestPage.sql("INSERT INTO Dcstudy (STYIUID, NORMALITY) VALUES (?, ?)", P + i, normality[i]);
		// While unknown counts as normal, 10 selects the normal row, the 0 row and the row with no
		// value.
		assertEquals(Set.of("0", "1", "2"), select("10"));
		setUnknownNormal(false);
		// Once unknown counts as abnormal, -10 selects those last two rows along with row 3, while
		// NORMAL keeps only row 0.
		assertEquals(Set.of("1", "2", "3"), select("-10"));
		assertEquals(Set.of("0"), select("NORMAL"));
	}

	Set<String> select(String filter) throws Exception {
		return TestPage.studies(type.filterSQLClauseAND("NORMALITY", filter), P);
	}
}
