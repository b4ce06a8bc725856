/*
 * Its two-argument constructor joins both messages, e.g. "load failed : timeout"; cause must be
 * non-null.
 */
package java.lang;

public class Exception extends Throwable {
	public Exception() {
		super();
	}
	public Exception(final String message) {
		super(message);
	}
	public Exception(final String message, final Throwable cause) {
		super(String.format("%s : %s", message, cause.getMessage()));
        initCause(cause);
	}
}
