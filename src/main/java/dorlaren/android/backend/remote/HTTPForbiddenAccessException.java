package dorlaren.android.backend.remote;

/**
 * The server answered HTTP 403: it did not accept the request key.
 */
public class HTTPForbiddenAccessException extends Exception {

	private static final long serialVersionUID = 1L;

	public HTTPForbiddenAccessException() {
		super("HTTP 403 Forbidden");
	}
}
