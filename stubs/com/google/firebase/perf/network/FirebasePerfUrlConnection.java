// Stand-in for Firebase Performance Monitoring (not Google's code): hands the connection on.
package com.google.firebase.perf.network;

import java.net.URLConnection;

public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return (URLConnection) connection;
    }
}
