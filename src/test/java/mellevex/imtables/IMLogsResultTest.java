/*
 * Tests IMLogsResult by writing audit lines into LOG_HOME/audit.log, building the log table from
 * request parameters the way the log page does, and comparing rows reduced to "TaskDT ACTN USID".
 * The log file's earlier content is saved once before all tests and written back after them.
 * Further tests call parseLine, the date-string helpers and IMLogsResultDevice directly.
 */
package mellevex.imtables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mellevex.TestPage;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.Table;
import mellevex.tables.TableDescriptor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IMLogsResultTest {
	/**
	 * Every test overwrites this file, which is why saveLog and restoreLog wrap the whole class.
	 */
	static final Path LOG = Paths.get(IMEnvBase.getEnv("LOG_HOME"), "audit.log");
	/**
	 * Both dates are fixed once when the class loads, so fixtures and expected rows share the same
	 * day.
	 */
	static final LocalDate TODAY = LocalDate.now(), YDAY = TODAY.minusDays(1);
	/**
	 * Stays null when the log did not exist, so restoreLog deletes the file instead of writing it
	 * back.
	 */
	static byte[] saved;

	@BeforeAll
	static void saveLog() throws Exception {
		saved = Files.exists(LOG) ? Files.readAllBytes(LOG) : null;
	}

	@AfterAll
	static void restoreLog() throws Exception {
		if (saved == null)
			Files.deleteIfExists(LOG);
		else
			Files.write(LOG, saved);
	}

	/** A line of the day; rest: FileName Study Patient Modality Host Size Reserved1-3 Partial Changes Message. */
	static String line(LocalDate d, String time, String level, String action, String user, String... rest) {
		// Produces lines such as "2001 Apr 9 08:00:00 archive1 web AUDIT STUDY open u1 ...", with
		// English month names and no zero padding on the day.
		StringBuilder sb = new StringBuilder(d.format(DateTimeFormatter.ofPattern("yyyy MMM d", Locale.ENGLISH)) + " " + time
				+ " archive1 web AUDIT " + level + " " + action + " " + user);
		// Pads to exactly twelve trailing fields with "-". SIGNON passes none and gets twelve
		// dashes; values past the twelfth are dropped.
		for (int i = 0; i < 12; i++)
			sb.append(' ').append(i < rest.length ? rest[i] : "-");
		return sb.toString();
	}

	static String at(LocalDate d, String hhmmss) {
		// Gives the TaskDT form of a row, for example TODAY and "080000" become "yyyyMMdd_080000".
		return d.format(DateTimeFormatter.BASIC_ISO_DATE) + "_" + hhmmss;
	}

	static final String OPEN = line(TODAY, "08:00:00", "STUDY", "open", "u1", "-", "1.2.3", "Doe^John", "CT");
	static final String SIGNON = line(TODAY, "09:30:00", "ADMIN", "signon", "u2");
	/**
	 * The first rest field, "-75", is the FileName slot; parseLineActions shows a timestamp line
	 * reads it as a time difference in seconds.
	 */
	static final String STAMP = line(TODAY, "10:00:00", "TIME", "timestamp", "-", "-75");
	static final String DELETE = line(TODAY, "11:00:00", "STUDY", "delete", "u1", "-", "1.2.4", "Poe^Ed", "CT");
	/**
	 * The two yesterday lines are there so the tests can show that rows with no date filter come
	 * from today only.
	 */
	static final String YOPEN = line(YDAY, "09:00:00", "STUDY", "open", "u2", "-", "1.2.9", "Roe^Jane", "MR");
	static final String YSIGNON = line(YDAY, "10:00:00", "ADMIN", "signon", "u2");

	static void write(String... lines) throws Exception {
		// Replaces the whole file and ends with a newline, so the last line is complete.
		Files.writeString(LOG, String.join("\n", lines) + "\n");
	}

	/** The table as log/index.jsp builds it from the page's parameters. */
	static TableDescriptor table(IMSession s) {
		IMLogsFieldManager fm = new IMLogsFieldManager();
		Properties filters = new Properties();
		// Only non-empty parameters become filters; a missing parameter leaves the filter unset
		// rather than empty.
		for (String f : new String[] { "TaskDT", "ACTN", "TLVL", "TTYP", "USID", "PANM", "SYUI", "MODA", "FNAM", "LogServer", "Host" })
			if (s.imRequest.digUpVal(f, "").length() > 0)
				filters.setProperty(f, s.imRequest.digUpVal(f, ""));
		TableDescriptor td = new TableDescriptor("/log/index.jsp", false, false, false, false);
		td.setFieldManager(fm);
		// Defaults are set before the filters, and the result is created last, from a descriptor
		// that already holds its field manager and params.
		WorklistTableParams params = new WorklistTableParams(s, s.regID, false);
		params.setDefaults("/log/index.jsp", s);
		params.setFilters(filters);
		td.setTableParams(params);
		td.setResult(new IMLogsResult(td, s));
		return td;
	}

	/** The rows as "TaskDT ACTN USID". */
	static List<String> rows(String... params) {
		// Each call builds a fresh page, session and table, so no state carries over between
		// calls.
		return table(new TestPage("admin", params).session()).getResult().getRows().stream()
				.map(r -> r.getProperty("TaskDT") + " " + r.getProperty("ACTN") + " " + r.getProperty("USID")).collect(Collectors.toList());
	}

	static final String R_OPEN = at(TODAY, "080000") + " open u1", R_SIGNON = at(TODAY, "093000") + " signon u2",
			R_STAMP = at(TODAY, "100000") + " timestamp -", R_DELETE = at(TODAY, "110000") + " delete u1";

	@Test
	void withoutFilterTodaysLinesInTimeOrder() throws Exception {
		// The lines are written out of order, and yesterday's lines are mixed in, so the
		// assertions check both the sorting and the default day.
		write(YOPEN, DELETE, SIGNON, YSIGNON, OPEN);
		TestPage page = new TestPage("admin");
		IMSession s = page.session();
		TableDescriptor td = table(s);
		// Printing the table is what fills page.text() with the HTML cells checked below.
		new Table(td).printTableWithoutPageNavigation(s);
		List<Properties> rows = td.getResult().getRows();
		assertEquals(List.of(R_OPEN, R_SIGNON, R_DELETE), rows());
		// The message turns the patient name "Last^First" into "Last, First" and adds the modality
		// in brackets; PANM keeps the raw value.
		assertEquals("u1 opened Doe, John [CT]", rows.get(0).getProperty("Message"));
		assertEquals("Doe^John", rows.get(0).getProperty("PANM"));
		assertEquals("u1 deleted Poe, Ed", rows.get(2).getProperty("Message"));
		String text = page.text();
		// Cell order: date and time from TaskDT, host, action, level, user, patient, study UID,
		// message.
		assertTrue(text.contains("<TD>" + TODAY + " 08:00:00</TD><TD>archive1</TD><TD>open</TD><TD>STUDY</TD><TD>u1</TD>"
				+ "<TD>Doe, John</TD><TD>1.2.3</TD><TD>u1 opened Doe, John [CT]</TD>"), text);
		assertTrue(text.indexOf("u1 opened") < text.indexOf("u2 signed on") && text.indexOf("u2 signed on") < text.indexOf("u1 deleted"), text);
		assertFalse(text.contains("Roe"), text);
	}

	@Test
	void filtersSelectTheLines() throws Exception {
		write(YOPEN, YSIGNON, OPEN, SIGNON, DELETE);
		String y = YDAY.format(DateTimeFormatter.BASIC_ISO_DATE);
		// A "(from-to)" TaskDT range of yesterday's basic ISO date selects yesterday's lines only.
		assertEquals(List.of(at(YDAY, "090000") + " open u2", at(YDAY, "100000") + " signon u2"), rows("TaskDT", "(" + y + "-" + y + ")"));
		// ACTN takes several actions separated by ';'.
		assertEquals(List.of(R_OPEN, R_DELETE), rows("ACTN", "open;delete"));
		assertEquals(List.of(R_SIGNON), rows("TLVL", "ADMIN"));
		assertEquals(List.of(R_OPEN, R_DELETE), rows("USID", "u1"));
		// A range that cannot be read gives the same rows as having no date filter, which is
		// today's lines.
		assertEquals(List.of(R_OPEN, R_SIGNON, R_DELETE), rows("TaskDT", "(12x-)"));
		// A range missing its closing parenthesis is still read as a range.
		assertEquals(List.of(at(YDAY, "090000") + " open u2", at(YDAY, "100000") + " signon u2"), rows("TaskDT", "(" + y + "-" + y));
	}

	@Test
	void collectMergesTheDeviceAndFiltersTheTimestampLines() throws Exception {
		write(YOPEN, OPEN, SIGNON, STAMP, DELETE);
		// The timestamp line appears both with and without collecting.
		assertEquals(List.of(R_OPEN, R_SIGNON, R_STAMP, R_DELETE), rows("cCollect", "true"));
		assertEquals(List.of(R_OPEN, R_SIGNON, R_STAMP, R_DELETE), rows());
		// Filters still apply while collecting.
		assertEquals(List.of(R_OPEN), rows("cCollect", "true", "ACTN", "open"));
		assertEquals(List.of(R_SIGNON), rows("cCollect", "true", "TLVL", "ADMIN"));
		// The device is added to another result's m_results. rows builds its own table, so the
		// device's "u9" line does not appear and the rows stay the same.
		IMLogsResult other = (IMLogsResult) table(new TestPage("admin", "cCollect", "true").session()).getResult();
		IMLogsResultDevice collecting = new IMLogsResultDevice("dev2");
		collecting.m_startTime = at(TODAY, "000000");
		collecting.m_result = line(TODAY, "12:00:00", "ADMIN", "signon", "u9");
		other.m_results.add(collecting);
		assertEquals(List.of(R_OPEN, R_SIGNON, R_STAMP, R_DELETE), rows("cCollect", "true"));
	}

	static Properties parse(String action, String level, String... rest) {
		// Builds a line of today at 08:00 by user u1, so only the action, level and fields vary.
		return IMLogsResult.parseLine(line(TODAY, "08:00:00", level, action, "u1", rest));
	}

	@Test
	void parseLineActions() {
		// The Changes field "mainst=40" comes out as the status name Final, both in the message
		// and in Changes.
		Properties p = parse("mainst", "STUDY", "-", "1.2.3", "Doe^John", "CT", "-", "-", "-", "-", "-", "-", "mainst=40");
		assertEquals("u1 changed the status of Doe, John [CT] to Final", p.getProperty("Message"));
		assertEquals("mainst=Final", p.getProperty("Changes"));
		assertEquals(at(TODAY, "080000"), p.getProperty("TaskDT"));
		// The Message field "set+backward_40_2" yields the direction, the index 2 and the status
		// Final, and Changes becomes "stat[2]=Final".
		p = parse("status", "STUDY", "-", "1.2.3", "Doe^John", "CT", "-", "-", "-", "-", "-", "-", "-", "set+backward_40_2");
		assertEquals("u1 set the status of  the report or addendum of Doe, John [CT] (2) backward [Final]", p.getProperty("Message"));
		assertEquals("stat[2]=Final", p.getProperty("Changes"));
		// The Host field "name.port.AE" is shown as "pacs:104 [AEtitle: AET]".
		p = parse("reportfwd", "STUDY", "-", "1.2.3", "Doe^John", "CT", "pacs.104.AET");
		assertEquals("u1 forwarded the report of Doe, John [CT]", p.getProperty("Message"));
		assertEquals("pacs:104 [AEtitle: AET]", p.getProperty("Host"));
		// For devicedelete, the first five fields are the device ID, IP, port, protocol and type.
		// They go into Changes, the ID also becomes Host, and the study fields stay unset.
		p = parse("devicedelete", "ADMIN", "dev7", "10.0.0.7", "104", "DICOM", "PACS");
		assertEquals("u1 has deleted a device", p.getProperty("Message"));
		assertEquals("ID=dev7,IP=10.0.0.7, Port=104, Protocol=DICOM, Type=PACS", p.getProperty("Changes"));
		assertEquals("dev7", p.getProperty("Host"));
		for (String k : new String[] { "FNAM", "SYUI", "PANM", "MODA" })
			assertNull(p.getProperty(k), k);
		// "%20" in a value is decoded, so "rad%20team" shows as "rad team".
		p = parse("userMODIFY", "ADMIN", "USER", "u2", "-", "LIST", "-", "-", "GROUP", "rad%20team", "DELETE");
		assertEquals("u1 has modified the user u2's data.", p.getProperty("Message"));
		assertEquals("A group named 'rad team' was deleted.", p.getProperty("Changes"));
		assertNull(p.getProperty("SYUI"));
		// User "-" is reported as an unknown user, and a signon line gets no PANM even though it
		// carries a patient field.
		p = IMLogsResult.parseLine(line(TODAY, "08:00:00", "STUDY", "signon", "-", "-", "-", "Doe^John"));
		assertEquals("Unknown user signed on", p.getProperty("Message"));
		assertEquals("-", p.getProperty("USID"));
		assertNull(p.getProperty("PANM"));
		// -75 seconds is also shown as -0:01:15.
		p = parse("timestamp", "TIME", "-75", "archive2");
		assertEquals("Time difference to parent ('archive2') is -75 s (-0:01:15)", p.getProperty("Message"));
		assertEquals("-75", p.getProperty("FNAM"));
	}

	@Test
	void dateStrings() throws Exception {
		assertEquals("2001-04-29 12:05:45", IMLogsResult.tailorDTString("20010429_120545"));
		assertEquals("2001-04-29", IMLogsResult.tailorDTString("20010429"));
		// Tailoring and untailoring return the input unchanged, and an empty string round-trips as
		// well.
		for (String s : new String[] { "20010429_120545", "20010429", "" })
			assertEquals(s, IMLogsResult.unTailorDTString(IMLogsResult.tailorDTString(s)));
		// Seven digits is neither the date nor the date-time form, so both directions throw
		// IMException.
		assertThrows(IMException.class, () -> IMLogsResult.tailorDTString("2001042"));
		assertThrows(IMException.class, () -> IMLogsResult.unTailorDTString("2001-04-2"));
		// The month name becomes its number, and day "9" is padded to "09".
		assertEquals("20010409_120545", IMLogsResult.logTime("2001", "Apr", "9", "12:05:45"));
	}

	@Test
	void deviceSkipsCorrectsAndConsumesInOrder() {
		// A second timestamp line with difference 30, at 09:00, sits between OPEN and STAMP.
		String stamp30 = line(TODAY, "09:00:00", "TIME", "timestamp", "-", "30");
		IMLogsResultDevice d = new IMLogsResultDevice("dev2");
		d.m_startTime = at(TODAY, "090000");
		// Lines in time order: 08:00 OPEN, 09:00 stamp30, 10:00 STAMP (-75), 11:00 DELETE.
		d.m_result = String.join("\n", OPEN, stamp30, STAMP, DELETE);
		// With false the device stays on its first line, 08:00, even though that is before the
		// start time of 09:00.
		d.goAfterRealStart(false);
		assertEquals(at(TODAY, "080000"), d.getActualTime());
		// With true it moves to the first line at or after 09:00, which is stamp30.
		d.goAfterRealStart(true);
		assertEquals(at(TODAY, "090000"), d.getActualTime());
		// The correction taken is -75 from STAMP, not 30 from the current line. 09:00:00 minus 75
		// s gives 08:58:45.
		assertEquals(-75, d.calcCorrigTime());
		assertEquals(at(TODAY, "085845"), d.getActualTime());
		// getNextLine hands back the current line with its newline and moves on to the next one.
		assertEquals(stamp30 + "\n", d.getNextLine());
		assertEquals(STAMP + "\n", d.getNextLine());
		// The correction still applies: DELETE at 11:00:00 reads as 10:58:45.
		assertEquals(at(TODAY, "105845"), d.getActualTime());
		assertEquals(DELETE + "\n", d.getNextLine());
		// Once every line is consumed there is no actual time left.
		assertNull(d.getActualTime());
	}
}
