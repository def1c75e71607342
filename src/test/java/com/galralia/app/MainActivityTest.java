/*
 * Robolectric tests drive MainActivity through launch intents, its WebView's client callbacks and
 * the JavaScript object registered as "Android", then check what it left behind: stored prefs,
 * started or stopped services, requested permissions, the last loaded URL, toasts and dialogs.
 * Each test builds the activity with start(), and the static helpers reach the WebView as the
 * first child of the content view. The update test relies on ServerTest's local server answering
 * the version and APK paths.
 */
package com.galralia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ServerTest {

    /**
     * setClass changes the given intent and returns it, so callers can pass a bare Intent, and
     * setup() takes the activity through create, start and resume before the test looks at it.
     */
    ActivityController<MainActivity> start(Intent i) {
        return Robolectric.buildActivity(MainActivity.class, i.setClass(app, MainActivity.class)).setup();
    }

    static ViewGroup content(MainActivity a) { return a.findViewById(android.R.id.content); }

    /**
     * Assumes the WebView is the first child of the content view; after a failed load that slot
     * holds the setup form instead (see the failed-page test), and the cast here would then fail.
     */
    static WebView web(MainActivity a) { return (WebView) content(a).getChildAt(0); }

    static MainActivity.Bridge bridge(MainActivity a) {
        // Returns the object the activity exposed to page scripts under the name "Android", so
        // tests can call its methods as the web page would.
        return (MainActivity.Bridge) shadowOf(web(a)).getJavascriptInterface("Android");
    }

    static String url(MainActivity a) { return shadowOf(web(a)).getLastLoadedUrl(); }

    /**
     * With a stored session, a launcher start is expected to load the page through the local proxy
     * rather than the ServerTest address, start PushService, ask for POST_NOTIFICATIONS and set
     * App.foreground, which pause() clears again.
     */
    @Test public void launcherLoadsWebAppStartsPushAndTracksForeground() {
        Prefs.session(app, "a@x", "tok");
        ActivityController<MainActivity> c = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals("http://127.0.0.1:" + LocalProxy.webPort() + "/", url(c.get()));
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(c.get()).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(App.foreground);
        c.pause();
        assertFalse(App.foreground);
    }

    @Test public void failedPageShowsSetupThatSavesOnlyAnAddress() {
        MainActivity a = start(new Intent()).get();
        String before = Prefs.server(app);
        WebView w = web(a);
        // A null WebResourceError is passed; Req reports a main-frame request, which is the case
        // expected to replace the page with the setup form.
        shadowOf(w).getWebViewClient().onReceivedError(w, new Req(), null);
        // The form is a ViewGroup in the content view's first slot, with the address field at
        // index 0 and the connect button at 1; the field starts filled with the current server
        // address.
        EditText field = (EditText) ((ViewGroup) content(a).getChildAt(0)).getChildAt(0);
        Button connect = (Button) ((ViewGroup) content(a).getChildAt(0)).getChildAt(1);
        assertEquals(before, field.getText().toString());

        // Whitespace-only input gives a toast and leaves the stored server unchanged.
        field.setText("  ");
        connect.performClick();
        assertEquals("Enter the server address", ShadowToast.getTextOfLatestToast());
        assertEquals(before, Prefs.server(app));

        field.setText("chat.example.org:8080");
        connect.performClick();
        assertEquals("http://chat.example.org:8080/", Prefs.server(app));
        assertEquals("http://127.0.0.1:" + LocalProxy.webPort() + "/", url(a));
    }

    @Test public void pageSignsInSetsLanguageAndSignsOut() {
        MainActivity a = start(new Intent()).get();
        // Clears the queue so the next started service read below can only come from session().
        shadowOf(app).clearStartedServices();
        bridge(a).session("a@x", "tok");
        assertEquals("tok", Prefs.token(app));
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        bridge(a).lang("en");
        assertEquals("en", Prefs.lang(app));

        // Empty email and token count as signing out: the token is cleared and PushService is
        // stopped.
        bridge(a).session("", "");
        assertNull(Prefs.token(app));
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void intentsOpenChatAnswerAndRoom() {
        ActivityController<MainActivity> c = start(new Intent().putExtra("chat", "c5"));
        assertEquals("c5", Uri.parse(url(c.get())).getQueryParameter("chat"));
        // newIntent on a running activity is expected to reload with the extras as query
        // parameters, joinRoom before kind.
        c.newIntent(new Intent(app, MainActivity.class).putExtra("joinRoom", "g1").putExtra("kind", "video"));
        assertTrue(url(c.get()).endsWith("/?joinRoom=g1&kind=video"));
        // An answer extra matching the ringing call id is expected to load "?answer=k1" and clear
        // Notifier.ringingCall.
        Notifier.ringingCall = "k1";
        c.newIntent(new Intent(app, MainActivity.class).putExtra("answer", "k1"));
        assertTrue(url(c.get()).endsWith("/?answer=k1"));
        assertNull(Notifier.ringingCall);
    }

    @Test public void callNotifiesServiceAndMediaIsGrantedOncePermitted() {
        Prefs.session(app, "a@x", "tok");
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = start(new Intent()).get();
        shadowOf(app).clearStartedServices();
        // call(true) is expected to send PushService the ACT_CALL_ON action.
        bridge(a).call(true);
        assertEquals(PushService.ACT_CALL_ON, shadowOf(app).getNextStartedService().getAction());

        Media r = new Media();
        shadowOf(web(a)).getWebChromeClient().onPermissionRequest(r);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // The page's audio request stays pending while RECORD_AUDIO has not been granted; null
        // means neither grant nor deny has been called.
        assertNull(r.granted);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Request code 2 is the one the activity is assumed to use for this request; a result of 0
        // is PackageManager.PERMISSION_GRANTED, after which the pending request is granted audio
        // capture.
        a.onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, r.granted[0]);
    }

    @Test public void manualCheckOffersUpdateAndInstallsThroughFileProvider() throws Exception {
        MainActivity a = start(new Intent()).get();
        // A versionCode of 2 is expected to count as not newer and only give a toast; checkUpdate
        // works off the main thread, so await polls for the result.
        reply("/updates/android/version.json", 200, "{\"versionCode\":2}");
        bridge(a).checkUpdate();
        await(() -> "You have the latest version".equals(ShadowToast.getTextOfLatestToast()));

        reply("/updates/android/version.json", 200, "{\"versionCode\":3,\"versionName\":\"3.0\"}");
        reply("/updates/android/Galralia.apk", 200, "APK");
        bridge(a).checkUpdate();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Clears earlier started activities so peekNextStartedActivity only sees what the dialog's
        // button starts.
        shadowOf(a).clearNextStartedActivities();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        // Without permission to install packages, the button is expected to open the
        // unknown-sources settings screen instead of the installer.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).getNextStartedActivity().getAction());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        // Once installs are allowed, the downloaded APK is expected to be opened through a content
        // URI of the app's file provider.
        assertEquals("content://com.galralia.app.files/upd/Galralia.apk",
                shadowOf(a).getNextStartedActivity().getData().toString());
    }

    /**
     * Minimal main-frame GET request given to onReceivedError.
     */
    static final class Req implements WebResourceRequest {
        public Uri getUrl() { return Uri.parse("http://127.0.0.1/"); }
        public boolean isForMainFrame() { return true; }
        public boolean isRedirect() { return false; }
        public boolean hasGesture() { return false; }
        public String getMethod() { return "GET"; }
        public Map<String, String> getRequestHeaders() { return Map.of(); }
    }

    static final class Media extends PermissionRequest {
        /**
         * Stays null until grant or deny is called; deny stores an empty array so a denial can be
         * told apart from no answer.
         */
        String[] granted;
        public Uri getOrigin() { return Uri.parse("http://127.0.0.1/"); }
        public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
        public void grant(String[] r) { granted = r; }
        public void deny() { granted = new String[0]; }
    }
}
