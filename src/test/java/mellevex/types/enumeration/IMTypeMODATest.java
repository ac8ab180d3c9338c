/*
 * Tests the HTML that IMTypeMODA.inputField builds: a hidden qo_ input keeping the original value
 * unless EmptyInit is set, then a select of every enum value after an empty option, with the
 * current value selected, while a backslash list of modalities comes back read-only, joined with
 * semicolons.
 */
package mellevex.types.enumeration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mellevex.TestPage;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class IMTypeMODATest {
	final IMTypeMODA type = new IMTypeMODA();

	@Test
	void editsTheModalityWithASelectKeepingTheOriginal() throws Exception {
		StringBuilder options = new StringBuilder("<OPTION value=''></OPTION>\n");
		for (String m : type.enumValues())
			options.append("<OPTION value='" + m + "'" + (m.equals("CT") ? " selected>" : ">") + m + "</OPTION>\n");
		assertEquals("\n<INPUT type=hidden name='qo_MODA' value='CT'>\n<SELECT name='qe_MODA'>\n" + options + "</SELECT>\n",
				type.inputField("MODA", "CT", new Properties(), null, false, null));
		// convertNewValue takes the new value from the qe_ request parameter.
		assertEquals("MR", type.convertNewValue(new TestPage("u1", "qe_MODA", "MR").request, "MODA"));
	}

	@Test
	void emptyInitLeavesOutTheOriginal() throws Exception {
		Properties settings = new Properties();
		settings.setProperty("EmptyInit", "true");
		assertTrue(type.inputField("MODA", "CT", settings, null, false, null).startsWith("<SELECT name='qe_MODA'>"));
	}

	@Test
	void aListOfModalitiesShowsReadOnly() throws Exception {
		assertEquals("CT;MR", type.inputField("MODA", "CT\\MR", new Properties(), null, false, null));
	}
}
