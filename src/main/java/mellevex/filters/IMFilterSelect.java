package mellevex.filters;

/**
 * A filter that selects among the values of an enumerated field.
 */
public class IMFilterSelect extends IMFilter {
	public IMFilterSelect(int fieldID) {
		// Holds only the field ID that IMFilter keeps.
		super(fieldID);
	}
}
