package com.galralia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends ServerTest {

    @Test public void j4_servicePollsAdvancesSinceAndSignsOutOn401() throws Exception {
        Prefs.session(app, "a@x", "tok");
        reply("/api/push.php", 200, "{\"last\":7,\"unread\":0}");
        PushService s = Robolectric.buildService(PushService.class).create().startCommand(0, 1).get();
        JSONObject req = next("/api/push.php");
        assertEquals("tok", req.getString("token"));
        assertEquals(0, req.getLong("since"));
        assertEquals("ru", req.getString("lang"));
        await(() -> Prefs.since(app) == 7);

        reply("/api/push.php", 401, "{}");
        s.poll();
        await(() -> Prefs.token(app) == null);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }
}
