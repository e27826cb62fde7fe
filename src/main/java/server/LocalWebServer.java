package server;

import app.crypto.DrmChecker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import fi.iki.elonen.SimpleWebServer;

/**
 * Serves the content folders over HTTP on the loopback address, so the player can open a local
 * file by URL (with Range requests). A DRM file is served decrypted: its 35-byte header is left
 * out and each byte of the body is XORed with DrmChecker's keystream at its offset in the body,
 * with the key derived once, when the server is made, from the content key and spk id that
 * DrmChecker holds. Other files are served as they are.
 */
public class LocalWebServer extends SimpleWebServer {
    private static final int DRM_HEADER_SIZE = 35;

    public LocalWebServer(String host, int port, List<File> rootDirs, boolean quiet) {
        super(host, port, rootDirs, quiet);
        // The key is derived only here, so DrmChecker.contentKey must already hold the right key
        // when the server is built.
        DrmChecker.deriveKey(DrmChecker.contentKey);
    }

    /**
     * A loopback port that is free right now.
     */
    public static int getFreePort() {
        // Port 0 lets the system choose. The socket closes at once, so another process may take
        // the port before it is used.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        } catch (IOException e) {
            // -1 means no port could be opened.
            return -1;
        }
    }

    public boolean isRunning() {
        return isAlive();
    }

    @Override
    public Response serve(IHTTPSession session) {
        for (File root : rootDirs) {
            File file = new File(root, session.getUri());
            // Only the first root holding the file serves it. A URI containing "../" falls through
            // to the stock handler.
            if (!session.getUri().contains("../") && file.isFile() && DrmChecker.isLocalDrmContent(file.getPath())) {
                try {
                    return serveDecrypted(file, session.getHeaders().get("range"));
                } catch (IOException e) {
                    return getInternalErrorResponse(e.toString());
                }
            }
        }
        return super.serve(session);
    }

    private Response serveDecrypted(File file, String range) throws IOException {
        // Sizes and offsets count body bytes only; a 1,035-byte file has a 1,000-byte body, bytes
        // 0..999.
        long total = file.length() - DRM_HEADER_SIZE;
        long start = 0;
        long end = total - 1;
        // Only a single "bytes=start-" or "bytes=start-end" range is honoured; any other header
        // gets the whole body with 200.
        boolean partial = range != null && range.matches("bytes=\\d+-\\d*");
        if (partial) {
            // Limit -1 keeps the trailing empty string, so "bytes=500-" splits into "500" and "".
            String[] bounds = range.substring("bytes=".length()).split("-", -1);
            start = Long.parseLong(bounds[0]);
            if (!bounds[1].isEmpty()) {
                // An end past the body is cut to its last byte; "bytes=0-5000" on a 1,000-byte
                // body serves 0..999.
                end = Math.min(Long.parseLong(bounds[1]), total - 1);
            }
            if (start > end) {
                Response response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                response.addHeader("Content-Range", "bytes */" + total);
                return response;
            }
        }
        Response response = newFixedLengthResponse(partial ? Response.Status.PARTIAL_CONTENT : Response.Status.OK,
                getMimeTypeForFile(file.getName()), new PlainStream(file, start), end - start + 1);
        response.addHeader("Accept-Ranges", "bytes");
        if (partial) {
            response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + total);
        }
        return response;
    }

    /**
     * The body of a DRM file from an offset, decrypted as it is read.
     */
    private static class PlainStream extends InputStream {
        private final RandomAccessFile in;
        private long offset;

        PlainStream(File file, long offset) throws IOException {
            this.in = new RandomAccessFile(file, "r");
            this.offset = offset;
            // The seek skips the header, while offset stays relative to the body because the
            // keystream is indexed from the body's start.
            in.seek(DRM_HEADER_SIZE + offset);
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            byte[] chunk = new byte[len];
            int n = in.read(chunk, 0, len);
            if (n <= 0) {
                return -1;
            }
            // The keystream position is the body offset of the first byte read, so a range
            // starting mid-file decrypts the same as a full read.
            DrmChecker.xorWithKeystream(offset, chunk, n);
            System.arraycopy(chunk, 0, b, off, n);
            offset += n;
            return n;
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }
}
