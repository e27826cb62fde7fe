/*
 * Downloads a remote media file into a local file on an AsyncTask background thread, resuming from
 * the file's current length, or only looks up the remote size, and reports to the caller's
 * Handler. Callers set options through the setters before execute, and doInBackground then runs
 * downloadFile or fetchFileSize according to taskType. Both merge the URL query with the parameter
 * pairs through buildRequestData and get the size from fetchContentLength. downloadFile then
 * streams the body with a Range header and XORs either all MP3 data or the first 100 bytes of
 * other files. Handler messages use what 0 for total size, 2 for progress, 1 for success, 3 for
 * cancellation and 4 for failure, each carrying a Long.
 */
package app.http;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import app.crypto.DrmChecker;
import app.device.LogHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Progress values are byte counts. The Integer result is always null, because the outcome travels
 * in the result field and in Handler messages.
 */
public class VodDownloadTask extends AsyncTask<Void, Long, Integer> {
    private String url = null;
    private String referer = null;
    private String filePath = null;
    private boolean post = false;
    private String params[] = null;
    /**
     * Key for the XOR scrambling. When null, the first-100-bytes step for non-MP3 files is
     * skipped; for MP3 it is joined with encryptSuffix as "key-suffix".
     */
    private String encryptKey = null;
    private String encryptSuffix = null;

    private Handler handler = null;
    /**
     * Matched ignoring case against "download" and "file_size"; any other value makes
     * doInBackground do nothing.
     */
    private String taskType = "download";

    /**
     * Set by cancelTask or onCancelled and checked together with AsyncTask.isCancelled, so either
     * route stops the copy loop.
     */
    private boolean cancelled = false;
    /**
     * Stays "RESULT_SUCCESS" unless a failure path overwrites it; onPostExecute turns it into
     * message 1 or 4.
     */
    private String result = "RESULT_SUCCESS";
    /**
     * Starts at the existing file length so a partial file is resumed, and is the obj of messages
     * 1 to 4.
     */
    private long bytesDownloaded = 0;
    /**
     * Zero when the size could not be read, which makes downloadFile stop before opening the file.
     */
    private long totalSize = 0;
    /**
     * When true, both the size probe and the download send the extra headers plus a checksum of
     * the Range value.
     */
    private boolean secured = false;

    /**
     * Static, so every instance shares it and the last downloadFile call wins; when true, non-MP3
     * header scrambling is skipped.
     */
    static public boolean drmProtected = false;

    /**
     * The handler must be non-null, since every result and progress report goes through it.
     */
    public VodDownloadTask(String url, String filePath, Handler handler) {
        LogHelper.logError(Boolean.TRUE, "AsyncHttpRequestVodTask", "AsyncHttpRequestVodTask" + " url: " + url + " path: " + filePath);
        this.url = url;
        this.filePath = filePath;
        this.handler = handler;
    }

    @Override
    protected void onPreExecute() {
        LogHelper.logError(Boolean.TRUE, "AsyncHttpRequestVodTask", "onPreExecute()");
        // Clears a cancelTask call made before execute, so only a cancellation after start stops
        // the work.
        cancelled = false;
        super.onPreExecute();
    }

    // Sum of the message bytes, as a hex string.
    static public String checksum(String message) {
        String checksum = null;

        int i, length, ascii, sum = 0;
        // getBytes uses the platform default charset, so non-ASCII text may sum differently across
        // devices.
        byte[] bytes = message.getBytes();
        length = bytes.length;
        for (i = 0; i < length; i++) {
            // Java bytes are signed, so a byte above 0x7F lowers the sum. For "bytes=0-1023" the
            // ASCII codes add to 903, giving "387".
            ascii = bytes[i];
            sum = sum + ascii;
        }
        checksum = Integer.toHexString(sum);

        return checksum;
    }

    private Map<String, String> buildRequestData(String url, String[] params) {
        LogHelper.logError(Boolean.TRUE, "AsyncHttpRequestVodTask", "getRequestDataSet" + " url: " + url + ", params: " + params);

        String key = null;
        String value = null;

        String urlFixed = url;
        String paramsFixed = "";

        // Only the text between the first '?' and any second '?' is kept as the query.
        if (true == url.contains("?")) {
            String[] urlParts = urlFixed.split("\\?");
            urlFixed = urlParts[0];
            paramsFixed += urlParts[1];
        }

        if (null != params) {
            for (int i = 0; i < params.length; i++) {
                // Even indexes are keys and odd indexes values. A pair is emitted once both are
                // set and then cleared, so an array of odd length loses its last key.
                if (0 == (i+1)%2) {
                    value = params[i];
                }
                else {
                    key = params[i];
                }
                if ((null != key) && (null != value)) {
                    String pair = key + "=" + value;

                    if (0 < paramsFixed.length()) {
                        paramsFixed += "&";
                    }
                    paramsFixed += pair;

                    key = null;
                    value = null;
                }
            }
        }

        Map<String, String> ret = new HashMap<String, String>();
        ret.put("URL", urlFixed);
        ret.put("PARAMS", paramsFixed);
        return ret;
    }

    /**
     * Returns the remote size in bytes, or 0 when it cannot be read; exceptions are logged rather
     * than thrown.
     */
    private long fetchContentLength(String url) {
        long MAX_CHUNK_SIZE = 1024;
        long contentLength = 0;

        HttpURLConnection urlConnection = null;
        try {
            URL urlConnector = new URL(url);
            String host = urlConnector.getHost();

            urlConnection = (HttpURLConnection) urlConnector.openConnection();

            LogHelper.logError(Boolean.TRUE, "AsyncHttpRequestVodTask", "secured: " + secured);
            // A secured server is asked for the first 1024 bytes, and the total comes from the
            // part after '/' in Content-Range.
            if (true == secured) {
                if (null == referer) {
                    referer = host;
                }
                String range = "bytes=0-" + Integer.toString((int)(MAX_CHUNK_SIZE - 1));

                String checksumGenerated = checksum(range);

                urlConnection.setRequestProperty("Cache-Control", "no-cache, no-store, no-transform");
                urlConnection.setRequestProperty("Connection", "keep-alive");
                urlConnection.setRequestProperty("Host", host);
                urlConnection.setRequestProperty("Referer", referer);
                urlConnection.setRequestProperty("Range", range);
                urlConnection.setRequestProperty("User-Agent", "StarPlayer/1.0");
                urlConnection.setRequestProperty("X-Streaming-Session", "01234567890");
                urlConnection.setRequestProperty("X-Streaming-Checksum", checksumGenerated);
                urlConnection.setRequestProperty("Accept", "");
                urlConnection.setRequestProperty("X-Streaming-Domain", host);

                // getHeaderFields sends the request. Both header spellings are tried because the
                // map keys keep the server's case.
                Map<String, List<String>> headerField = urlConnection.getHeaderFields();
                List<String> headerContentRange = null;
                if (headerField != null) {
                    headerContentRange = headerField.get("Content-Range");
                    if (headerContentRange == null) {
                        headerContentRange = headerField.get("content-range");
                    }
                }

                if (null != headerContentRange) {
                    String contentRange = headerContentRange.get(0);
                    // "bytes 0-1023/50000" splits into two parts and gives 50000. A "*" total
                    // throws NumberFormatException, which the catch turns into 0.
                    String[] rangeParts = contentRange.split("/");

                    String fileSizeStr = "";
                    if (1 < rangeParts.length){
                        fileSizeStr = rangeParts[rangeParts.length-1];
                    }
                    if (0 < fileSizeStr.length()) {
                        contentLength = Long.parseLong(fileSizeStr);
                    }
                }
            }
            else {
                // getContentLength is an int and is -1 when the header is absent; downloadFile
                // treats that as a failure.
                contentLength = urlConnection.getContentLength();
            }
        }
        catch (ClassCastException | IOException | NumberFormatException ex) {
            LogHelper.logExceptionSkipped(Boolean.TRUE, "AsyncHttpRequestVodTask", ex);
        }
        finally {
            if (null != urlConnection) {
                urlConnection.disconnect();
            }
        }

        return contentLength;
    }

    /**
     * Checks DRM, reads the total size, opens or creates the target file at its current end, then
     * copies the response body into it. It sets result to a failure unless the byte count reaches
     * totalSize or the task was cancelled.
     */
    private void downloadFile() {
        LogHelper.logError(Boolean.TRUE, "AsyncHttpRequestVodTask", "taskDownload()");

        String urlFixed = null;
        String paramsFixed = null;

        Map<String, String> ret = buildRequestData(url, params);
        urlFixed = ret.get("URL");
        paramsFixed = ret.get("PARAMS");

        LogHelper.logError(Boolean.TRUE, "AsyncHttpRequestVodTask", "taskDownload >>> urlFiexed:" + urlFixed);
        LogHelper.logError(Boolean.TRUE, "AsyncHttpRequestVodTask", "taskDownload >>> params:" + paramsFixed);

        // Recomputed for each download and stored in the static flag, which later decides whether
        // non-MP3 files are scrambled.
        boolean ret4DRM = DrmChecker.isDrmContent(urlFixed, referer);
        if (true == ret4DRM) {
            LogHelper.logError(Boolean.TRUE, "AsyncHttpRequestVodTask", "taskDownload >>> DRM Content");
            drmProtected = true;
        }
        else {
            drmProtected = false;
        }

        // For GET the parameters go into the query string; for POST they are written as the
        // request body instead.
        String targetUrl = urlFixed;
        if ((false == post) && (paramsFixed != null) && (paramsFixed.length() > 0)) {
            targetUrl += "?" + paramsFixed;
        }
        totalSize = fetchContentLength(targetUrl);

        // The size is reported even when it is 0, just before the method gives up with
        // RESULT_FAIL_IO.
        handler.sendMessage(handler.obtainMessage(0, totalSize));

        if (totalSize <= 0) {
            result = "RESULT_FAIL_IO";
            return;
        }

        // Decided by the file name: the last path segment, upper-cased, must end in "MP3", so
        // "song.mp3" and "SONG.Mp3" both match.
        boolean isMP3Audio = (Uri.parse(filePath).getLastPathSegment()).toUpperCase(Locale.getDefault()).endsWith("mp3".toUpperCase());
        LogHelper.logError(Boolean.TRUE, "AsyncHttpRequestVodTask", " isMP3Audio=" + isMP3Audio + " filePath = " + filePath);

        RandomAccessFile randomAccessFile = null;
        File targetFile = null;
        try {
            File tempFile = new File(filePath);
            if (!tempFile.exists()) {
                tempFile.createNewFile();
            }

            randomAccessFile = new RandomAccessFile(tempFile, "rw");
            // The existing length is the resume point, and the seek places the next write right
            // after it.
            bytesDownloaded = randomAccessFile.length();
            LogHelper.logError(Boolean.TRUE, "AsyncHttpRequestVodTask", "sizeDownload:" + bytesDownloaded);
            randomAccessFile.seek(bytesDownloaded);
            targetFile = tempFile;
        }
        catch (IOException ex) {
            LogHelper.logExceptionSkipped(Boolean.TRUE, "AsyncHttpRequestVodTask", ex);
            if (null != randomAccessFile) {
                try {
                    randomAccessFile.close();
                } catch (IOException ex2) {
                    LogHelper.logExceptionSkipped(Boolean.TRUE, "AsyncHttpRequestVodTask", ex2);
                };
                randomAccessFile = null;
            }
            if (null != targetFile) {
                targetFile = null;
            }
        }

        if ((targetFile != null) && (randomAccessFile!= null)) {
            HttpURLConnection urlConnection = null;
            InputStream is = null;
            try {
                LogHelper.logError(Boolean.TRUE, "AsyncHttpRequestVodTask", "urlFixed:" + targetUrl);
                String range = null;
                URL urlConnector = new URL(targetUrl);

                String host = urlConnector.getHost();

                // Only HTTP connections are read. For other schemes nothing is copied, and the
                // size check below decides the result.
                URLConnection httpConnection = urlConnector.openConnection();
                if (httpConnection instanceof HttpURLConnection) {
                    urlConnection = (HttpURLConnection) urlConnector.openConnection();

                    // Unsecured requests ask for everything from the resume offset. Secured ones
                    // close the range at totalSize, for example "bytes=5000-50000" when resuming
                    // at 5000 of 50000.
                    if (false == secured) {
                        range = "bytes=" + Long.toString(bytesDownloaded) + "-";
                    }
                    else {
                        if (null == referer) {
                            referer = host;
                        }
                        range = "bytes=" + Long.toString(bytesDownloaded) + "-" + Long.toString(totalSize);
                        String checksumGenerated = checksum(range);

                        urlConnection.setRequestProperty("Cache-Control", "no-cache, no-store, no-transform");
                        urlConnection.setRequestProperty("Connection", "keep-alive");
                        urlConnection.setRequestProperty("Host", host);
                        urlConnection.setRequestProperty("Referer", referer);
                        urlConnection.setRequestProperty("User-Agent", "StarPlayer/1.0");
                        urlConnection.setRequestProperty("X-Streaming-Session", "01234567890");
                        urlConnection.setRequestProperty("X-Streaming-Checksum", checksumGenerated);
                        urlConnection.setRequestProperty("Accept", "");
                        urlConnection.setRequestProperty("X-Streaming-Domain", host);
                    }

                    LogHelper.logError(Boolean.TRUE, "AsyncHttpRequestVodTask", "range:" + range);
                    urlConnection.setRequestProperty("Range", range);
                    urlConnection.connect();

                    if (true == post) {
                        LogHelper.logError(Boolean.TRUE, "AsyncHttpRequestVodTask", "isPost");
                        urlConnection.setDoInput(true);
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setDoOutput(true);
                        OutputStream os = urlConnection.getOutputStream();
                        os.write(paramsFixed.getBytes("UTF-8"));
                        os.flush();
                        os.close();
                    }
                    is = urlConnection.getInputStream();
                    if ((0 < bytesDownloaded) && (HttpURLConnection.HTTP_PARTIAL != urlConnection.getResponseCode())) {
                        // the range was ignored and the whole file comes: write it from the start
                        bytesDownloaded = 0;
                        randomAccessFile.setLength(0);
                    }
                    int len;
                    // Reads in chunks of up to 128 KiB, and each chunk is written to the file
                    // before the next read.
                    byte[] buffer = new byte[1024 * 128];
                    byte[] buffer2decrypt = new byte[100];
                    byte[] buffer2encrypt = new byte[100];
                    long st = System.currentTimeMillis();
                    // Key stream for MP3 data: with key "ab" and suffix "c", the bytes of "ab-c"
                    // repeat over the whole file.
                    String decodeEnc = String.format("%s-%s", encryptKey, encryptSuffix);
                    byte[] sEnc = decodeEnc.getBytes();
                    long encrytChunkedSize = 100;
                    boolean encryptDone = false;
                    // Starting at the file offset modulo the key length keeps a resumed file on
                    // the same key stream. With "ab-c" and 10 bytes on disk, the first new byte
                    // uses index 2, '-'.
                    int sEncIndex = (int) bytesDownloaded % sEnc.length;

                    while ((len = is.read(buffer)) > 0) {
                        // Checked after a read, so the chunk just read is dropped rather than
                        // written.
                        if ((isCancelled() || cancelled)) {
                            LogHelper.logError(Boolean.TRUE, "AsyncHttpRequestVodTask", "taskDownload >>> download canceld");
                            break;
                        }

                        if (isMP3Audio) {
                            // MP3 data is XORed with "key-suffix", continuing at the current file offset
                            for(int d=0; d<len; d++) {

                                buffer[d] = (byte) (buffer[d] ^ sEnc[sEncIndex]);
                                sEncIndex++;

                                if (sEncIndex == sEnc.length) {
                                    sEncIndex = 0;
                                }
                            }
                        } else {
                            // Once more than 100 bytes were on disk before this chunk, the first
                            // 100 bytes of a resumed file are not XORed a second time.
                            if (encryptKey != null) {
                                if (encrytChunkedSize < bytesDownloaded) {
                                    encryptDone = true;
                                }
                            }
                        }

                        randomAccessFile.write(buffer, 0, len);
                        bytesDownloaded += len;

                        long now = System.currentTimeMillis();
                        // Progress is published after a chunk only if more than 500 ms have passed
                        // since the last report, so slow links still report at least once per
                        // chunk.
                        if (500 < now - st) {
                            st = System.currentTimeMillis();
                            Long[] data = {bytesDownloaded};
                            publishProgress(data);
                        }

                        if (isMP3Audio == false) {
                            if (drmProtected == false) {
                                if (encryptKey != null) {
                                    // Other files get their first 100 bytes XORed with the key once
                                    if ((encrytChunkedSize <= bytesDownloaded) && (encryptDone == false)) {
                                        LogHelper.logError(Boolean.TRUE, "AsyncHttpRequestVodTask", "file encryption !!!");
                                        byte[] enc1 = encryptKey.getBytes();
                                        // Runs once, when at least 100 bytes are on disk. It reads
                                        // those bytes back, XORs them with the key repeated (key
                                        // "abc" XORs bytes 0, 3, 6 with 'a'), and writes them over
                                        // the originals.
                                        randomAccessFile.seek(0);
                                        randomAccessFile.read(buffer2decrypt, 0, (int) encrytChunkedSize);

                                        int fileContentIndex = 0;
                                        for (int fileContentIndex2decrypt = 0; fileContentIndex2decrypt < encrytChunkedSize; fileContentIndex2decrypt++) {
                                            buffer2encrypt[fileContentIndex2decrypt] = (byte) (buffer2decrypt[fileContentIndex2decrypt] ^ enc1[fileContentIndex]);
                                            fileContentIndex++;

                                            if (fileContentIndex == enc1.length)
                                                fileContentIndex = 0;
                                        }

                                        randomAccessFile.seek(0);
                                        randomAccessFile.write(buffer2encrypt, 0, (int) encrytChunkedSize);

                                        randomAccessFile.seek(0);
                                        randomAccessFile.read(buffer2decrypt, 0, (int) encrytChunkedSize);
                                        // Writes are positional, so without this seek the next
                                        // chunk would overwrite bytes 100 onward instead of
                                        // appending.
                                        randomAccessFile.seek(bytesDownloaded);
                                        encryptDone = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (MalformedURLException ex) {
                result = "RESULT_FAIL_URL_FORM";
                LogHelper.logExceptionSkipped(Boolean.TRUE, "AsyncHttpRequestVodTask", ex);
            } catch (FileNotFoundException ex) {
                // HttpURLConnection.getInputStream throws FileNotFoundException for error statuses
                // such as 404, so these are reported as a protocol failure.
                result = "RESULT_FAIL_PROTOCOL";
                LogHelper.logExceptionSkipped(Boolean.TRUE, "AsyncHttpRequestVodTask", ex);
            } catch (IOException ex) {
                result = "RESULT_FAIL_IO";
                LogHelper.logExceptionSkipped(Boolean.TRUE, "AsyncHttpRequestVodTask", ex);
            } finally {
                if (null != is) {
                    try {
                        is.close();
                    } catch (IOException ex) {
                        LogHelper.logExceptionSkipped(Boolean.TRUE, "AsyncHttpRequestVodTask", ex);
                    }
                }

                if (null != urlConnection) {
                    urlConnection.disconnect();
                }
            }

            try {
                // The file is closed whatever happened in the copy, so partial data stays on disk
                // for a later resume.
                randomAccessFile.close();
            } catch (IOException ex) {
                LogHelper.logExceptionSkipped(Boolean.TRUE, "AsyncHttpRequestVodTask", ex);
            }
            
            // The result is kept only for a cancelled task or an exact byte count; a stream that
            // ended early becomes RESULT_FAIL_IO.
            if((true == cancelled) || (bytesDownloaded == totalSize)) {
            }
            else {
                result = "RESULT_FAIL_IO";
            }
        } else {
            result = "RESULT_FAIL_IO";
        }
    }

    /**
     * Only measures the remote file and sends it as message 0. onPostExecute sends nothing further
     * for this task type.
     */
    private void fetchFileSize() {
        LogHelper.logError(Boolean.TRUE, "AsyncHttpRequestVodTask", "taskFileSize");

        String urlFixed = null;
        String paramsFixed = null;

        Map<String, String> ret = buildRequestData(url, params);
        urlFixed = ret.get("URL");
        paramsFixed = ret.get("PARAMS");

        String targetUrl = urlFixed;
        if ((false == post) && (paramsFixed != null) && (paramsFixed.length() > 0)) {
            targetUrl += "?" + paramsFixed;
        }
        totalSize = fetchContentLength(targetUrl);
        LogHelper.logError(Boolean.TRUE, "AsyncHttpRequestVodTask", "urlFixed:" + targetUrl);
        LogHelper.logError(Boolean.TRUE, "AsyncHttpRequestVodTask", "sizeTotal:" + Long.toString(totalSize));
        handler.sendMessage(handler.obtainMessage(0, totalSize));
    }

    @Override
    protected Integer doInBackground(Void... arg) {
        LogHelper.logError(Boolean.TRUE, "AsyncHttpRequestVodTask", "doInBackground()");

        if ((cancelled == false) && (isCancelled() == false)) {
            if (taskType.equalsIgnoreCase("download")) {
                downloadFile();
            } else if (taskType.equalsIgnoreCase("file_size")) {
                fetchFileSize();
            }
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        LogHelper.logError(Boolean.TRUE, "AsyncHttpRequestVodTask", "onProgressUpdate");

        if (taskType.equalsIgnoreCase("download")) {
            handler.sendMessage(handler.obtainMessage(2, values[0]));
        }
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled(Integer data) {
        LogHelper.logError(Boolean.TRUE, "AsyncHttpRequestVodTask", "onCancelled");

        cancelled = true;
        handler.sendMessage(handler.obtainMessage(3, bytesDownloaded));

        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Integer data) {
        LogHelper.logError(Boolean.TRUE, "AsyncHttpRequestVodTask", "onPostExecute()");

        if (taskType.equalsIgnoreCase("download")) {
            Message msg;

            if ((cancelled == false) && (isCancelled() == false)) {
                if (result.equalsIgnoreCase("RESULT_SUCCESS")) {
                    msg = handler.obtainMessage(1, bytesDownloaded);
                }
                else {
                    if ((bytesDownloaded == totalSize) && (0 < totalSize)) {
                        result = "RESULT_SUCCESS";
                        msg = handler.obtainMessage(1, bytesDownloaded);
                    }
                    else {
                        msg = handler.obtainMessage(4, bytesDownloaded);
                    }
                }
            } else {
                msg = handler.obtainMessage(3, bytesDownloaded);
            }

            handler.sendMessage(msg);
        }
        super.onPostExecute(data);
    }

    /**
     * Only sets the flag. The copy loop stops at its next chunk, and onPostExecute then reports
     * message 3.
     */
    public void cancelTask() {
        LogHelper.logError(Boolean.TRUE, "AsyncHttpRequestVodTask", "setCancel");
        cancelled = true;
    }

    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }

    public void setEncryptSuffix(String encryptSuffix) {
        this.encryptSuffix = encryptSuffix;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    /**
     * Must be called before execute, because both requests read the flag on the background thread.
     */
    public void setSecured(boolean secured) {
        this.secured = secured;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }
}
