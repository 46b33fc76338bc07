package dorlaren.android.backend.remote;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Makes the request key that the servers check: the user encrypted with AES under a key derived
 * from the server time (the date key), written as hex so it can go into a URL as it is.
 */
public class AESEncryptor {

	private AESEncryptor() {
	}

	public static String getEncryptedKey(String user, String dateKey)
			throws UnsupportedEncodingException, GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(dateKey.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(digest, 0, 16, "AES"));
		byte[] encrypted = cipher.doFinal(user.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : encrypted) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
