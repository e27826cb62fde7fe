package server;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import fi.iki.elonen.SimpleWebServer;

/**
 * Serves the content folders over HTTP on the loopback address, so the player can open a local
 * file by URL (with Range requests).
 */
public class LocalWebServer extends SimpleWebServer {

    public LocalWebServer(String host, int port, List<File> rootDirs, boolean quiet) {
        super(host, port, rootDirs, quiet);
    }

    /**
     * A loopback port that is free right now.
     */
    public static int getFreePort() {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        } catch (IOException e) {
            return -1;
        }
    }

    public boolean isRunning() {
        return isAlive();
    }
}
