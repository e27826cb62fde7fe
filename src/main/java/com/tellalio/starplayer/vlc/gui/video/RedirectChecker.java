/*
 * Sends one HEAD request to a URL on its own thread to learn whether the server answers with a
 * permanent redirect, and hands the answer back through an array the caller passed in. start
 * spawns the thread; run does the work and can also be called directly. The answer goes into slots
 * 0 and 1 as strings. Nothing is written when the request throws, so the caller must tell an
 * unfinished or failed check from a finished one on its own.
 */
package com.tellalio.starplayer.vlc.gui.video;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import app.device.LogHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

class RedirectChecker implements Runnable {

    String url = null;
    String referer = null;
    /**
     * Shared with the caller and written from the worker thread; it needs at least two slots.
     */
    Object[] results = null;
    RedirectChecker(Object[] results, String urlStr, String referer) {
        this.results = results;
        this.url = urlStr;
        this.referer = referer;
    }

    private TrustManager trustAllManager = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {}
        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {}
        @Override
        public X509Certificate[] getAcceptedIssuers() {return null;}
    };

    // Sum of the string's bytes, as hex.
    private String checksum(String str) {
        // Uses the platform default charset; for "bytes=0-1023" the bytes add up to 903, which
        // gives "387".
        byte[] bytes = str.getBytes();
        int sum=0;
        for(int i=0; i<bytes.length; i++)
            sum+=bytes[i];
        return Integer.toHexString(sum);
    }

    public final void start() {
        // Each call starts a new thread that runs run once.
        new Thread(this).start();
    }

    // Sends a HEAD request without following redirects; on a 301 stores "true" and the
    // Location header in results, otherwise "false" and " ".
    @Override
    public void run() {
        // Declared outside the try so that finally can disconnect whatever was opened.
        HttpURLConnection conn = null;

        try {
            LogHelper.logErrorSkipped(Boolean.TRUE, "CheckHttpRedirection", "processCheckRedirection: url:" + this.url + "  referer:" + this.referer);

            URL url = new URL(this.url);
            String domain = url.getHost();
            URLConnection urlConnection = url.openConnection();
            conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(urlConnection);
            
            // Without a given referer, the request's own host is sent in its place.
            if(this.referer==null)
                this.referer=domain;

            String rangeStr = "bytes=0-"+Integer.toString(1023);
            String csum = checksum(rangeStr);

            conn.setRequestMethod("HEAD");
            // Redirects must not be followed, or the 3xx answer and its Location header would
            // never be seen.
            conn.setInstanceFollowRedirects(false);
            // Connect and read each time out after 3000 ms, which raises an IOException handled
            // below.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setRequestProperty("Cache-Control", "no-cache, no-store, no-transform");
            conn.setRequestProperty("Connection", "keep-alive");
            conn.setRequestProperty("Host", domain);
            conn.setRequestProperty("Referer", this.referer);
            conn.setRequestProperty("Range", rangeStr);
            conn.setRequestProperty("User-Agent", "StarPlayer/1.0");
            conn.setRequestProperty("X-Streaming-Session", "01234567890");
            conn.setRequestProperty("X-Streaming-Checksum", csum);
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("X-Streaming-Domain", domain);

            // This call sends the request and blocks until the status line arrives.
            int responseCode = conn.getResponseCode();
            LogHelper.logErrorSkipped(Boolean.TRUE, "CheckHttpRedirection", "processCheckRedirection: ResponseCode:" + responseCode);

            // Only 301 counts as a redirect; any other code, other 3xx codes included, is reported
            // as false.
            if (responseCode == 301) {
                Map<String, List<String>> headerFields = conn.getHeaderFields();

                List location = null;
                if(headerFields!=null) {
                    // Tries the header name as written, then in lower case.
                    location = headerFields.get("Location");
                    if(location==null) {
                        location = headerFields.get("location");
                    }
                }

                if(location!=null) {
                    results[0] = new String("true");
                    // When there are several Location values, the first one is used.
                    results[1] = new String((String) location.get(0));
                }else {
                    results[0] = new String("false");
                    results[1] = new String(" ");
                }
            }else {
                results[0] = new String("false");
                results[1] = new String(" ");
            }

            LogHelper.logErrorSkipped(Boolean.TRUE, "CheckHttpRedirection", "processCheckRedirection: redirection:" + results[0] + " location:" + results[1]);
        } catch (MalformedURLException ex) {
            LogHelper.logExceptionSkipped(Boolean.TRUE, "CheckHttpRedirection", ex);
        } catch (ProtocolException ex) {
            LogHelper.logExceptionSkipped(Boolean.TRUE, "CheckHttpRedirection", ex);
        } catch (IOException ex) {
            LogHelper.logExceptionSkipped(Boolean.TRUE, "CheckHttpRedirection", ex);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
