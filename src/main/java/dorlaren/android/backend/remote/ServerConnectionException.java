package dorlaren.android.backend.remote;

/**
 * The server could not be reached, or answered with a status or body the client cannot use.
 */
public class ServerConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServerConnectionException(Throwable cause) {
		super(cause);
	}

	public ServerConnectionException(String message) {
		super(message);
	}
}
