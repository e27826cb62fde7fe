package app.http;

import app.device.LogHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Loopback relay for a stream: the player is pointed at 127.0.0.1:getLocalPort(), and every
 * request that comes in is sent on to the original host with the content's referer.
 */
public class PipeController
{
	private final String host;
	private final int port;
	private final String referer;
	private final String hostName;
	private final String url;

	private ServerSocket serverSocket = null;
	private Thread acceptThread = null;

	public PipeController(String host, int port, String referer, String hostName, String url)
	{
		this.host = host;
		this.port = port;
		this.referer = referer;
		this.hostName = hostName;
		this.url = url;
	}

	/**
	 * Opens the local port at once, so getLocalPort is valid when this returns, and relays on a
	 * background thread until stop.
	 */
	public void start()
	{
		try {
			serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
		} catch (IOException e) {
			LogHelper.logExceptionSkipped(true, "PipeController", e);
			// serverSocket stays null here, so getLocalPort returns -1 and no thread starts.
			return;
		}
		// The loop keeps its own reference because stop sets the field to null while the thread
		// may still be checking it.
		final ServerSocket server = serverSocket;
		acceptThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket client = server.accept();
						new Thread(new Runnable() {
							@Override
							public void run() {
								relay(client);
							}
						}).start();
					} catch (IOException e) {
						// accept throws once stop closes the socket; that exception is what ends
						// the loop.
						break;
					}
				}
			}
		}, "PipeController");
		acceptThread.start();
	}

	public int getLocalPort()
	{
		return serverSocket == null ? -1 : serverSocket.getLocalPort();
	}

	public void stop()
	{
		try {
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException e) {
			LogHelper.logExceptionSkipped(true, "PipeController", e);
		}
		serverSocket = null;
	}

	private void relay(Socket client)
	{
		HttpURLConnection conn = null;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
			String requestLine = reader.readLine();
			if (requestLine == null)
				return;
			String[] parts = requestLine.split(" ");
			// For example, "GET /seg1.ts HTTP/1.1" gives method GET and path /seg1.ts. A request
			// line with no space falls back to path /.
			String path = parts.length > 1 ? parts[1] : "/";
			String method = parts[0];

			conn = (HttpURLConnection) new URL("http", host, port, path).openConnection();
			conn.setRequestMethod(method);
			conn.setInstanceFollowRedirects(true);
			String line;
			while ((line = reader.readLine()) != null && line.length() > 0) {
				int colon = line.indexOf(':');
				// Header lines with no colon, or with one in the first position, are dropped.
				if (colon <= 0)
					continue;
				String name = line.substring(0, colon).trim();
				// Host and Referer are the original site's, not the player's view of the relay.
				if (name.equalsIgnoreCase("Host") || name.equalsIgnoreCase("Referer") || name.equalsIgnoreCase("Connection"))
					continue;
				conn.setRequestProperty(name, line.substring(colon + 1).trim());
			}
			if (hostName != null && hostName.length() > 0)
				conn.setRequestProperty("Host", port == 80 ? hostName : hostName + ":" + port);
			// An empty or null referer falls back to the content URL itself.
			conn.setRequestProperty("Referer", referer != null && referer.length() > 0 ? referer : url);

			int code = conn.getResponseCode();
			OutputStream out = client.getOutputStream();
			StringBuilder head = new StringBuilder("HTTP/1.1 " + code + " " + conn.getResponseMessage() + "\r\n");
			for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
				// A null key is the status line, which is already written. Transfer-Encoding is
				// dropped because the body below is copied as plain bytes from the connection,
				// which has already decoded any chunking. Connection is replaced by close, so the
				// player reads until the socket closes.
				if (header.getKey() == null || header.getKey().equalsIgnoreCase("Transfer-Encoding") || header.getKey().equalsIgnoreCase("Connection"))
					continue;
				for (String value : header.getValue())
					head.append(header.getKey()).append(": ").append(value).append("\r\n");
			}
			head.append("Connection: close\r\n\r\n");
			out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
			// For codes of 400 and above the body comes from getErrorStream, which can be null;
			// then only the head is sent.
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			// A HEAD reply carries no body, so only the head is written.
			if (in != null && !method.equalsIgnoreCase("HEAD")) {
				byte[] buffer = new byte[16 * 1024];
				int n;
				while ((n = in.read(buffer)) > 0)
					out.write(buffer, 0, n);
				in.close();
			}
			out.flush();
		} catch (IOException e) {
			LogHelper.logExceptionSkipped(true, "PipeController", e);
		} finally {
			if (conn != null)
				conn.disconnect();
			try {
				client.close();
			} catch (IOException e) {
				LogHelper.logExceptionSkipped(true, "PipeController", e);
			}
		}
	}
}
