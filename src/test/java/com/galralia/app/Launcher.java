package com.galralia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.RemoteInput;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app as a phone would, Robolectric being the host: opens MainActivity from the launcher,
 * does the system's part (services, activities, full-screen intents, the WebView's page load, the
 * home screen's badge), prints what the app shows and takes typed commands for the user's touches.
 * Usage: Launcher SERVER_URL (see README). Not a test: surefire does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        System.setProperty("server", args.length > 0 ? args[0] : "");
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        if (System.getProperty("maven.repo.local") == null)
            System.setProperty("maven.repo.local", System.getProperty("user.home") + "/.m2/repository");
        System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    private Application app;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private PushService service;
    private final Map<Integer, Notification> shown = new HashMap<>();
    private int toasts;
    private AlertDialog dialog;
    private String url, screen;

    static void out(String tag, Object what) { System.out.println("[" + tag + "] " + what); }

    @Test public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (!System.getProperty("server").isEmpty()) Prefs.server(app, System.getProperty("server"));
        homeScreen();
        BlockingQueue<String> in = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in))) {
                for (String l; (l = r.readLine()) != null; ) in.put(l);
            } catch (Exception ignored) { }
            in.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        out("start", "commands: js METHOD ARGS | tap ID | act ID N [TEXT] | click TEXT | type TEXT | home | open | wait S | quit");
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class));
        long then = System.currentTimeMillis(), until = 0;
        while (true) {
            String cmd = System.currentTimeMillis() < until ? null : in.poll(100, TimeUnit.MILLISECONDS);
            if (cmd == null && until > 0) Thread.sleep(50);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - then));
            then = now;
            system();
            if (cmd == null || cmd.isBlank()) continue;
            out("you", cmd);
            String[] w = cmd.trim().split("\\s+", 2);
            String rest = w.length > 1 ? w[1] : "";
            try {
                switch (w[0]) {
                    case "quit": return;
                    case "wait": until = now + (long) (Double.parseDouble(rest) * 1000); break;
                    case "js": js(rest); break;
                    case "tap": shown.get(Integer.parseInt(rest)).contentIntent.send(); break;
                    case "act": act(rest.split("\\s+", 3)); break;
                    case "click": click(rest); break;
                    case "type": ((EditText) find(top().getWindow().getDecorView(), EditText.class, null)).setText(rest); break;
                    case "home": main().pause().stop(); break;
                    case "open": main().restart().resume(); break;
                    default: out("?", "unknown command");
                }
            } catch (Exception e) {
                out("error", e);
            }
        }
    }

    /** A launcher that shows badges: ShortcutBadger's broadcast reaches this receiver. */
    private void homeScreen() {
        ActivityInfo home = new ActivityInfo();
        home.packageName = app.getPackageName();
        home.name = "Home";
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = home;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), ri);
        String badge = "android.intent.action.BADGE_COUNT_UPDATE";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(badge), ri);
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { out("badge", i.getIntExtra("badge_count", 0)); }
        }, new IntentFilter(badge), Context.RECEIVER_EXPORTED);
    }

    /** Android's part: services, activities, notifications, toasts, dialogs, the page and the screen. */
    private void system() {
        boolean stopped = false;
        while (shadowOf(app).getNextStoppedService() != null) stopped = true;
        if (service != null && (stopped || shadowOf(service).isStoppedBySelf())) {
            out("service", "stopped");
            service.onDestroy();
            service = null;
        }
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                out("service", "started");
                service = Robolectric.buildService(PushService.class, i).create().get();
            }
            service.onStartCommand(i, 0, 1);
        }
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) start(i);
        screens.removeIf(c -> {
            if (!c.get().isFinishing()) return false;
            out("screen", c.get().getClass().getSimpleName() + " closed");
            c.pause().stop().destroy();
            return true;
        });
        notifications();
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out("toast", ShadowToast.getTextOfLatestToast());
        }
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d != dialog && d.isShowing()) {
            dialog = d;
            out("dialog", texts(d.getWindow().getDecorView(), new StringBuilder()));
        }
        if (screens.isEmpty()) return;
        if (top() instanceof MainActivity) {
            WebView web = find(top().getWindow().getDecorView(), WebView.class, null);
            String u = web != null ? shadowOf(web).getLastLoadedUrl() : null;
            if (u != null && !u.equals(url)) load(web, u);
            url = u;
        }
        String s = texts(top().getWindow().getDecorView(), new StringBuilder(top().getClass().getSimpleName() + ":")).toString();
        if (!s.equals(screen)) out("screen", screen = s);
    }

    private void start(Intent i) {
        String cls = i.getComponent() != null ? i.getComponent().getClassName() : "";
        if (cls.equals(MainActivity.class.getName()) && main() != null) {
            out("intent", "MainActivity " + i.getExtras());
            main().newIntent(i);
            if (!App.foreground) main().restart().resume();
        } else if (cls.equals(MainActivity.class.getName()) || cls.equals(CallActivity.class.getName())) {
            out("intent", cls.substring(cls.lastIndexOf('.') + 1) + (i.getExtras() != null ? " " + i.getExtras() : ""));
            screens.add(cls.endsWith("MainActivity") ? Robolectric.buildActivity(MainActivity.class, i).setup()
                    : Robolectric.buildActivity(CallActivity.class, i).setup());
        } else {
            out("intent", i + (i.getData() != null ? " " + i.getData() : ""));
            if (android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(i.getAction())) {
                out("settings", "the user allows installing from this app");
                shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            }
        }
    }

    private ActivityController<? extends Activity> main() {
        for (ActivityController<? extends Activity> c : screens) if (c.get() instanceof MainActivity) return c;
        return null;
    }

    private Activity top() { return screens.get(screens.size() - 1).get(); }

    /** The page load that the WebView would do: a GET, and a failed main page goes to the WebViewClient. */
    private void load(WebView web, String u) {
        out("web", u);
        new Thread(() -> {
            try (Response r = Api.http.newCall(new Request.Builder().url(u).build()).execute()) {
                out("web", "GET " + u + " -> " + r.code());
            } catch (Exception e) {
                out("web", "GET " + u + " failed: " + e);
                web.post(() -> shadowOf(web).getWebViewClient().onReceivedError(web, new MainActivityTest.Req(), null));
            }
        }).start();
    }

    private void notifications() {
        Map<Integer, Notification> now = new HashMap<>();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (android.service.notification.StatusBarNotification sbn : nm.getActiveNotifications())
            now.put(sbn.getId(), sbn.getNotification());
        for (Map.Entry<Integer, Notification> e : now.entrySet()) {
            Notification n = e.getValue();
            if (shown.get(e.getKey()) == n) continue;
            Bundle x = n.extras;
            StringBuilder b = new StringBuilder("#" + e.getKey() + " [" + n.getChannelId() + "] "
                    + x.getCharSequence(Notification.EXTRA_TITLE, x.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE))
                    + ": " + x.getCharSequence(Notification.EXTRA_TEXT));
            Object[] m = x.getParcelableArray(Notification.EXTRA_MESSAGES);
            for (int k = 0; m != null && k < m.length; k++)
                b.append("\n    ").append(((Bundle) m[k]).getCharSequence("sender")).append(": ").append(((Bundle) m[k]).getCharSequence("text"));
            for (int k = 0; n.actions != null && k < n.actions.length; k++) b.append("\n    action ").append(k).append(": ").append(n.actions[k].title);
            out("notify", b);
            if (n.fullScreenIntent != null && !shown.containsKey(e.getKey())) send(n.fullScreenIntent, null);
        }
        for (Integer id : shown.keySet()) if (!now.containsKey(id)) out("cancel", "#" + id);
        shown.clear();
        shown.putAll(now);
    }

    private void send(PendingIntent p, Intent fill) {
        try { p.send(app, 0, fill); } catch (PendingIntent.CanceledException e) { out("error", e); }
    }

    private void act(String[] a) {
        Notification.Action action = shown.get(Integer.parseInt(a[0])).actions[Integer.parseInt(a[1])];
        Intent fill = new Intent();
        if (a.length > 2 && action.getRemoteInputs() != null) {
            Bundle text = new Bundle();
            text.putCharSequence(action.getRemoteInputs()[0].getResultKey(), a[2]);
            RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder(action.getRemoteInputs()[0].getResultKey()).build()}, fill, text);
        }
        send(action.actionIntent, fill);
    }

    /** The page calls window.Android.METHOD(ARGS); "" is an empty string. */
    private void js(String rest) throws Exception {
        String[] a = rest.split("\\s+");
        Object bridge = shadowOf(find(((MainActivity) main().get()).getWindow().getDecorView(), WebView.class, null))
                .getJavascriptInterface("Android");
        for (Method m : bridge.getClass().getMethods()) {
            if (!m.getName().equals(a[0]) || m.getParameterCount() != a.length - 1) continue;
            Object[] v = new Object[a.length - 1];
            for (int k = 0; k < v.length; k++)
                v[k] = m.getParameterTypes()[k] == boolean.class ? (Object) Boolean.parseBoolean(a[k + 1])
                        : a[k + 1].equals("\"\"") ? "" : a[k + 1];
            m.invoke(bridge, v);
            return;
        }
        out("?", "no method " + rest);
    }

    private void click(String text) {
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        Button b = find(root, Button.class, text);
        if (b == null) out("?", "no button " + text);
        else b.performClick();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && v.isShown() && (text == null || text.equalsIgnoreCase(((TextView) v).getText().toString())))
            return (T) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type, text);
            if (t != null) return t;
        }
        return null;
    }

    private static StringBuilder texts(View v, StringBuilder b) {
        if (v instanceof TextView && v.isShown()) {
            TextView t = (TextView) v;
            b.append(v instanceof Button ? " [" : " «").append(t.getText().length() > 0 ? t.getText() : t.getHint())
                    .append(v instanceof Button ? "]" : "»");
        } else if (v instanceof WebView) b.append(" (web page)");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), b);
        return b;
    }
}
