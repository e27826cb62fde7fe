// Stand-in for Firebase Performance's com.google.firebase.perf.network.FirebasePerfUrlConnection
// (not served by Maven Central): instrument hands the connection back as it is, with no metrics.
package com.google.firebase.perf.network;

import java.net.URLConnection;

public class FirebasePerfUrlConnection {

    public static URLConnection instrument(URLConnection connection) {
        // The library wraps the connection to record network metrics; this stub returns it
        // unchanged.
        return connection;
    }
}
