package app.http;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The HTTP transport under StringRequestTask and BinRequestTask. Parameters go out form-encoded
 * (UTF-8): as a POST body for a string request that has them, in the query otherwise. Every
 * request goes through HttpURLConnection, the client Android keeps (it dropped the Apache one),
 * so useApache changes nothing, and the JVM proxy setting applies.
 * The result map holds RESULT_CODE ("RESULT_SUCCESS" for a 200 reply, otherwise
 * RESULT_FAIL_PROTOCOL, RESULT_FAIL_URL_FORM or RESULT_FAIL_IO), STATUS_CODE and RESULT_DATA_STR
 * (the reply text, or the saved file's path).
 */
public class HttpController
{
	/**
	 * Turns key, value, key, value ... into encoded name/value pairs; a pair with a null half is
	 * left out.
	 */
	public static List<Map<String, String>> buildParamList(String[] params) throws UnsupportedEncodingException
	{
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// Keys and values are taken two at a time, so an odd trailing key is dropped. For example,
		// {"a", "1", "b"} gives one pair.
		for (int i = 0; i + 1 < params.length; i += 2)
		{
			// Only a null half drops the pair; an empty value is kept and sent as "a=".
			if (params[i] != null && params[i + 1] != null)
			{
				Map<String, String> pair = new HashMap<String, String>();
				pair.put("name", URLEncoder.encode(params[i], "UTF-8"));
				pair.put("value", URLEncoder.encode(params[i + 1], "UTF-8"));
				list.add(pair);
			}
		}
		return list;
	}

	public Map<String, String> doRequestForStringResult(String url, List<Map<String, String>> params, boolean useApache)
	{
		// Any non-null list, even an empty one, makes this a POST, with an empty body when the
		// list is empty.
		return request(url, params, params != null, null);
	}

	public Map<String, String> doRequestForBinDownload(String url, String path, List<Map<String, String>> params, boolean post, boolean useApache)
	{
		return request(url, params, post, path);
	}

	private Map<String, String> request(String url, List<Map<String, String>> params, boolean post, String path)
	{
		Map<String, String> result = new HashMap<String, String>();
		String form = null;
		if (params != null)
		{
			StringBuilder sb = new StringBuilder();
			for (Map<String, String> pair : params)
			{
				sb.append(sb.length() > 0 ? "&" : "").append(pair.get("name")).append('=').append(pair.get("value"));
			}
			form = sb.toString();
		}
		// A GET with no pairs leaves the URL unchanged, so no trailing "?" is added.
		if (form != null && !post && form.length() > 0)
		{
			url += (url.contains("?") ? "&" : "?") + form;
		}
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			if (post)
			{
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = connection.getOutputStream();
				os.write((form == null ? "" : form).getBytes("UTF-8"));
				os.close();
			}
			int status = connection.getResponseCode();
			result.put("STATUS_CODE", Integer.toString(status));
			// Only exactly 200 counts as success; 204 or 206 are reported as RESULT_FAIL_PROTOCOL.
			// HttpURLConnection follows same-scheme redirects itself, so only a redirect that
			// changes scheme arrives here as 3xx.
			if (status != HttpURLConnection.HTTP_OK)
			{
				result.put("RESULT_CODE", "RESULT_FAIL_PROTOCOL");
				return result;
			}
			InputStream in = connection.getInputStream();
			OutputStream out = path != null ? new FileOutputStream(path) : new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, len);
			}
			in.close();
			out.close();
			// The reply is decoded as UTF-8 whatever charset the server declares.
			result.put("RESULT_DATA_STR", path != null ? path : ((ByteArrayOutputStream) out).toString("UTF-8"));
			result.put("RESULT_CODE", "RESULT_SUCCESS");
		}
		catch (MalformedURLException e)
		{
			result.put("RESULT_CODE", "RESULT_FAIL_URL_FORM");
		}
		catch (IOException e)
		{
			// This covers connection and socket errors as well as failures writing the file. When
			// the failure comes before any response, STATUS_CODE is absent from the map.
			result.put("RESULT_CODE", "RESULT_FAIL_IO");
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
		return result;
	}
}
