/*
 * Checks that isStrictEnum follows the field's own setting where there is one (MODA is not strict)
 * and otherwise the type's default, which is strict for IMTypeMODA and not for IMTypeEnum, and
 * that getFilter gives an IMFilterSelect on the field ID passed.
 */
package mellevex.types.enumeration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mellevex.filters.IMFilterSelect;

import org.junit.jupiter.api.Test;

class IMTypeEnumTest {
	@Test
	void theFieldSettingDecidesStrictnessElseTheTypesDefault() {
		assertFalse(new IMTypeMODA().isStrictEnum("MODA"));
		assertTrue(new IMTypeMODA().isStrictEnum("NOSUCH"));
		assertFalse(new IMTypeEnum().isStrictEnum("NOSUCH"));
	}

	@Test
	void filtersWithASelectOfTheField() {
		assertEquals(7, assertInstanceOf(IMFilterSelect.class, new IMTypeEnum().getFilter(7)).getFieldID());
	}
}
