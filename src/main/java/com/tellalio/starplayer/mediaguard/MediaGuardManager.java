/*
 * Loads a screen-capture block list and several bypass lists from an encrypted JSON document, with
 * layered fallbacks. initMediaGuard downloads the document into the app's data directory on a
 * background thread. Its callback decrypts the text and parses it with initblist. Any failure goes
 * to errorBlist, which tries the saved blist.json, then a bundled asset, and last the built-in
 * SCREEN_CAPTURE_APP_LIST. initblist fills the fields the getters return, so those stay null until
 * some load sets them. isLicenseToGameLauncher separately matches the session license key against
 * a fixed list.
 */
package com.tellalio.starplayer.mediaguard;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.text.TextUtils;

import com.tellalio.starplayer.StarplayerApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import app.data.SessionInfo;
import app.event.StringCipher;

import kr.co.tellalio.libaxis.util.HWDecoderUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaGuardManager {
    /**
     * Address initMediaGuard downloads the encrypted list from.
     */
    public static final String KEY_MEDIAGUARD_BLIST_URL = "http://blist.example/player_ent/blist_native.html";

    /**
     * Default block-list names assigned to mBlackList whenever the downloaded, saved or bundled
     * list cannot be read or lacks a "blist" array.
     */
    public static final String[] SCREEN_CAPTURE_APP_LIST = {
            "screencast",
            "recorder",
            "capture",
            "record",
            "screenrec",
            "레코더",
            "mobizen",
            "모비즌",
            "wizrec",
            "asr",
            "차단 전화 및 sms",
            "svr",
            "smr pro",
            "quickrec",
            "rec.",
            "화면녹화"
    };
    public static final String[] SCREEN_CAPTURE_INSTALLED_APP_LIST = {
            "mobizen",
            "모비즌"
    };
    public static final String[] SCREEN_CAPTURE_LICENCE_APP_LIST = {
            "game launcher"
    };
    public static final String[] SCREEN_CAPTURE_LICENCE_INSTALL_LIST = {
            "com.samsung.android.game.gamehome"
    };
    /**
     * License keys for which isLicenseToGameLauncher returns true; they are compared
     * case-insensitively and as whole strings.
     */
    public static final String[] CP_LIST_FOR_ADDED_SCREEN_CAPTURE = new String[]{
            "11C9793E-6CE5-4E1F-9AAD-F34D9823C6CB",
            "D36BC6CD-A9D0-47CB-B40F-0D5A9195AEEC",
            "193C88AC-2B4B-4FD4-8392-B8C010950D89",
            "A48F04A1-9AEF-46AA-9F1D-6F4AEE25F3FC"
    };
    public static final String[] CS_APP_LIST = {
            "모바일 지원",
            "알파ON클래스",
            "ezMobile"
    };

    /**
     * Non-empty app_name values from the "blist" entries, or SCREEN_CAPTURE_APP_LIST after a
     * failed load.
     */
    private String[] mBlackList;
    private String[] mBlackListBypass;
    /**
     * Non-empty application_id values from the same "blist" entries, filtered separately from
     * mBlackList, so positions in the two arrays need not line up.
     */
    private String[] mApplicationIdList;
    /**
     * Whole "blist" entries with both fields kept together; use this when a name must be paired
     * with its id.
     */
    private List<CaptureToolInformation> mCaptureList;
    private String[] mHdmiListBypass;
    private String[] mRootingListBypass;
    private String[] mCsAppList;
    private ArrayList<HWDecoderUtil.DecoderBySOC> mHwDecoderContOpList = new ArrayList<HWDecoderUtil.DecoderBySOC>();

    /**
     * Joins all lines with "\n" between them, so a trailing newline is dropped and "\r\n" becomes
     * "\n". For example, "a\r\nb\n" yields "a\nb". Bytes are read with the platform default
     * charset.
     */
    private static String convertStreamToString(InputStream is)
            throws java.io.IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        // Only the first line is appended without a separator, so no leading "\n" appears.
        Boolean firstLine = true;
        String line = null;
        while ((line = reader.readLine()) != null) {
            if (firstLine) {
                sb.append(line);
                firstLine = false;
            } else {
                sb.append("\n").append(line);
            }
        }
        // Closing the reader also closes the stream passed in, including an asset stream from
        // errorBlist.
        reader.close();
        return sb.toString();
    }

    /**
     * Throws if the file is missing; errorBlist and the download callback catch this and move on
     * to their next fallback.
     */
    private static String getStringFromFile(String filePath) throws IOException {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        fin.close();
        return ret;
    }

    /**
     * Matches whole strings ignoring case, not substrings: "abc" matches "ABC" but not "ABCD". A
     * null string or null list gives false.
     */
    private boolean existInList(String str, String[] list) {
        if (str == null || list == null) {
            return false;
        }
        for (int i = 0; i < list.length; i++) {
            if (str.equalsIgnoreCase(list[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized because it runs on the download thread and may also run from errorBlist. Each
     * list is parsed in its own try block, so a missing or malformed section leaves only that
     * field at its previous value while the others still update.
     */
    private synchronized void initblist(String blistJson) {
        try {
            JSONObject object = new JSONObject(blistJson);

            try {
                ArrayList<String> captureToolList = new ArrayList<String>();
                ArrayList<String> idList = new ArrayList<String>();
                JSONArray jsonArray = object.getJSONArray("blist");

                Gson gson= new Gson();
                Type type = new TypeToken<List<CaptureToolInformation>>() {}.getType();
                // Gson maps each element's "app_name" and "application_id" keys onto the
                // same-named fields of CaptureToolInformation.
                mCaptureList = gson.fromJson(jsonArray.toString(), type);

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jObject = jsonArray.getJSONObject(i);
                    // optString returns "" for a missing key, so an entry lacking a name is
                    // skipped here rather than aborting the loop.
                    String capTool = jObject.optString("app_name");
                    if (! capTool.isEmpty()) {
                        captureToolList.add(capTool);
                    }
                    String applicationId = jObject.optString("application_id");
                    if (! applicationId.isEmpty()) {
                        idList.add(applicationId);
                    }
                }
                mBlackList = captureToolList.toArray(new String[captureToolList.size()]);
                mApplicationIdList = idList.toArray(new String[idList.size()]);
            } catch (JSONException e) {
                // Reached when "blist" is absent or an element is not an object;
                // mApplicationIdList keeps its previous value.
                mBlackList = SCREEN_CAPTURE_APP_LIST;
                e.printStackTrace();
            }

            // blist bypass
            try {
                ArrayList<String> blistBypassList = new ArrayList<String>();
                JSONArray jsonArray = object.getJSONArray("blist_bypass");
                for (int i = 0; i < jsonArray.length(); i++) {
                    // getString throws on an entry without app_name, which discards the whole
                    // bypass list, unlike the optString handling above.
                    blistBypassList.add(jsonArray.getJSONObject(i).getString("app_name"));
                }
                mBlackListBypass = blistBypassList.toArray(new String[blistBypassList.size()]);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                ArrayList<String> hdmiListbypassList = new ArrayList<String>();
                JSONArray jsonArray = object.getJSONArray("hdmi_bypass");
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Device model strings, read the same all-or-nothing way as the bypass list
                    // above.
                    hdmiListbypassList.add(jsonArray.getJSONObject(i).getString("model"));
                }
                mHdmiListBypass = hdmiListbypassList.toArray(new String[hdmiListbypassList.size()]);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                ArrayList<String> rootingBypassList = new ArrayList<String>();
                JSONArray jsonArray = object.getJSONArray("rooting_bypass");
                for (int i = 0; i < jsonArray.length(); i++) {
                    rootingBypassList.add(jsonArray.getJSONObject(i).getString("model"));
                }
                mRootingListBypass = rootingBypassList.toArray(new String[rootingBypassList.size()]);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                ArrayList<String> csAppList = new ArrayList<String>();
                JSONArray jsonArray = object.getJSONArray("cs_app_list");
                for (int i = 0; i < jsonArray.length(); i++) {
                    csAppList.add(jsonArray.getJSONObject(i).getString("app_name"));
                }
                mCsAppList = csAppList.toArray(new String[csAppList.size()]);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                if (mHwDecoderContOpList != null) {
                    mHwDecoderContOpList = new ArrayList<>();
                }
                JSONArray containerOptions = object.getJSONArray("hw_acceleration");
                for (int i = 0; i < containerOptions.length(); i++) {
                    JSONObject jsonObject = containerOptions.getJSONObject(i);
                    // Every entry needs "key", "value" and "option". Entries before a faulty one
                    // have already been passed to HWDecoderUtil when the exception stops the loop.
                    HWDecoderUtil.addDecoderOption(jsonObject.getString("key"),
                            jsonObject.getString("value"),
                            jsonObject.getString("option"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            // Only reached when the text is not a JSON object at all; the other list fields are
            // left unchanged.
            mBlackList = SCREEN_CAPTURE_APP_LIST;
            e.printStackTrace();
        }
    }

    public String[] getBlackListBypass() {
        return mBlackListBypass;
    }

    public List<CaptureToolInformation> getCaptureList() {
        return mCaptureList;
    }

    /**
     * Returns the app's private data directory, where blist.json is both written and read, or null
     * if the package lookup fails.
     */
    public static String getTempPath(Context context) {

        String dataDir = null;
        try {
            dataDir = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return dataDir;
    }

    /**
     * Tries the previously saved blist.json first and returns as soon as it is non-empty and
     * handed to initblist. A missing file or a decrypt error falls through to the bundled asset.
     */
    public void errorBlist(Context context) {
        String filePath = getTempPath(context) + File.separator + "blist.json";
        try {
            String blistJson = getStringFromFile(filePath);
            if (!TextUtils.isEmpty(blistJson)) {
                // The same key as in initMediaGuard, since this file is the one the downloader
                // wrote.
                initblist(StringCipher.decrypt(blistJson, "<BLIST_DECRYPTION_KEY>"));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (context != null) {
            AssetManager assetManager = context.getAssets();
            InputStream inputStream;
            String blistFromAsset = null;
            try {
                // The bundled asset is in the same encrypted format as the downloaded file.
                inputStream = assetManager.open("blist");
                blistFromAsset = convertStreamToString(inputStream);
            } catch (IOException e) {
                e.printStackTrace();
                // When even the asset cannot be opened, only mBlackList gets a value; the other
                // lists stay as they were.
                mBlackList = SCREEN_CAPTURE_APP_LIST;
                return;
            }
            try {
                String decrypt = StringCipher.decrypt(blistFromAsset, "<BLIST_DECRYPTION_KEY>");
                initblist(decrypt);
            } catch (Exception e) {
                mBlackList = SCREEN_CAPTURE_APP_LIST;
                e.printStackTrace();
            }
        }
    }

    /**
     * May be null before any list has loaded.
     */
    public String[] getApplicationIdList() {

        return mApplicationIdList;
    }

    public String[] getBlackList() {
        return mBlackList;
    }

    public String[] getCsAppList() {
        return mCsAppList;
    }

    public String[] getHdmiListBypass() {
        return mHdmiListBypass;
    }

    public String[] getRootingListBypass() {
        return mRootingListBypass;
    }

    /**
     * Returns right after starting the download, so the getters can still return null just after
     * this call. The synchronized lock covers only starting the download, not the later parsing.
     */
    public synchronized void initMediaGuard(final Context context) {
        String filePath = getTempPath(context) + File.separator + "blist.json";
        // With cache enabled, the request permits a cached copy up to one day stale.
        SimpleDownloader downloader = new SimpleDownloader(true);
        // The download overwrites blist.json in place, the same file errorBlist falls back to.
        downloader.download(null, KEY_MEDIAGUARD_BLIST_URL, filePath, new SimpleDownloader.Callback() {
            @Override
            public void onDownloadEnd(boolean result, Uri mediaUri, String filePath) {
                try {
                    // A non-200 response arrives here with result false and a null path.
                    if (result && filePath != null) {
                        String encryptBlist = getStringFromFile(filePath);
                        String decryptBlist = StringCipher.decrypt(encryptBlist, "<BLIST_DECRYPTION_KEY>");
                        // A null decrypt result is treated like a failed download.
                        if (decryptBlist != null) {
                            initblist(decryptBlist);
                        } else {
                            errorBlist(context);
                        }
                    } else {
                        errorBlist(context);
                    }
                } catch (Exception e) {
                    // Read or decrypt failures also go to the saved-file and asset fallbacks.
                    errorBlist(context);
                    e.printStackTrace();
                }
            }

            @Override
            public void onDownloadError() {
                // Called when the HTTP request itself throws an IOException.
                errorBlist(context);
            }
        });
    }

    /**
     * Returns true only when auth info exists and its license key is non-empty and appears in
     * CP_LIST_FOR_ADDED_SCREEN_CAPTURE, ignoring case.
     */
    public boolean isLicenseToGameLauncher() {
        // CP Check
        boolean isCPOK = false;
        SessionInfo authInfo = StarplayerApplication.getAuthInfo();
        if(authInfo != null) {
            String cpId = StarplayerApplication.getAuthInfo().getLicenseKey();
            if (cpId != null && cpId.length() > 0) {
                isCPOK = existInList(cpId, CP_LIST_FOR_ADDED_SCREEN_CAPTURE);
            }
        }
        return isCPOK;
    }
}
