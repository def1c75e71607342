package com.galralia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.RemoteInput;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest extends ServerTest {

    Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    Notification chatNotification() throws Exception {
        Prefs.session(app, "a@x", "tok");
        Notifier.handle(app, new JSONObject(PushTest.frame("\"c1\":1", PushTest.msg(1, "c1", "hi", false))), true);
        return notification(Notifier.idFor("c1"));
    }

    @Test public void replyFromTheNotificationSendsTextAndClearsTheChat() throws Exception {
        Intent fill = new Intent();
        Bundle text = new Bundle();
        text.putCharSequence("reply", "hello back");
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("reply").build()}, fill, text);
        chatNotification().actions[0].actionIntent.send(app, 0, fill);
        await(() -> notification(Notifier.idFor("c1")) == null);
        JSONObject req = next("/api/send.php");
        assertEquals("tok", req.getString("token"));
        assertEquals("c1", req.getString("chat"));
        assertEquals("hello back", req.getString("text"));
    }

    @Test public void markReadFromTheNotificationClearsTheChat() throws Exception {
        chatNotification().actions[1].actionIntent.send();
        await(() -> notification(Notifier.idFor("c1")) == null);
        assertEquals("c1", next("/api/read.php").getString("chat"));
    }

    CallActivity ring(String id) throws Exception {
        Notifier.handle(app, new JSONObject("{\"last\":1,\"unread\":0,\"call\":{\"id\":\"" + id
                + "\",\"from\":\"u2\",\"name\":\"Bob\",\"photo\":\"\",\"kind\":\"video\"}}"), true);
        Intent full = shadowOf(notification(Notifier.ID_CALL).fullScreenIntent).getSavedIntent();
        return Robolectric.buildActivity(CallActivity.class, full).setup().get();
    }

    @Test public void incomingCallShowsCallerDeclinesAndClosesWhenCallEnds() throws Exception {
        Prefs.session(app, "a@x", "tok");
        CallActivity a = ring("k1");
        ViewGroup box = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Bob", ((TextView) box.getChildAt(0)).getText().toString());
        assertEquals("Incoming video call", ((TextView) box.getChildAt(1)).getText().toString());
        box.getChildAt(3).performClick();
        await(() -> Notifier.ringingCall == null && a.isFinishing());
        JSONObject req = next("/api/call.php");
        assertEquals("k1", req.getString("call"));
        assertEquals("u2", req.getString("from"));
        assertEquals("decline", req.getString("action"));
        assertNull(notification(Notifier.ID_CALL));

        CallActivity b = ring("k2");
        Notifier.handle(app, new JSONObject("{\"last\":1,\"unread\":0}"), true);
        await(b::isFinishing);
        assertNull(Notifier.ringingCall);
    }
}
