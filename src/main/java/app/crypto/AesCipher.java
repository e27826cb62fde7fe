/*
 * Encrypts or decrypts a byte array with AES in CBC mode. The key string and the IV string are
 * each hashed with Md5Hash.md5, so any string yields the 16 bytes that AES-128 and the CBC IV
 * need. Failures in cipher setup or in the final step are logged and give a null result.
 */
package app.crypto;

import app.device.LogHelper;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

      /**
       * flag 0 encrypts, flag 1 decrypts; any other flag yields null
       */
      public static byte[] crypt(byte[] input_data, int flag, String strKey, String strIV) {

        LogHelper.logErrorSkipped(true, "Cipher", "cyperWrapping flag:"+flag);

        byte[] ret = null;
        Cipher cipher = null;
        try {
            // PKCS7 padding works in 16-byte blocks, so encrypting 20 bytes yields 32, and
            // decrypting needs an input whose length is a multiple of 16.
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // Key and IV both come from MD5, so decryption needs the same strKey and strIV strings
            // that were used for encryption.
            byte[] md5_key = Md5Hash.md5(strKey);
            SecretKeySpec skeySpec = new SecretKeySpec(md5_key, "AES");
            byte[] md5_iv = Md5Hash.md5(strIV);
            IvParameterSpec IV = new IvParameterSpec(md5_iv);
            switch (flag) {
                case 0:
                    cipher.init(Cipher.ENCRYPT_MODE, skeySpec, IV);
                    break;
                case 1:
                    cipher.init(Cipher.DECRYPT_MODE, skeySpec, IV);
                    break;
                default:
                    return null;
            }

            // doFinal processes the whole input in one call. On decrypt, a wrong key or IV can
            // surface as BadPaddingException, which is caught below and leaves ret null.
            ret = cipher.doFinal(input_data);

        } catch (NoSuchAlgorithmException e) {
            LogHelper.logExceptionSkipped(true, "Cipher", e);
        } catch (NoSuchPaddingException e) {
            LogHelper.logExceptionSkipped(true, "Cipher", e);
        } catch (InvalidKeyException e) {
            LogHelper.logExceptionSkipped(true, "Cipher", e);
        } catch (InvalidAlgorithmParameterException e) {
            LogHelper.logExceptionSkipped(true, "Cipher", e);
        } catch (IllegalBlockSizeException e) {
            LogHelper.logExceptionSkipped(true, "Cipher", e);
        } catch (BadPaddingException e) {
            LogHelper.logExceptionSkipped(true, "Cipher", e);
        }

        return ret;
    }
    
}
