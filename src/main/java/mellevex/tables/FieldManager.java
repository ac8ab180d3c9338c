package mellevex.tables;

import mellevex.types.IMType;

/**
 * The fields a table knows: for each field ID its type, label and database column.
 */
public abstract class FieldManager {
	/** @return the type of the field, the plain text type for an unknown field */
	public abstract IMType getType(String field);

	/** @return the localized label of the field */
	public abstract String getLabel(String field);

	/** @return the database column of the field, null when it has none */
	public abstract String getColumn(String field);
}
