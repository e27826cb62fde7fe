/*
 * Thin wrappers over Android's Base64 that convert between Base64 text and bytes, with decoding
 * failures turned into null.
 */
package app.crypto;

import android.util.Base64;

import app.device.LogHelper;

import java.io.UnsupportedEncodingException;

public class Base64Utils {
	
	public static byte[] decode(String encodedHeader, int flags) {
		byte[] decodedHeader = null;
		try {
			// Malformed input makes Base64.decode throw IllegalArgumentException, which is caught
			// below so the caller gets null.
			decodedHeader = Base64.decode(encodedHeader.getBytes("UTF-8"), flags);
		} catch (UnsupportedEncodingException e) {
			LogHelper.logExceptionSkipped(true, "Base64",  e);
		}  catch (IllegalArgumentException e){
			LogHelper.logExceptionSkipped(true, "Base64",  e);
		}
		return decodedHeader;
	}
	
	public static String encode(byte[] binaryData, int flags) {
		return new String(Base64.encode(binaryData, flags));
	}
	
}
