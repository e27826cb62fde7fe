/*
 * Drives a server-side playback session and related content-service calls over HTTP, and routes
 * replies to a listener Handler. Each request method records its name in lastRequest, packs its
 * parameters as one String[] of alternating names and values, and runs a request task whose result
 * reaches SessionResponseHandler. That handler reads lastRequest when the reply arrives. Connect,
 * open and keepalive replies become a map tagged with method and sent to the listener as message
 * 1; other replies are dropped. The size lookup chains into open through the static contentUrl and
 * fileName fields.
 */
package app.event;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.tellalio.starplayer.StarplayerApplication;

import app.data.AppSettings;
import app.data.SessionInfo;
import app.device.LogHelper;
import app.http.StringRequestTask;
import app.http.StringRequestTask.StringResult;
import app.http.VodDownloadTask;
import app.stats.TransferStats;
import util.TimeFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SessionController {
    /**
     * These fields are static, so every instance shares them. requestTotalBytes stores the service
     * URL and file path here, and the response handler reads them back when the size arrives. A
     * second controller calling requestTotalBytes in between overwrites both.
     */
    public static String contentUrl = null;
    public static String fileName = null;
    /**
     * Name of the most recent request. Replies are matched to it when they arrive, not when they
     * are sent, so a reply that comes back after another call has set a new name is handled under
     * that newer name.
     */
    private String lastRequest;
    private Context context = null;
    /**
     * Receives every task result; listener is the caller's Handler that gets the parsed outcome.
     */
    private Handler responseHandler = null;

    private Handler listener = null;


    public SessionController(Context ctx, Handler listener) {
        this.lastRequest = null;
        this.context = ctx;
        this.listener = listener;
        // SessionResponseHandler calls the no-argument Handler constructor, which attaches to the
        // calling thread's Looper. The controller must therefore be built on a thread that has
        // one, and replies are handled on that thread.
        this.responseHandler = new SessionResponseHandler(this);
    }

    /**
     * A new parser per call, so its error code never carries over; returns null on any parse
     * failure, which the handler turns into an empty map.
     */
    private HashMap<String, String> parseSessionXml(String raw) {
        return new SessionXmlParser().parse(raw);
    }

    /**
     * Unlike the content-service calls, no argument is checked, so null ids go into the parameter
     * list as is. The license key from the app's auth info is sent as cpcode.
     */
    public void connect(String serviceUrl, String userId, String playerId, String url, String referer) {
        LogHelper.logErrorSkipped(true, "PlayerSessionCtrl", "[connect] : " + userId + "/" + playerId + "/" + url);
        LogHelper.logErrorSkipped(true, "PlayerSessionCtrl", "url:" + serviceUrl);
        this.lastRequest = "connect";
        StringRequestTask stringReqTask = new StringRequestTask(this.context, new String[]{serviceUrl}, this.responseHandler, null);
        List<String[]> params = new ArrayList();
        // One String[] of alternating names and values: each even index is a parameter name and
        // the next odd index its value, e.g. index 2 "user-id" and index 3 userId.
        params.add(new String[]{"method", "connect", "user-id", userId, "player-id", playerId, "url", url, "user-agent", "MobileStarPlayer", "referer", referer, "cpcode", StarplayerApplication.getAuthInfo().getLicenseKey(), "os", "android", "os-version", TimeFormat.getOsVersion()});
        stringReqTask.setParams(params, true);
        stringReqTask.execute(new Void[0]);
    }

    /**
     * isFile picks both the method and the name of the value field: true sends delete_file with
     * urls=filePaths, false sends delete_category with names=filePaths. filePaths goes as one
     * string. With no content-service URL or user id nothing is sent, and lastRequest keeps its
     * previous value because it is set only inside the check.
     */
    public void deleteFiles(String filePaths, boolean isFile) {
        SessionInfo authInfo = StarplayerApplication.getAuthInfo();
        String userId = authInfo.getUserId();
        String serverUrl = authInfo.getScmsUrl();
        if (serverUrl != null && !serverUrl.isEmpty() && userId != null && !userId.isEmpty()) {
            String method;
            String represent;
            StringRequestTask stringReqTask = new StringRequestTask(this.context, new String[]{serverUrl}, this.responseHandler, null);
            List<String[]> params = new ArrayList();
            if (isFile) {
                method = "delete_file";
            } else {
                method = "delete_category";
            }
            if (isFile) {
                represent = "urls";
            } else {
                represent = "names";
            }
            this.lastRequest = method;
            // file-size is fixed at "0" for deletes. The reply is received but produces no
            // listener message.
            params.add(new String[]{"method", method, "user-id", userId, "os", "android", "os-version", TimeFormat.getOsVersion(), "device-model", Build.MODEL, "device-id", TimeFormat.getHashedAndroidId(), "file-size", "0", represent, filePaths});
            stringReqTask.setParams(params, true);
            stringReqTask.execute(new Void[0]);
        }
    }

    /**
     * The stored session id is sent. With no session id the request is skipped, but
     * lastRequest still becomes "disconnect". No listener message follows a disconnect reply.
     */
    public void disconnect(String sessionUrl) {
        this.lastRequest = "disconnect";
        // AppSettings here is the imported app.data class, since a single-type import takes
        // precedence over the same-named class in this package; it is not the preference helper in
        // app.event.
        LogHelper.logErrorSkipped(true, "PlayerSessionCtrl", "[disconnect] : " + AppSettings.getInstance().getSessionId());
        LogHelper.logErrorSkipped(true, "PlayerSessionCtrl", "url:" + sessionUrl);
        if (AppSettings.getInstance().getSessionId() != null) {
            String transferBytes = Integer.toString(TransferStats.transferredBytes);
            LogHelper.logErrorSkipped(true, "PlayerSessionCtrl", "transferBytes:" + transferBytes);
            StringRequestTask stringReqTask = new StringRequestTask(this.context, new String[]{sessionUrl}, this.responseHandler, null);
            List<String[]> params = new ArrayList();
            params.add(new String[]{"method", "disconnect", "session-id", AppSettings.getInstance().getSessionId(), "transferred-bytes", transferBytes, "cpcode", StarplayerApplication.getAuthInfo().getLicenseKey()});
            stringReqTask.setParams(params, true);
            stringReqTask.execute(new Void[0]);
        }
    }

    /**
     * lastRequest is set before the URL and user-id check, so a skipped download still changes it,
     * unlike deleteFiles. The long size is sent as decimal text, e.g. 1048576 becomes "1048576",
     * and contentid travels as the url parameter.
     */
    public void download(String contentid, long transferBytes) {
        this.lastRequest = "download";
        SessionInfo authInfo = StarplayerApplication.getAuthInfo();
        String userId = authInfo.getUserId();
        String serverUrl = authInfo.getScmsUrl();
        if (serverUrl != null && !serverUrl.isEmpty() && userId != null && !userId.isEmpty()) {
            StringRequestTask stringReqTask = new StringRequestTask(this.context, new String[]{serverUrl}, this.responseHandler, null);
            List<String[]> params = new ArrayList();
            params.add(new String[]{"method", "download", "user-id", userId, "os", "android", "os-version", TimeFormat.getOsVersion(), "device-model", Build.MODEL, "device-id", TimeFormat.getHashedAndroidId(), "url", contentid, "file-size", "" + transferBytes});
            stringReqTask.setParams(params, true);
            stringReqTask.execute(new Void[0]);
        }
    }

    public String getLastRequest() {
        return this.lastRequest;
    }

    /**
     * This is the first half of a two-step open. The size lookup result comes back as message 0.
     * If a session id is set at that point, the handler calls open(sessionUrl, tmpFilePath, size).
     * sessionUrl is kept in contentUrl and becomes open()'s service URL.
     */
    public void requestTotalBytes(String streamUrl, String tmpFilePath, String sessionUrl) {
        this.lastRequest = "totalbytes";
        fileName = tmpFilePath;
        contentUrl = sessionUrl;
        VodDownloadTask vodDownloadTask = new VodDownloadTask(streamUrl, null, this.responseHandler);
        vodDownloadTask.setTaskType("file_size");
        vodDownloadTask.setReferer(tmpFilePath);
        vodDownloadTask.setSecured(true);
        vodDownloadTask.execute(new Void[0]);
    }

    /**
     * Unlike disconnect, this sends even when the session id is null. The reply reaches the listener
     * tagged method=keepalive.
     */
    public void keepAlive(String sessionUrl) {
        this.lastRequest = "keepalive";
        LogHelper.logErrorSkipped(true, "PlayerSessionCtrl", "[keepAlive] : " + AppSettings.getInstance().getSessionId());
        LogHelper.logErrorSkipped(true, "PlayerSessionCtrl", "url:" + sessionUrl);
        // TransferStats.transferredBytes is an int read at call time and sent as its decimal
        // string.
        String transferBytes = Integer.toString(TransferStats.transferredBytes);
        LogHelper.logErrorSkipped(true, "PlayerSessionCtrl", "transferBytes:" + transferBytes);
        StringRequestTask stringReqTask = new StringRequestTask(this.context, new String[]{sessionUrl}, this.responseHandler, null);
        List<String[]> params = new ArrayList();
        params.add(new String[]{"method", "keepalive", "session-id", AppSettings.getInstance().getSessionId(), "transferred-bytes", transferBytes, "cpcode", StarplayerApplication.getAuthInfo().getLicenseKey()});
        stringReqTask.setParams(params, true);
        stringReqTask.execute(new Void[0]);
    }

    /**
     * Reports the progress of a transfer. Nothing is sent when the content-service URL or user id
     * is empty, though lastRequest has already changed.
     */
    public void reportMissProgress(String url, String description, String bytesTransferred, String status, String errorCode) {
        this.lastRequest = "miss-progress";
        SessionInfo authInfo = StarplayerApplication.getAuthInfo();
        String userId = authInfo.getUserId();
        String serverUrl = authInfo.getScmsUrl();
        if (serverUrl != null && !serverUrl.isEmpty() && userId != null && !userId.isEmpty()) {
            // A success code is never forwarded: RESULT_SUCCESS is rewritten to RESULT_FAIL before
            // sending, while any other error code, including null, is sent unchanged.
            if ("RESULT_SUCCESS".equals(errorCode)) {
                errorCode = "RESULT_FAIL";
            }
            StringRequestTask stringReqTask = new StringRequestTask(this.context, new String[]{serverUrl}, this.responseHandler, null);
            List<String[]> params = new ArrayList();
            params.add(new String[]{"method", "miss-progress", "user-id", userId, "os", "android", "os-version", TimeFormat.getOsVersion(), "device-model", Build.MODEL, "device-id", TimeFormat.getHashedAndroidId(), "url", url, "status-cd", status, "description", description, "error-cd", errorCode, "progress", bytesTransferred});
            stringReqTask.setParams(params, true);
            stringReqTask.execute(new Void[0]);
        }
    }

    /**
     * Sends the stored session id with the content size. When reached from the handler, the
     * session id is non-null and contentTotalBytes is the looked-up size in decimal; a direct call
     * may send a null session id.
     */
    public void open(String serviceUrl, String tmpFilePath, String contentTotalBytes) {
        this.lastRequest = "open";
        LogHelper.logErrorSkipped(true, "PlayerSessionCtrl", "[open] : " + AppSettings.getInstance().getSessionId());
        LogHelper.logErrorSkipped(true, "PlayerSessionCtrl", "totalBytes:" + contentTotalBytes);
        LogHelper.logErrorSkipped(true, "PlayerSessionCtrl", "url:" + serviceUrl);
        StringRequestTask stringReqTask = new StringRequestTask(this.context, new String[]{serviceUrl}, this.responseHandler, null);
        List<String[]> params = new ArrayList();
        params.add(new String[]{"method", "open", "session-id", AppSettings.getInstance().getSessionId(), "total-bytes", contentTotalBytes, "cpcode", StarplayerApplication.getAuthInfo().getLicenseKey(), "os", "android", "os-version", TimeFormat.getOsVersion()});
        stringReqTask.setParams(params, true);
        stringReqTask.execute(new Void[0]);
    }

    /**
     * Turns a session reply into a map holding only id, status and message. errorCode records why
     * the last parse failed: the XmlDocumentParser code when that parser reports one, 4 for empty
     * or null input, 5 for no document, 6 for a root other than session.
     */
    private class SessionXmlParser {
        private int errorCode;
        private String lastXml;
        private boolean logEnabled;
        private String logTag;

        private SessionXmlParser() {
            this.logEnabled = true;
            this.logTag = "PlayerSessionParser";
            this.errorCode = 0;
            this.lastXml = null;
        }

        public HashMap<String, String> parse(String xml) {
            LogHelper.logErrorSkipped(this.logEnabled, this.logTag, "parseXml: " + xml);
            this.lastXml = xml;
            if (xml != null && xml.length() > 0) {
                XmlDocumentParser xmlParser = new XmlDocumentParser();
                Document doc = xmlParser.parse(xml);
                if (xmlParser.getErrorCode() != 0) {
                    this.errorCode = xmlParser.getErrorCode();
                    LogHelper.logErrorSkipped(this.logEnabled, this.logTag, "parseXml >>> error: PARSER(" + this.errorCode + ")");
                    return null;
                } else if (doc == null) {
                    LogHelper.logErrorSkipped(this.logEnabled, this.logTag, "parseXml >>> error: ERR_NO_DOM");
                    this.errorCode = 5;
                    return null;
                } else {
                    Element session = doc.getDocumentElement();
                    // The root name is compared case-insensitively, so <SESSION> is accepted too.
                    if (session.getNodeName().equalsIgnoreCase("session")) {
                        HashMap<String, String> outMap = new HashMap();
                        // getElementsByTagName searches all descendants, and a tag is taken only
                        // when it appears exactly once; with zero or two matches its key is left
                        // out. For <session><id>a1</id><status>ok</status></session> the map is
                        // {id=a1, status=ok}.
                        NodeList tagNodes = session.getElementsByTagName("id");
                        if (tagNodes.getLength() == 1) {
                            outMap.put("id", tagNodes.item(0).getTextContent());
                        }
                        tagNodes = session.getElementsByTagName("status");
                        if (tagNodes.getLength() == 1) {
                            outMap.put("status", tagNodes.item(0).getTextContent());
                        }
                        tagNodes = session.getElementsByTagName("message");
                        if (tagNodes.getLength() == 1) {
                            outMap.put("message", tagNodes.item(0).getTextContent());
                        }
                        return outMap;
                    }
                    LogHelper.logErrorSkipped(this.logEnabled, this.logTag, "parseXml >>> error: ERR_NO_ROOT");
                    this.errorCode = 6;
                    return null;
                }
            } else {
                LogHelper.logErrorSkipped(this.logEnabled, this.logTag, "parseXml >>> error: ERR_STR_XML");
                this.errorCode = 4;
                return null;
            }
        }
    }

    private class SessionResponseHandler extends Handler {
        private SessionController owner = null;

        public SessionResponseHandler(SessionController owner) {
            this.owner = owner;
        }

        @Override
        public void handleMessage(Message msg) {
            String xmlString = null;
            HashMap<String, String> sessionInfoMap = null;
            LogHelper.logErrorSkipped(true, "PlayerSessionCtrl", "SessionResponseHandler >>> handleMessage");
            // msg.what 0 carries a Long size from the totalbytes lookup, and 1 carries a list of
            // StringResult, as the casts below expect.
            switch (msg.what) {
                case 0:
                    LogHelper.logErrorSkipped(true, "PlayerSessionCtrl", "SessionResponseHandler >>> handleMessage >>> STATUS_GET_TOTAL");
                    // A size that arrives after lastRequest has moved on from totalbytes is
                    // ignored, so the open step never runs.
                    if (this.owner.lastRequest.equalsIgnoreCase("totalbytes")) {
                        long totalBytes = ((Long) msg.obj).longValue();
                        // With no session id there is nothing to open with, so the chain stops
                        // here silently.
                        if (AppSettings.getInstance().getSessionId() != null) {
                            SessionController.this.open(SessionController.contentUrl, SessionController.fileName, Long.toString(totalBytes));
                        }
                    }
                    break;
                case 1:
                    // Only the first result is read, matching the single URL each request is built
                    // with.
                    List<StringResult> resultList = (List) msg.obj;
                    xmlString = null;
                    if (resultList.get(0).resultCode == "RESULT_SUCCESS") {
                        xmlString = resultList.get(0).resultData;
                    }
                    LogHelper.logErrorSkipped(true, "PlayerSessionCtrl", "Response: " + xmlString);
                    // For connect, open and keepalive the map is never left null. A failed request
                    // or an unparseable reply both yield an empty map, so the listener still gets
                    // a message carrying only the method key.
                    if (this.owner.lastRequest.equalsIgnoreCase("connect") && xmlString != null) {
                        sessionInfoMap = this.owner.parseSessionXml(xmlString);
                        if (sessionInfoMap == null) {
                            sessionInfoMap = new HashMap();
                        }
                    } else if (this.owner.lastRequest.equalsIgnoreCase("connect") && xmlString == null) {
                        sessionInfoMap = new HashMap();
                    } else if (this.owner.lastRequest.equalsIgnoreCase("open") && xmlString != null) {
                        sessionInfoMap = this.owner.parseSessionXml(xmlString);
                        if (sessionInfoMap == null) {
                            sessionInfoMap = new HashMap();
                        }
                    } else if (this.owner.lastRequest.equalsIgnoreCase("open") && xmlString == null) {
                        sessionInfoMap = new HashMap();
                    } else if (this.owner.lastRequest.equalsIgnoreCase("keepalive") && xmlString != null) {
                        sessionInfoMap = this.owner.parseSessionXml(xmlString);
                        if (sessionInfoMap == null) {
                            sessionInfoMap = new HashMap();
                        }
                    } else if (this.owner.lastRequest.equalsIgnoreCase("keepalive") && xmlString == null) {
                        sessionInfoMap = new HashMap();
                    } else if (!this.owner.lastRequest.equalsIgnoreCase("disconnect") && !this.owner.lastRequest.equalsIgnoreCase("download") && !this.owner.lastRequest.equalsIgnoreCase("delete_category")) {
                        this.owner.lastRequest.equalsIgnoreCase("delete_file");
                    }
                    // The method key tells the listener which request the map answers. Disconnect,
                    // download, delete and other replies leave the map null and send nothing.
                    if (sessionInfoMap != null) {
                        if (this.owner.lastRequest.equalsIgnoreCase("connect")) {
                            sessionInfoMap.put("method", "connect");
                            this.owner.listener.sendMessage(Message.obtain(this.owner.listener, 1, sessionInfoMap));
                            break;
                        } else if (this.owner.lastRequest.equalsIgnoreCase("open")) {
                            sessionInfoMap.put("method", "open");
                            this.owner.listener.sendMessage(Message.obtain(this.owner.listener, 1, sessionInfoMap));
                            break;
                        } else if (this.owner.lastRequest.equalsIgnoreCase("keepalive")) {
                            sessionInfoMap.put("method", "keepalive");
                            this.owner.listener.sendMessage(Message.obtain(this.owner.listener, 1, sessionInfoMap));
                            break;
                        } else if (this.owner.lastRequest.equalsIgnoreCase("disconnect")) {
                            break;
                        } else {
                            if (this.owner.lastRequest.equalsIgnoreCase("download")) {
                                break;
                            } else if (this.owner.lastRequest.equalsIgnoreCase("delete_category")) {
                                break;
                            } else {
                                this.owner.lastRequest.equalsIgnoreCase("delete_file");
                                break;
                            }
                        }
                    }
                    break;
            }
            // Every message, whatever its code, is also passed to the base Handler afterwards.
            super.handleMessage(msg);
        }
    }
}
