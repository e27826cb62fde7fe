package app.event;

import android.util.Base64;

import app.crypto.AesCipher;
import app.crypto.Base64Utils;
import app.device.LogHelper;

import java.nio.charset.StandardCharsets;

/**
 * Encrypts and decrypts strings with AES through AesCipher, using the url argument and a fixed
 * secretKey, and Base64 text without line wraps.
 */
public class StringCipher {
	private static String secretKey = "YOUR_CIPHER_KEY";
	private static int base64Flags = Base64.NO_WRAP;
	
	/**
	 * description   string encrypt
	 * @param source - source string
	 * @param url - key string
	 * @return result
	 */
	public static String encrypt(String source, String url) {
		LogHelper.logErrorSkipped(true, "CipherCtrl", "getEncryptedString");
		String encrypt = null;
		byte[] cipherText = null;
		byte[] bSource = null;
		try {
			// Null source throws NullPointerException rather than hitting the catch returning
			// null.
			bSource = source.getBytes("UTF-8");
		} catch (Exception e) {
			return encrypt;
		}
		// Mode 0 encrypts and mode 1 decrypts in this pair; a null result from crypt makes the
		// method return null.
		cipherText = AesCipher.crypt(bSource, 0, url, secretKey);
	
		if (cipherText != null) {
			encrypt = Base64Utils.encode(cipherText, base64Flags);
		}
	
		return encrypt;
	}
	
	/**
	 * description   string decrypt
	 * @param source - source string
	 * @param url - key string
	 * @return result
	 */
	public static String decrypt(String source, String url) {
		LogHelper.logErrorSkipped(true, "CipherCtrl", "getDecryptedString");
		String decrypt = null;
		byte[] plainText = null;
		byte[] bSource = null;
	
		bSource = Base64Utils.decode(source, base64Flags);
		plainText = AesCipher.crypt(bSource, 1, url, secretKey);
	
		if (plainText != null) {
			decrypt = new String(plainText, StandardCharsets.UTF_8);
		}
		return decrypt;
	}
}
