/*
 * Checks that IMTypeCVTP shows a known conversion type as its code, a dash and its description,
 * and empty text for an unknown code or null.
 */
package mellevex.types.enumeration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class IMTypeCVTPTest {
	@Test
	void showsTheConversionTypeWithItsDescription() {
		IMTypeCVTP type = new IMTypeCVTP();
		assertEquals("DF - Digitized Film", type.displayText("DF"));
		assertEquals("", type.displayText("XX"));
		assertEquals("", type.displayText(null));
	}
}
