/*
 * Downloads one URL into a file on a new background thread and reports through a Callback.
 * download starts a thread that runs downloadFile. An HTTP 200 body is copied to savePath in
 * 4096-byte chunks and reported as onDownloadEnd(true, ...). Any other status gives
 * onDownloadEnd(false, ..., null), and an IOException gives onDownloadError. Both callbacks run on
 * that worker thread, not on the caller's.
 */
package com.tellalio.starplayer.mediaguard;

import android.net.Uri;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SimpleDownloader {
    private final String TAG = "SimpleDownloader";
    private static final boolean ENABLE_LOG = true;

    private Uri mMediaUri;
    private String mDownloadUrl;
    private String mSavePath;
    /**
     * Chooses the Cache-Control header: "no-cache" when false, "max-stale" when true.
     */
    private boolean mCache;

    private Callback mCallback;

    /**
     * Callbacks are invoked on the download thread, so implementations must switch threads
     * themselves before touching the UI.
     */
    public interface Callback {
        public void onDownloadEnd(boolean result, Uri mediaUri, String filePath);
        public void onDownloadError();
    }
    
    public SimpleDownloader() {
        mCache = false;
    }
    
    public SimpleDownloader(boolean cache) {
        mCache = cache;
    }

    private void downloadFile(Uri mediaUri, String downloadUrl, String savePath, Callback callback) throws IOException {
        if (downloadUrl == null || "".equals(downloadUrl)) {
            return;
        }
        if (savePath == null || "".equals(savePath)) {
            return;
        }
        URL url = new URL(downloadUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // 60 * 60 * 24 = 86400 seconds, one day.
        int maxAge = 60 * 60 * 24;
        if (!mCache) {
            connection.addRequestProperty("Cache-Control", "no-cache");
        } else {
            // Sends "max-stale=86400", letting an HTTP cache serve a response up to one day past
            // its expiry.
            connection.addRequestProperty("Cache-Control", "max-stale=" + maxAge);
        }
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        // This call sends the request and blocks until the status line arrives.
        int responseCode = connection.getResponseCode();

        if (responseCode == HttpURLConnection.HTTP_OK) {
            connection.getContentType();
            connection.getContentLength();
            InputStream is = null;
            FileOutputStream fos = null;
            
            is = connection.getInputStream();
            // The finally block closes both streams even if a write fails. That exception then
            // reaches onDownloadError, and onDownloadEnd is not called.
            try {
                fos = new FileOutputStream(savePath);
                
                byte[] buffer = new byte[4096];
                int readLen = -1;
                while ((readLen = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, readLen);
                }
            } finally {
                if (fos != null) {
                    fos.close();
                }
                is.close();
            }
            if (callback != null) {
                callback.onDownloadEnd(true, mediaUri, savePath);
            }
        } else {
            if (callback != null) {
                callback.onDownloadEnd(false, mediaUri, null);
            }
        }
        connection.disconnect();
    }

    public void download(final Uri mediaUri, final String downloadUrl, final String savePath, final Callback callback) {
        mMediaUri = mediaUri;
        mDownloadUrl = downloadUrl;
        mCallback = callback;
        mSavePath = savePath;
        // Each call starts its own thread, so two calls with the same savePath write the same file
        // concurrently.
        Thread t = new Thread() {
           @Override
           public void run() {
               try {
                   downloadFile(mediaUri, downloadUrl, savePath, callback);
               } catch (IOException e) {
                   e.printStackTrace();
                   if (callback != null) {
                       callback.onDownloadError();
                   }
               }
           } 
        };
        t.start();
    }

    @Override
    protected void finalize() throws Throwable {
    }
}
