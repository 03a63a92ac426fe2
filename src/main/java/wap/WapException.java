package wap;

/**
 * Unchecked failure of the WAP server.
 */
public final class WapException extends RuntimeException {
	/**
	 * Carries only a message; being unchecked, callers need not declare it.
	 */
	public WapException(String message) {
		super(message);
	}
}
