package com.galralia.app;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * For an http server the WebView loads http://127.0.0.1:webPort()/path, and each connection is
 * piped to Prefs.origin both ways. The port is fixed so that the page's origin, and its cookies,
 * stay the same between starts.
 */
final class LocalProxy {
    private LocalProxy() {}

    private static final String TAG = "FomProxy";
    private static final int PORT = 18733;
    private static ServerSocket server;
    private static Context app;

    static int webPort() { return PORT; }

    static synchronized void ensure(Context c) {
        app = c.getApplicationContext();
        if (server != null || !Prefs.viaProxy(c)) return;
        try {
            server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            Log.w(TAG, "listen: " + e);
            return;
        }
        ServerSocket ss = server;
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = ss.accept();
                    new Thread(() -> serve(s)).start();
                }
            } catch (IOException e) { Log.w(TAG, "accept: " + e); }
        }, "LocalProxy");
        t.setDaemon(true);
        t.start();
    }

    private static void serve(Socket s) {
        Uri u = Uri.parse(Prefs.origin(app));
        int port = u.getPort() > 0 ? u.getPort() : 80;
        try (Socket in = s; Socket out = new Socket(u.getHost(), port)) {
            new Thread(() -> copy(in, out)).start();
            copy(out, in);
        } catch (IOException e) {
            Log.w(TAG, "pipe: " + e);
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            InputStream i = from.getInputStream();
            OutputStream o = to.getOutputStream();
            byte[] b = new byte[16384];
            for (int n; (n = i.read(b)) > 0; ) { o.write(b, 0, n); o.flush(); }
            to.shutdownOutput();
        } catch (IOException ignored) { }
    }
}
