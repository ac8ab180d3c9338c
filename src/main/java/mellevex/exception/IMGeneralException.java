package mellevex.exception;

/**
 * A general failure, such as a study that may not be edited.
 */
public class IMGeneralException extends IMException {
	public IMGeneralException(String message) {
		// EditToolbox throws it for a missing or read-only study.
		super(message);
	}
}
