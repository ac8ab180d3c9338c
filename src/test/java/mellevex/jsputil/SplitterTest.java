/*
 * Tests Splitter on study 4.4.1. The study holds three images in two series, plus two objects with
 * no series: PSg4 and rep4. Each request carries the HIDDEN fields, cStudy, cOp and numbered split
 * rows, and page() saves and then loads the splitter. Rows stored by a Save request therefore
 * reach later requests that carry none. Clean runs a Clear request and deletes the study's rows by
 * PATID.
 */
package mellevex.jsputil;

import static mellevex.TestPage.column;
import static mellevex.TestPage.leftOpen;
import static mellevex.TestPage.sql;
import static mellevex.TestPage.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mellevex.TestPage;
import mellevex.util.LocalizedMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SplitterTest {
	/** The hidden fields that display() prints for the study: series, images, non-image objects. */
	static final String[] HIDDEN = { "S1", "4.4.1.1", "S2", "4.4.1.2", "O1", "img4a", "O2", "img4b", "O3", "img4c", "X1", "PSg4" };

	@BeforeEach
	void study() throws Exception {
		clean();
		// PATID split4 marks this study and any study a split creates, so clean can find them all.
		sql("INSERT INTO Dcstudy (STYIUID, PATNAME, PATID, ACCNO) VALUES ('4.4.1', 'Doe^John', 'split4', 'ACC0')");
		String insert = "INSERT INTO Dcobject (FNAME, STYIUID, SERIUID, SERNUMBER, IMNUMBER, IROWS, ICOLUMNS, NOOFFRAMES, SOPCLUID)"
				+ " VALUES (?, '4.4.1', ?, ?, ?, ?, ?, ?, ?)";
		sql(insert, "img4a", "4.4.1.1", 1, 1, 8, 8, 1, "1.2.840.10008.5.1.4.1.1.2");
		sql(insert, "img4b", "4.4.1.1", 1, 2, 8, 8, 3, "1.2.840.10008.5.1.4.1.1.2");
		sql(insert, "img4c", "4.4.1.2", 2, 1, 8, 8, 1, "1.2.840.10008.5.1.4.1.1.2");
		// These two objects have no series UID or series number.
		sql(insert, "PSg4", null, null, 1, 0, 0, 1, "1.2.840.10008.5.1.4.1.1.11.1");
		sql(insert, "rep4", null, null, 1, 0, 0, 1, "1.2.826.0.1.3680043.2.93.1.0.1");
	}

	@AfterEach
	void clean() throws Exception {
		// Clear removes the saved split rows, so no test sees rows saved by another.
		page("Clear");
		sql("DELETE FROM Dcobject WHERE STYIUID IN (SELECT STYIUID FROM Dcstudy WHERE PATID='split4')");
		sql("DELETE FROM Dclock WHERE STYIUID IN (SELECT STYIUID FROM Dcstudy WHERE PATID='split4')");
		sql("DELETE FROM Dcstudy WHERE PATID='split4'");
	}

	/** A request of split.jsp for the study with the operation and the split rows (mode, from, to, accno, reports). */
	static Splitter page(String op, String... rows) {
		return page(new TestPage("admin", with(op, rows)));
	}

	static String[] with(String op, String... rows) {
		List<String> p = new ArrayList<>(Arrays.asList(HIDDEN));
		p.addAll(List.of("cStudy", "4.4.1", "cOp", op));
		// Groups of five make rows 0, 1, 2 and so on, named splitMode0, from0, to0, accno0 and
		// reports0. Trailing values that do not fill a group are ignored.
		for (int i = 0; i < rows.length / 5; i++)
			for (int k = 0; k < 5; k++)
				p.addAll(List.of(new String[] { "splitMode", "from", "to", "accno", "reports" }[k] + i, rows[i * 5 + k]));
		return p.toArray(new String[0]);
	}

	static Splitter page(TestPage page) {
		Splitter splitter = new Splitter(page.request, null);
		// Save then load, as the page does for every request.
		splitter.save();
		splitter.load();
		return splitter;
	}

	/** The error message of the page, after the check and the header that the page prints. */
	static String errors(TestPage page) throws Exception {
		// Clearing first keeps rows saved by an earlier page out of this check.
		page("Clear");
		Splitter splitter = page(page);
		splitter.checkSplit();
		splitter.printHeaderTable(page.session(), "BgLight");
		return splitter.getErrorMsg();
	}

	static String msg(String key) {
		return LocalizedMessage.getSimpleMessage(key);
	}

	@Test
	void splitMakesAStudyForEachAccessionNumber() throws Throwable {
		// Series 1 goes to ACC1 with the reports. Series 2 and extra 1 (PSg4) go to ACC2. The
		// Split request below carries no rows and uses the saved ones.
		page("Save", "Series", "1", "1", "ACC1", "true", "Series", "2", "2", "ACC2", "false", "Extras", "1", "1", "ACC2", "false");
		TestPage page = new TestPage("admin", "cStudy", "4.4.1", "cOp", "Split");
		assertEquals(0, leftOpen(() -> assertTrue(page(page).doSplit(page.session()))));
		String objects = "SELECT o.FNAME FROM Dcobject o JOIN Dcstudy s ON s.STYIUID=o.STYIUID WHERE s.ACCNO=? AND s.PATID='split4' ORDER BY o.FNAME";
		// The split completes in the background, so the test waits until ACC2's study has objects.
		assertTrue(waitFor(() -> !column(objects, "ACC2").isEmpty()));
		List<String> acc1 = column(objects, "ACC1");
		// A name ending in "_rep4" sorts first. It is the report copied into ACC1, followed by
		// both images of series 1.
		assertEquals(List.of("img4a", "img4b"), acc1.subList(1, 3));
		assertTrue(acc1.get(0).endsWith("_rep4"), acc1.toString());
		assertEquals(List.of("img4c", "PSg4"), column(objects, "ACC2"));
		// No lock on the original study remains after the split.
		assertEquals(List.of(), column("SELECT OWNER FROM Dclock WHERE STYIUID='4.4.1'"));
	}

	@Test
	void rowsAreSavedLoadedAndCleared() throws Exception {
		// The "&" in the accession number and in cBack checks that both are HTML-encoded when
		// printed back.
		page("Save", "Series", "1", "2", "ACC1", "true", "Extras", "1", "1", "ACC&2", "false");
		// The saved rows live in a file named after the study, which Clear deletes.
		File saved = new File("/tmp/split.4.4.1_1");
		assertTrue(saved.exists());
		TestPage page = new TestPage("admin", "cStudy", "4.4.1", "cBack", "list.jsp?a=1&b=2");
		Splitter splitter = page(page);
		splitter.printHeaderTable(page.session(), "BgLight");
		assertTrue(page.text().contains("NAME=\"accno1\" value=\"ACC&amp;2\""), page.text());
		assertTrue(page.text().contains("<a href=\"list.jsp?a=1&amp;b=2\">"), page.text());
		// Row 0 was saved with reports true, so its copy box is checked.
		assertTrue(page.text().contains("id=\"chb_copyReport_0\" VALUE=\"true\" CHECKED"), page.text());
		page = new TestPage("admin", "cStudy", "4.4.1", "cOp", "Confirm");
		page(page).printHeaderTable(page.session(), "BgLight");
		assertTrue(page.text().contains("accession number ACC&amp;2; copy"), page.text());
		page("Clear");
		assertFalse(saved.exists());
	}

	@Test
	void errorMessagesTellWhatIsWrong() throws Exception {
		// Each case saves rows that break one rule, and errors returns the message that check
		// produces.
		TestPage page = new TestPage("admin", with("Save", "Series", "1", "2", "", "true", "Extras", "1", "1", "ACC2", "false"));
		assertTrue(errors(page).contains(msg("JSPUTIL_SPLITTER_ACCNO_SHOULD_NOT_BE_EMPTY")));
		// Object 1 lies in series 1, which row 0 already assigns, so it belongs to two studies.
		page = new TestPage("admin", with("Save", "Series", "1", "2", "ACC1", "true", "Object", "1", "1", "ACC2", "false", "Extras", "1", "1", "ACC2", "false"));
		assertEquals(msg("JSPUTIL_SPLITTER_ERROR_OBJECT_BELONG_MORE_THAN_ONE"), errors(page));
		// One accession number for every row would create a single study.
		page = new TestPage("admin", with("Save", "Series", "1", "2", "ACC1", "true", "Extras", "1", "1", "ACC1", "false"));
		assertEquals(msg("JSPUTIL_SPLITTER_AT_LEAST_TWO_STUDIES_CREATED"), errors(page));
		// No row takes the reports.
		page = new TestPage("admin", with("Save", "Series", "1", "2", "ACC1", "false", "Extras", "1", "1", "ACC2", "false"));
		assertEquals(msg("JSPUTIL_SPLITTER_REPORTS_NOT_ASSIGNED"), errors(page));
		// Distinct accession numbers and one row taking the reports give no error.
		page = new TestPage("admin", with("Save", "Series", "1", "2", "ACC1", "true", "Extras", "1", "1", "ACC2", "false"));
		assertNull(errors(page));
	}

	@Test
	void objectsTakeTheColourOfTheirStudy() throws Throwable {
		// Row 0 gives series 1 to ACC1, while Object 2 (img4b, also in series 1) is sent to ACC2.
		// Object 3 (img4c in series 2) goes to ACC2.
		TestPage page = new TestPage("admin", with("Save", "Series", "1", "1", "ACC1", "true", "Object", "3", "3", "ACC2", "false", "Object", "2", "2", "ACC2", "false"));
		Splitter splitter = page(page);
		assertEquals(0, leftOpen(() -> splitter.display(page)));
		String text = page.text();
		// Series 1 takes row 0's colour BgPastel1, and series 2, which no series row assigns,
		// stays BgContrast.
		assertTrue(text.contains("class=\"BgPastel1\" style=\"padding:5px; width: 6%; font-weight: bold; text-align: center;\">Series<BR>#1"), text);
		assertTrue(text.contains("class=\"BgContrast\" style=\"padding:5px; width: 6%; font-weight: bold; text-align: center;\">Series<BR>#2"), text);
		// Image 2 is claimed by two studies, so it is marked as an error row.
		assertTrue(text.contains("class=BgErrorRow><TR><TD><BR>\n<BR><h4>Image 2"), text);
		// img4c takes ACC2's colour BgPastel2 through its own Object row.
		assertTrue(text.contains("class=BgPastel2><TR><TD><BR>\n<INPUT TYPE=\"HIDDEN\" NAME=\"O3\""), text);
		// The unassigned extra object X1 is printed after the series table.
		assertTrue(text.contains("</TR></TABLE><BR>\n<INPUT TYPE=\"HIDDEN\" NAME=\"X1\""), text);
	}
}
