/*
 * Tests MergeStudies against the database. Three studies, 3.3.1 to 3.3.3, each have one image and
 * one object of the REPORT class. All rows under 3.3.% are removed before and after each test. A
 * merge is built from a page's cGr values and session, and merges that complete in the background
 * are polled with waitFor.
 */
package mellevex.jsputil;

import static mellevex.TestPage.column;
import static mellevex.TestPage.leftOpen;
import static mellevex.TestPage.sql;
import static mellevex.TestPage.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mellevex.TestPage;
import mellevex.util.LocalizedMessage;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MergeStudiesTest {
	/**
	 * The SOP class UID given to each study's report object. Without cKeepReports, only the
	 * primary study's report survives the merge.
	 */
	static final String REPORT = "1.2.826.0.1.3680043.2.93.1.0.1";

	@BeforeEach
	void studies() throws Exception {
		// Clean first, so rows left by an interrupted run cannot collide with the inserts.
		clean();
		for (String n : new String[] { "1", "2", "3" }) {
			sql("INSERT INTO Dcstudy (STYIUID, PATNAME, MODALITIES) VALUES (?, 'Doe^John', 'CT')", "3.3." + n);
			sql("INSERT INTO Dcobject (FNAME, STYIUID, SOPCLUID, IROWS, ICOLUMNS) VALUES (?, ?, '1.2.840.10008.5.1.4.1.1.2', 8, 8)", "img3." + n, "3.3." + n);
			sql("INSERT INTO Dcobject (FNAME, STYIUID, SOPCLUID) VALUES (?, ?, ?)", "rep3." + n, "3.3." + n, REPORT);
		}
	}

	@AfterEach
	void clean() throws Exception {
		// Dclock is cleared too, so a lock left by a failed merge does not reach the next test.
		for (String table : new String[] { "Dcstudy", "Dcobject", "Dclock" })
			sql("DELETE FROM " + table + " WHERE STYIUID LIKE '3.3.%'");
	}

	static MergeStudies merge(TestPage page) {
		// Every cGr value, in request order, becomes the list of studies to merge.
		return new MergeStudies(new Vector<String>(Arrays.asList(page.request.getParameterValues("cGr"))), page.session());
	}

	static List<String> objects(String study) throws Exception {
		return column("SELECT FNAME FROM Dcobject WHERE STYIUID=? ORDER BY FNAME", study);
	}

	@Test
	void mergeMovesTheObjectsIntoThePrimaryStudy() throws Throwable {
		TestPage page = new TestPage("admin", "cGr", "3.3.1", "cGr", "3.3.2", "cPrimary", "3.3.2");
		MergeStudies merge = merge(page);
		assertTrue(merge.checkAccessList());
		// leftOpen checks that checkMerge closes every statement it prepares on the shared
		// connection.
		assertEquals(0, leftOpen(() -> assertTrue(merge.checkMerge(new Vector<String>(), new Vector<String>()))));
		assertTrue(MergeStudies.checkStudyOwners(null, new Vector<String>(List.of("3.3.1", "3.3.2"))));
		assertTrue(merge.doMerge());
		// The merge finishes in the background, so the test polls until the source study's row is
		// gone.
		assertTrue(waitFor(() -> column("SELECT STYIUID FROM Dcstudy WHERE STYIUID='3.3.1'").isEmpty()));
		// Both images moved, but rep3.1 is gone because reports were not kept.
		assertEquals(List.of("img3.1", "img3.2", "rep3.2"), objects("3.3.2"));
		assertEquals(List.of(), column("SELECT OWNER FROM Dclock WHERE STYIUID LIKE '3.3.%'"));
	}

	@Test
	void keptReportsStayAndAMissingPrimaryFailsUnlocked() throws Exception {
		// With cKeepReports set, the source study's report moves along with its image.
		assertTrue(merge(new TestPage("admin", "cGr", "3.3.1", "cGr", "3.3.3", "cPrimary", "3.3.3", "cKeepReports", "true")).doMerge());
		assertTrue(waitFor(() -> objects("3.3.1").isEmpty()));
		assertEquals(List.of("img3.1", "img3.3", "rep3.1", "rep3.3"), objects("3.3.3"));

		// Without cPrimary the merge fails, leaves no lock behind and leaves 3.3.2's objects in
		// place.
		assertFalse(merge(new TestPage("admin", "cGr", "3.3.2", "cGr", "3.3.3")).doMerge());
		assertEquals(List.of(), column("SELECT OWNER FROM Dclock WHERE STYIUID LIKE '3.3.%'"));
		assertEquals(List.of("img3.2", "rep3.2"), objects("3.3.2"));
	}

	@Test
	void lockedAndReadOnlyStudiesAreProblems() throws Exception {
		// A lock five minutes old held by another user, plus a read-only study, make two problem
		// studies.
		sql("INSERT INTO Dclock (STYIUID, OWNER, LOCKTIME) VALUES ('3.3.2', 'Smith^Anna', NOW() - INTERVAL 5 MINUTE)");
		sql("UPDATE Dcstudy SET READONLY=1 WHERE STYIUID='3.3.3'");
		TestPage page = new TestPage("admin", "cGr", "3.3.1", "cGr", "3.3.2", "cGr", "3.3.3");
		MergeStudies merge = merge(page);
		assertFalse(merge.checkMerge(new Vector<String>(), new Vector<String>()));
		assertEquals(2, merge.getNumberOfProblemStudies());
		assertFalse(merge.printShortcutMessage());
		merge.printTable(null, false);
		String text = page.text();
		// The lock owner is shown as "Last, First" together with the lock's age in minutes.
		assertTrue(text.contains("Smith, Anna; the lock is 5 min old"), text);
		assertTrue(text.contains("'MERGE_PROBLEM_READONLY'"), text);
		assertTrue(text.contains("<TD>Doe, John</TD>"), text);
	}

	@Test
	void shortcutsOfferTheirAccessibleSources() throws Exception {
		// Setting SOURCEUID makes 3.3.3 a shortcut of 3.3.1, so the message offers a form that
		// resubmits with the source as cGr.
		sql("UPDATE Dcstudy SET SOURCEUID='3.3.1' WHERE STYIUID='3.3.3'");
		TestPage page = new TestPage("admin", "cGr", "3.3.2", "cGr", "3.3.3");
		MergeStudies merge = merge(page);
		assertFalse(merge.checkMerge(new Vector<String>(), new Vector<String>()));
		assertTrue(merge.printShortcutMessage());
		assertTrue(page.text().contains("<INPUT TYPE=\"HIDDEN\" NAME=\"cGr\" VALUE=\"3.3.1\">"), page.text());

		// When the source study does not exist, only the shortcut message is printed and no form.
		sql("UPDATE Dcstudy SET SOURCEUID='3.3.404' WHERE STYIUID='3.3.3'");
		page = new TestPage("admin", "cGr", "3.3.2", "cGr", "3.3.3");
		merge = merge(page);
		assertFalse(merge.checkMerge(new Vector<String>(), new Vector<String>()));
		assertTrue(merge.printShortcutMessage());
		assertTrue(page.text().contains(LocalizedMessage.getSimpleMessage("MERGE_PROBLEM_SHORTCUT")));
		assertFalse(page.text().contains("<FORM"), page.text());
	}

	@Test
	void studiesOutsideTheArchiveAreNotAccessible() throws Exception {
		// 3.3.404 was never inserted, so the access check fails for the whole list.
		MergeStudies merge = merge(new TestPage("admin", "cGr", "3.3.1", "cGr", "3.3.404"));
		assertFalse(merge.checkAccessList());
		assertEquals("You have no right to merge some studies", merge.getErrorMessage());
	}
}
