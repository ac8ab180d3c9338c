package mellevex.exception;

/**
 * Base of the archive's checked exceptions.
 */
public class IMException extends Exception {
	public IMException(String message) {
		// Checked, so callers must catch or declare every archive failure.
		super(message);
	}
}
