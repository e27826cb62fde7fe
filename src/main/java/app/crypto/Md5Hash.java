/*
 * Computes MD5 digests of strings and renders byte arrays as lowercase hex.
 */
package app.crypto;

import app.device.LogHelper;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Hash {
	/**
     * get the MD5 digest value of a string
     */
    public static byte[] md5(String source) {
        byte[] value = null;

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // The string is hashed as UTF-8 into a 16-byte digest. Null is returned only when MD5
            // or UTF-8 is unavailable.
            messageDigest.update(source.getBytes("UTF-8"));
            value = messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
			LogHelper.logExceptionSkipped(true, "Hash",  e);
        } catch (UnsupportedEncodingException e){
			LogHelper.logExceptionSkipped(true, "Hash",  e);
        }

        return value;
    }
    
	/**
     * convert a byte array to a lowercase hex string, or null if it is empty
     */
    public static String toHex(byte[] input) {
        int i = 0;
        StringBuffer hashString = null;
        
        for(i=0; i<input.length; i++) {
            if(hashString == null) {
                hashString = new StringBuffer();
            }
            // Adding 0x100 forces three hex digits, and substring(1) keeps the last two. Byte 0x0a
            // gives 266, "10a", then "0a". Byte -1 masks to 255, giving "1ff", then "ff".
            hashString.append(Integer.toString((input[i] & 0xff) + 0x100, 16).substring(1));
        }
        
        if(hashString == null || hashString.length() <= 0) {
            return null;            
        } else {
            return hashString.toString();            
        }
    }
}
