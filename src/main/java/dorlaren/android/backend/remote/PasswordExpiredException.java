package dorlaren.android.backend.remote;

/**
 * The server no longer accepts the user's password.
 */
public class PasswordExpiredException extends Exception {

	private static final long serialVersionUID = 1L;
}
