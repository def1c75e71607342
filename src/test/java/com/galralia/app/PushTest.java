/*
 * Tests polling of /api/push.php by PushService, notification posting by Notifier and request
 * forwarding by LocalProxy, all against ServerTest's local server. msg and frame build push frames
 * as JSON text, and posted notifications are read back from the shadow NotificationManager under
 * Notifier.idFor(chat id), with the summary under Notifier.ID_SUMMARY.
 */
package com.galralia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import androidx.core.app.NotificationCompat;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends ServerTest {

    /**
     * The id also sets the timestamp, since "%d000" appends three zeros: id 6 gives t 6000. The
     * text is inserted without escaping, so it must not contain quotes.
     */
    static String msg(int id, String chat, String text, boolean silent) {
        return String.format("{\"id\":%d,\"chat\":\"%s\",\"chatType\":\"dm\",\"from\":\"u2\",\"fromName\":\"Bob\","
                + "\"fromPhoto\":\"\",\"text\":\"%s\",\"t\":%d000,\"silent\":%b}", id, chat, text, id, silent);
    }

    /** A push frame: chats maps each listed chat to 1 unread. */
    static String frame(String chats, String... msgs) {
        // last is always 9 and unread always 2 whatever is passed; chats is inserted raw as the
        // members of the chats object, e.g. "\"c1\":2".
        return "{\"last\":9,\"unread\":2,\"chats\":{" + chats + "},\"msgs\":[" + String.join(",", msgs) + "]}";
    }

    ShadowNotificationManager nm() { return shadowOf(app.getSystemService(NotificationManager.class)); }

    Notification chat(String id) { return nm().getNotification(Notifier.idFor(id)); }

    @Test public void servicePollsAdvancesSinceAndSignsOutOn401() throws Exception {
        Prefs.session(app, "a@x", "tok");
        reply("/api/push.php", 200, "{\"last\":7,\"unread\":0}");
        // The poll runs on another thread, so next() waits for the request to reach the server.
        // The first request is expected to carry the token, since 0 and "ru" as the language when
        // none was set, and the reply's last of 7 to be stored as since.
        PushService s = Robolectric.buildService(PushService.class).create().startCommand(0, 1).get();
        JSONObject req = next("/api/push.php");
        assertEquals("tok", req.getString("token"));
        assertEquals(0, req.getLong("since"));
        assertEquals("ru", req.getString("lang"));
        await(() -> Prefs.since(app) == 7);

        reply("/api/push.php", 401, "{}");
        // Triggers another poll directly; a 401 reply is expected to clear the token and make the
        // service stop itself.
        s.poll();
        await(() -> Prefs.token(app) == null);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test public void backgroundFramePostsChatAndSummaryThenCancelsThem() throws Exception {
        Prefs.session(app, "a@x", "tok");
        // With since 5, messages 6 and 7 are both new, so chat c1 is expected to get one
        // MessagingStyle notification with both messages, Reply and Mark read actions, and a
        // summary showing the frame's unread count of 2.
        Prefs.since(app, 5);
        reply("/api/push.php", 200, frame("\"c1\":2", msg(6, "c1", "hi", false), msg(7, "c1", "there", false)));
        PushService s = Robolectric.buildService(PushService.class).create().startCommand(0, 1).get();
        await(() -> chat("c1") != null);
        Notification n = chat("c1");
        assertEquals(2, NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n).getMessages().size());
        assertEquals("Reply", n.actions[0].title.toString());
        assertEquals("Mark read", n.actions[1].title.toString());
        assertEquals("Unread: 2", nm().getNotification(Notifier.ID_SUMMARY).extras.getString(Notification.EXTRA_TEXT));

        // A frame whose chats map is empty and whose unread is 0 is expected to cancel both the
        // chat and the summary notification.
        reply("/api/push.php", 200, "{\"last\":9,\"unread\":0,\"chats\":{}}");
        s.poll();
        await(() -> chat("c1") == null && nm().getNotification(Notifier.ID_SUMMARY) == null);
    }

    @Test public void notifierPostsOnlyInBackgroundOnceEachAndSilentOnlyWhenAllAreSilent() throws Exception {
        // A false third argument stands for the first sync and posts nothing; with App.foreground
        // set, nothing is posted either.
        Notifier.handle(app, new JSONObject(frame("\"c1\":1", msg(1, "c1", "a", false))), false);
        assertNull("first sync", chat("c1"));
        App.foreground = true;
        Notifier.handle(app, new JSONObject(frame("\"c1\":1", msg(1, "c1", "a", false))), true);
        assertNull("app on screen", chat("c1"));
        App.foreground = false;

        // c1 gets only silent message 2, so CH_SILENT; c2 mixes silent 3 with loud 4, so CH_MSG.
        Notifier.handle(app, new JSONObject(frame("\"c1\":1,\"c2\":2", msg(2, "c1", "b", true),
                msg(3, "c2", "c", true), msg(4, "c2", "d", false))), true);
        assertEquals(Notifier.CH_SILENT, chat("c1").getChannelId());
        assertEquals(Notifier.CH_MSG, chat("c2").getChannelId());

        // Message 2 comes again alongside new message 5, and c1 is expected to hold two messages,
        // so a repeated id is not added twice.
        Notifier.handle(app, new JSONObject(frame("\"c1\":2,\"c2\":2", msg(2, "c1", "b", true),
                msg(5, "c1", "e", true))), true);
        assertEquals(2, NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(chat("c1"))
                .getMessages().size());
    }

    @Test public void localProxyForwardsToTheServer() throws Exception {
        reply("/web/page", 200, "hello");
        // After ensure, a request to the proxy's loopback port is expected to return the body the
        // server gave for the same path, since ServerTest pointed Prefs.server at it.
        LocalProxy.ensure(app);
        try (Response r = Api.http.newCall(new Request.Builder()
                .url("http://127.0.0.1:" + LocalProxy.webPort() + "/web/page").build()).execute()) {
            assertEquals("hello", r.body().string());
        }
    }
}
