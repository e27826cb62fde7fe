/*
 * Detects DRM-protected media by reading a 35-byte header over an HTTP range request or from a
 * local file, and stores the parsed version and 8-byte content key in static fields. deriveKey
 * then hashes that content key with a version-dependent salt into the private key.
 * xorWithKeystream rotates that key by the stream offset and XORs buffers in place. Calls must run
 * in order: a header check, then deriveKey, then the XOR calls.
 */
package app.crypto;

import app.device.LogHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class DrmChecker {
	public static byte versionMajor = -1;
	public static byte versionMinor = -1;
	/**
	 * Filled by deriveKey with the first 8 bytes of an MD5 digest and read by xorWithKeystream.
	 */
	private static byte[] key = new byte[8];
	public static byte[] contentKey = new byte[8];
	public static String spkId = null;
	/**
	 * check the drm header signature and parse its version
	 */
	public static boolean isDrmHeader(byte[] input){
        LogHelper.logErrorSkipped(true, "Drm", "drmCheck");

        byte[] drmHeaderSignatureBuf = new byte[6];

        if (input != null && input.length > 0) {
            try {
                // Index 26 is read first, so an input shorter than 27 bytes throws here and the
                // catch returns false.
                byte drmHeaderSignatureType = input[26];
                System.arraycopy(input, 0, drmHeaderSignatureBuf, 0, 6);
                // Only the first 5 of the 6 copied bytes form the signature that is compared.
                String drmHeaderSignature = new String(drmHeaderSignatureBuf, 0, 5);
                String drmHeaderSignatureTypeString = Byte.toString(drmHeaderSignatureType);

                versionMajor = getVersionMajor(input);
                versionMinor = getVersionMinor(input);

                LogHelper.logErrorSkipped(true, "Drm", "Signature: " + drmHeaderSignature);
                LogHelper.logErrorSkipped(true, "Drm", "type: " + drmHeaderSignatureTypeString);

                // Both the signature and a type byte of 0 at index 26 are required.
                if (drmHeaderSignature.equals("AxDRM") &&
                        drmHeaderSignatureTypeString.equals("0")) {
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return false;
	}

    public static void xorBuffer(int ofs, byte[] input, int sz)
    {
        xorWithKeystream(ofs, input, sz);
    }

    public static void xorWithKeystream(long offset, byte[] input, int size) {
        int i;

        // The offset only picks the key rotation, and XOR always starts at input[0]. For offset 10
        // the shift is 2, so the keystream is key[2..7] followed by key[0..1].
        int keyStreamOffset = (int)(offset % 8);

        byte[] keystream = new byte[8];
        rotateKey(key, keyStreamOffset, keystream);
        // For size 13, alignedsize is 8, so the first loop covers bytes 0 to 7 and the tail loop
        // covers bytes 8 to 12 with keystream[0..4]. Both loops use keystream position i % 8.
        int alignedsize = size / 8 * 8;

        for (i = 0; i < alignedsize; i++) {
                try{
                input[i] = (byte)(input[i] ^ keystream[i % 8]);
                }catch(Exception ex){
                    LogHelper.logExceptionSkipped(true, "Drm", ex);
                }
        }

        for (i = alignedsize; i < size; i++) {
                try{
                input[i] = (byte)(input[i] ^ keystream[i - alignedsize]);
                }catch(Exception ex){
                    LogHelper.logExceptionSkipped(true, "Drm", ex);
                }
        }
    }

    public static String checksum(String str)
    {
        // getBytes uses the platform default charset and each byte is added as a signed value. For
        // "bytes=0-35" the sum is 809, which gives "329".
        byte chars[]  = str.getBytes();
        int checksum = 0;
        for (int i = 0; i < chars.length; i++)
            checksum += chars[i];
        return Integer.toHexString(checksum);
    }

    /**
     * parse contetKey from drm header
     */
    public static byte[] extractContentKey(byte[] input){
    LogHelper.logErrorSkipped(true, "Drm", "getConentKey");

    byte[] Buff = new byte[8];

    // Only an exactly 35-byte header is parsed, and bytes 27 to 34 hold the key. For any other
    // length, the fresh 8-byte buffer is returned unfilled.
    if (input != null && input.length == 35) {
        try {
            System.arraycopy(input, 27, Buff, 0, 8);
            } catch (Exception e) {
                return null;
            }
        }

        return Buff;
    }
    /**
     * parse major version from drm header
     */
    public static byte getVersionMajor(byte[] input) {
        // The major version sits at index 6 of a 35-byte header, and -1 marks any other input.
        if (input != null && input.length == 35)
            return input[6];
        else
            return -1;
    }

    /**
     * parse minor version from drm header
     */
    public static byte getVersionMinor(byte[] input) {
        if (input != null && input.length == 35)
            return input[8];
        else
            return -1;
    }

    public static boolean isDrmContent(final String url, final String domain){
        boolean isDRM = false;
        LogHelper.logErrorSkipped(true, "Drm", "isDRMContent:" + url);

        byte[] drmHeader = new byte[35];

        HttpURLConnection conn = null;
        InputStream is = null;

        try {
            URL u = new URL(url);
            String host = u.getHost();
            // A null domain falls back to the URL's host for the Referer header.
            String dom = (domain != null) ? domain : host;

            conn = (HttpURLConnection) u.openConnection();

            // The range end is inclusive, so this asks for up to 36 bytes while only 35 are read
            // below.
            final String Range = "bytes=0-35";

            String cc = checksum(Range);

            conn.setRequestProperty("Cache-Control", "no-cache, no-store, no-transform");
            conn.setRequestProperty("Connection", "keep-alive");
            conn.setRequestProperty("Host", host);
            conn.setRequestProperty("Referer", dom);
            conn.setRequestProperty("User-Agent", "StarPlayer/1.0");
            conn.setRequestProperty("X-Streaming-Session", "01234567890");
            conn.setRequestProperty("X-Streaming-Checksum", cc);
            conn.setRequestProperty("Accept", "");
            conn.setRequestProperty("X-Streaming-Domain", host);
            conn.setRequestProperty("Range", Range);

            conn.connect();

            is = conn.getInputStream();

            int readSize = 0;
            int len;
            // read may return fewer bytes than asked for, so the loop keeps filling until 35 bytes
            // are read or the stream ends.
            while (readSize < 35 && (len = is.read(drmHeader, readSize, 35 - readSize)) > 0)
                readSize += len;

            // A partial read still goes to the header check, with the unread bytes left zero. On
            // success, contentKey is replaced with the parsed key.
            if (readSize > 0) {
                if(isDrmHeader(drmHeader)) {
                    isDRM = true;
                    contentKey = extractContentKey(drmHeader);
                }
            }
        }catch (Exception e){
            LogHelper.logExceptionSkipped(true, "Drm", e);
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (IOException e)
            {
                LogHelper.logExceptionSkipped(true, "Drm", e);
            }
            if (conn != null)
                conn.disconnect();
        }

        return isDRM;
    }

    public static boolean isLocalDrmContent(String strRecFileName){
        boolean isDrm = false;
        LogHelper.logErrorSkipped(true, "Drm", "isLocalDRMContent: " + strRecFileName);

        RandomAccessFile raf = null;

        try {
            // If opening fails, raf stays null and the read below throws. The general catch logs
            // that, so the method returns false.
            raf = new RandomAccessFile(strRecFileName, "r");
        } catch (FileNotFoundException e){
            LogHelper.logExceptionSkipped(true, "Drm", e);
        }

        byte buffer[] = new byte[65536];
        byte drmHeader[] = new byte[35];

        try {
            // This first read only checks that the file has data. The header is then reread from
            // position 0.
            int size = raf.read(buffer);

            if (size > 0) {
                raf.seek(0);
                raf.read(drmHeader, 0, 35);
                if (isDrmHeader(drmHeader)) {
                    isDrm = true;
                    contentKey = extractContentKey(drmHeader);
                }
            }
        } catch (Exception ex){
            LogHelper.logExceptionSkipped(true, "Drm", ex);
        } finally {
            try {
                if (raf != null)
                    raf.close();
            } catch (IOException e){
                LogHelper.logExceptionSkipped(true, "Drm", e);
            }
        }

        return isDrm;
    }
    // spk_id control: drm version 1.1 uses the fixed salt and clears spk_id, version 1.2 uses spk_id as the salt
    public static void deriveKey(byte[] contentKey) {
        LogHelper.logErrorSkipped(true, "Drm", "newDrm");

        // Built from the static versions, so a header check must run first. Any version other than
        // 1.1 or 1.2 keeps the fixed salt.
        String versionString = Byte.toString(versionMajor) + "." +
                Byte.toString(versionMinor);

        String soltString = "Samplevendor,Ltd";

        if (versionString.equalsIgnoreCase("1.1")) {
            spkId = null;
        }else if (versionString.equalsIgnoreCase("1.2")) {
            // if DRM version is 1.2 soltString is spk_id;
            soltString = spkId;
        }

        LogHelper.logErrorSkipped(true, "Drm", "DRM version: " + versionString);
        LogHelper.logErrorSkipped(true, "Drm", "DRM spk_id set: " + (spkId != null));
        LogHelper.logErrorSkipped(true, "Drm", "DRM soltString set: " + (soltString != null));

        // For version 1.2, spkId must be set before this call, because this length is computed
        // outside the try blocks.
        int totalLen = contentKey.length + soltString.getBytes().length;
        byte[] keyAndSalt = new byte[totalLen];
        for (int i=0; i<totalLen; i++)
            keyAndSalt[i] = 0;

        try{
            // The digest input is the content key followed by the salt's UTF-8 bytes. The
            // parameter shadows the static contentKey field.
            System.arraycopy(contentKey, 0, keyAndSalt, 0, contentKey.length);
            System.arraycopy(soltString.getBytes("UTF-8"), 0, keyAndSalt, contentKey.length, soltString.getBytes().length);
        }catch(Exception ex){
            LogHelper.logExceptionSkipped(true, "Drm", ex);
        }

        try{
            MessageDigest Md5 = MessageDigest.getInstance("MD5");
            Md5.update(keyAndSalt);
            byte[] md5Hash = Md5.digest();

            // Only contentKey.length digest bytes are kept, so an 8-byte content key fills key
            // with the first half of the 16-byte MD5.
            System.arraycopy(md5Hash, 0, key, 0, contentKey.length);
            }catch(Exception ex){
                LogHelper.logExceptionSkipped(true, "Drm", ex);
            }
    }

    public static void rotateKey(byte[] key, int ofs, byte[] dst)
    {
        // Rotates left by ofs mod 8: for ofs 3, dst gets key[3..7] then key[0..2], and ofs 0
        // copies key unchanged. A negative ofs makes arraycopy throw, which leaves dst as it was.
        int p1 = ofs % 8;
        int p2 = 8 - p1;

        try {
            System.arraycopy(key, p1, dst, 0, p2);
            System.arraycopy(key, 0, dst, p2, p1);
        }catch(Exception ex){
            LogHelper.logExceptionSkipped(true, "Drm", ex);
        }
    }

}
