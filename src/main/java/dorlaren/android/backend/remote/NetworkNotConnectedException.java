package dorlaren.android.backend.remote;

/**
 * The device has no connected network, so no request was sent.
 */
public class NetworkNotConnectedException extends Exception {

	private static final long serialVersionUID = 1L;

	public NetworkNotConnectedException(String message) {
		super(message);
	}
}
