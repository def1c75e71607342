/*
 * Base for the Robolectric tests: before each test it starts a MockWebServer on IPv6 loopback,
 * points Prefs.server at it and resets App.foreground and posted notifications. Tests register
 * replies by path with reply(), read what the app sent with next(), and wait for background work
 * with await().
 */
package com.galralia.app;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import static org.robolectric.Shadows.shadowOf;

/** The server played by a MockWebServer on ::1: each path answers what the test set, else 404. */
abstract class ServerTest {
    final MockWebServer server = new MockWebServer();
    /**
     * A concurrent map, because the dispatcher reads it on server threads while the test thread
     * writes to it.
     */
    final Map<String, MockResponse> replies = new ConcurrentHashMap<>();
    Application app;

    @Before public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                // Keys on the encoded path only, so a query string is ignored; a reply stays in
                // place and answers every later request to that path until replaced.
                MockResponse m = replies.get(r.getRequestUrl().encodedPath());
                return m != null ? m : new MockResponse().setResponseCode(404);
            }
        });
        // Port 0 takes any free port; the address stored below needs brackets because it is IPv6.
        server.start(java.net.InetAddress.getByName("::1"), 0);
        Prefs.server(app, "http://[::1]:" + server.getPort() + "/");
        App.foreground = false;
        Notifier.clearAll(app);
    }

    @After public void stopServer() throws Exception { server.shutdown(); }

    void reply(String path, int code, String body) {
        replies.put(path, new MockResponse().setResponseCode(code).setBody(body));
    }

    /** The next request to path, as JSON. */
    JSONObject next(String path) throws Exception {
        // Each takeRequest waits up to 5 seconds; requests to other paths are taken and dropped,
        // and a timeout ends the loop. The body is parsed as JSON, so only JSON-bodied requests
        // can be read this way.
        for (RecordedRequest r; (r = server.takeRequest(5, TimeUnit.SECONDS)) != null; )
            if (r.getPath().startsWith(path)) return new JSONObject(r.getBody().readUtf8());
        throw new AssertionError("no request to " + path);
    }

    /** Waits for another thread's work, running the main looper meanwhile. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about 5 seconds. Idling the main looper runs work that other
        // threads posted to it, which the condition may depend on. If the condition still fails,
        // the final assert fails the test.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
