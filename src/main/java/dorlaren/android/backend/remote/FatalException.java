package dorlaren.android.backend.remote;

/**
 * A failure that retrying cannot mend: a bad URL, or a key that cannot be made.
 */
public class FatalException extends Exception {

	private static final long serialVersionUID = 1L;

	public FatalException(Throwable cause) {
		super(cause);
	}
}
