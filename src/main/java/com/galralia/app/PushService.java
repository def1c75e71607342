/*
 * Keeps a foreground service running that collects messages through two triggers, and both of them
 * call the same poll. One trigger is a WebSocket: every message on it starts a poll. The other is
 * a 90-second timer on the main-thread handler that polls and rebuilds the socket when none
 * exists. Socket state (ws, wsLive, backoff) changes only in code run on the main handler. poll
 * runs pollOnce on a single background thread and merges overlapping triggers through the polling
 * and again flags. A default-network callback resets the backoff and reconnects when the network
 * returns, and onDestroy tears all of this down.
 */
package com.galralia.app;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * Uygulama açık ya da kapalı fark etmez, mesajları toplayan push hattı.
 *
 * İki yoldan çalışır:
 * • Birincil — WebSocket (/ws): sunucudan gelen her mesaj bir poll tetikler.
 * • Yedek — Periyodik poll: soket düşse de mesajlar toplanır. Her iki yol da
 *   aynı poll'u çağırır.
 */
public class PushService extends Service {

    private static final String TAG = "FomPush";

    /** Ön plan bildirimimizin kimliği. */
    static final int ID = 1;

    /** Çağrı sırasında ön plan bildirimini ve servis türlerini değiştirir. */
    static final String ACT_CALL_ON = "call_on";
    /**
     * Clears the call flag, so the next foreground() call goes back to the plain service
     * notification without the camera and microphone types.
     */
    static final String ACT_CALL_OFF = "call_off";
    /** Yalnız bir poll tetikler. */
    static final String ACT_POLL = "poll";

    /**
     * Main-looper handler. The tick, the reconnect timer and every socket-state change run through
     * it, so those fields are touched from one thread.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so at most one pollOnce runs at a time. It is shut down in onDestroy, after
     * which poll's finally block stops rescheduling.
     */
    private final ExecutorService ex = Executors.newSingleThreadExecutor();
    /**
     * Left null when registration throws, which tells onDestroy there is nothing to unregister.
     */
    private ConnectivityManager.NetworkCallback netCb;

    /**
     * Null when no socket is open or connecting. connect() returns early while it is set, and the
     * listener callbacks compare against it to ignore events from sockets that were already
     * replaced.
     */
    private WebSocket ws;
    /**
     * Set only when a message arrives, not on open. So onAvailable still replaces a socket that
     * opened but never received anything.
     */
    private boolean wsLive; // sunucudan mesaj geldi mi
    /**
     * Delay in ms before reconnecting after a drop. It doubles on each drop with a 60 000 cap,
     * giving waits of 2, 4, 8, 16, 32 and then 60 s, and resets to 2000 on any message or new
     * network.
     */
    private long backoff = 2000;

    /**
     * Volatile because the executor thread reads and clears them. polling marks a poll loop in
     * flight, and again records a trigger that arrived during it.
     */
    private volatile boolean polling, again;
    /**
     * Changed only by the call actions in onStartCommand; foreground() reads it to pick the
     * notification and service types.
     */
    private boolean inCall;

    /**
     * Re-posts itself every 90 s, so polling continues while the socket is down. Only onDestroy's
     * removeCallbacksAndMessages stops it.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Soket yoksa yeniden kur; her turda poll et.
            if (!wsLive && ws == null) connect();
            poll();
            h.postDelayed(this, 90_000);
        }
    };

    /**
     * Kept as one instance so removeCallbacks can cancel a pending reconnect before another is
     * scheduled.
     */
    private final Runnable reconnectR = this::connect;

    /**
     * Starts with no action, which onStartCommand treats as a poll request.
     */
    static void start(Context c) {
        // Token yoksa boşa servis başlatma.
        if (Prefs.token(c) == null) return;
        Intent i = new Intent(c, PushService.class);
        try { ContextCompat.startForegroundService(c, i); }
        catch (Exception e) { Log.w(TAG, "start: " + e); }
    }

    /**
     * A null action behaves exactly like start.
     */
    static void send(Context c, String action) {
        // Token yoksa boşa servis başlatma.
        if (Prefs.token(c) == null) return;
        Intent i = new Intent(c, PushService.class);
        if (action != null) i.setAction(action);
        try { ContextCompat.startForegroundService(c, i); }
        catch (Exception e) { Log.w(TAG, "start: " + e); }
    }
    static void stop(Context c) {
        c.stopService(new Intent(c, PushService.class));
    }

    @Override public void onCreate() {
        super.onCreate();
        // startForeground must follow startForegroundService promptly, so the notification goes up
        // before anything else.
        foreground();

        // Ağ gelir gelmez anında toparlan: poll + soket.
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        netCb = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network n) {
                // Runs on the handler so backoff and socket fields stay on the main thread. A
                // socket that has received a message is kept; otherwise reconnect cancels any
                // stale one and opens a new one.
                h.post(() -> { backoff = 2000; if (!wsLive) reconnect(); poll(); });
            }
        };
        // If registration throws, the service still works on the tick and the socket alone.
        try { cm.registerDefaultNetworkCallback(netCb); } catch (Exception e) { netCb = null; }

        // The first tick fires 90 s after creation; onStartCommand handles the immediate connect
        // and poll.
        h.postDelayed(tick, 90_000);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String act = intent != null ? intent.getAction() : null;
        // The call flag is updated before foreground(), so the notification reflects the new call
        // state.
        if (ACT_CALL_ON.equals(act)) inCall = true;
        else if (ACT_CALL_OFF.equals(act)) inCall = false;
        // Runs on every start command, because each startForegroundService call expects a
        // startForeground answer.
        foreground();

        // START_NOT_STICKY keeps the system from recreating a service that has no token.
        if (Prefs.token(this) == null) { stopSelf(); return START_NOT_STICKY; }
        LocalProxy.ensure(this);
        // Repeat starts are harmless because connect returns while a socket exists.
        connect();
        // Call actions only refresh the notification. A null action or ACT_POLL also polls, and
        // that includes a sticky restart, which delivers a null intent.
        if (act == null || ACT_POLL.equals(act)) poll();
        return START_STICKY;
    }

    /* ---------- Ön plan bildirimi ---------- */

    private void foreground() {
        // Both notifications use the same ID, so a call swaps the visible notification instead of
        // adding one.
        Notification n = inCall ? Notifier.callOngoing(this) : Notifier.service(this);
        int type = Build.VERSION.SDK_INT >= 34
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING : 0;
        // Tipleri eklemek yalnız kamera/mikrofon İZNİYLE güvenli (SecurityException
        // koruması aşağıda).
        if (inCall && Build.VERSION.SDK_INT >= 30) {
            if (granted(Manifest.permission.RECORD_AUDIO))
                type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            if (granted(Manifest.permission.CAMERA))
                type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
        }
        // If the call-typed start throws, a second attempt uses the plain notification and the
        // messaging type only, so the service stays in the foreground. A second failure is only
        // logged.
        try {
            ServiceCompat.startForeground(this, ID, n, type);
        } catch (Exception e) {
            Log.w(TAG, "startForeground: " + e);
            try { ServiceCompat.startForeground(this, ID, Notifier.service(this),
                Build.VERSION.SDK_INT >= 34
                        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING : 0); }
            catch (Exception e2) { Log.w(TAG, "startForeground 2: " + e2); }
        }
    }

    private boolean granted(String perm) {
        return ContextCompat.checkSelfPermission(this, perm)
                == PackageManager.PERMISSION_GRANTED;
    }

    /* ---------- WebSocket ---------- */

    private void connect() {
        // Allows one socket at a time. Callers that need a fresh one go through reconnect, which
        // clears ws first.
        if (ws != null) return;
        String tok = Prefs.token(this);
        if (tok == null) return;
        Uri u = Uri.parse(Prefs.server(this));
        String base = "https".equalsIgnoreCase(u.getScheme()) ? "wss://" : "ws://";
        ws = Api.http.newWebSocket(new Request.Builder().url(base + u.getHost() + ":8090/ws").build(),
            new WebSocketListener() {
                @Override public void onOpen(WebSocket w, Response r) {
                    // The first frame sends the token read when connect ran, not any later one.
                    w.send("{\"token\":\"" + tok + "\"}");
                }
                @Override public void onMessage(WebSocket w, String d) {
                    // Only the current socket sets liveness, but a message from any socket still
                    // triggers the poll below.
                    h.post(() -> { if (ws == w) { wsLive = true; backoff = 2000; } });
                    poll(); // uyandırdı — topla
                }
                @Override public void onClosing(WebSocket w, int code, String r) {
                    // Replies to a server close with a normal 1000 close, which leads to onClosed.
                    w.close(1000, null);
                }
                @Override public void onClosed(WebSocket w, int code, String r) {
                    dropped(w);
                    // 4001 kapanışında oturum durumunu poll denetlesin.
                    if (code == 4001) poll();
                }
                @Override public void onFailure(WebSocket w, Throwable t, Response r) {
                    dropped(w);
                }
            });
    }

    /**
     * Schedules a reconnect after the current backoff, then doubles it. For example, a backoff of
     * 2000 reconnects in 2 s and leaves 4000 for the next drop.
     */
    private void dropped(WebSocket w) {
        h.post(() -> {
            if (ws != w) return;
            ws = null; wsLive = false;
            // Removing first keeps at most one reconnect pending.
            h.removeCallbacks(reconnectR);
            h.postDelayed(reconnectR, backoff);
            backoff = Math.min(60_000, backoff * 2);
        });
    }

    private void reconnect() {
        WebSocket old = ws;
        // ws is cleared before cancel, so the cancelled socket's failure callback fails the ws ==
        // w check in dropped and schedules nothing.
        if (old != null) { ws = null; wsLive = false; old.cancel(); }
        h.removeCallbacks(reconnectR);
        connect();
    }

    /* ---------- Yedek poll (birleşik) ---------- */

    synchronized void poll() {
        // Runs under the same lock as the finally block below, so a trigger is either seen by the
        // loop or sets again before polling is cleared.
        if (polling) { again = true; return; } // çalışıyor — kuyruğa, çift uçuş yok
        polling = true;
        ex.execute(() -> {
            PowerManager.WakeLock wl = null;
            try {
                // En fazla 20 sn uyanık kal.
                wl = getSystemService(PowerManager.class)
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "galralia:poll");
                // The 20 s timeout releases the lock even if pollOnce hangs. If the lock can't be
                // obtained, the poll still runs.
                wl.acquire(20_000);
            } catch (Exception ignored) {}
            try {
                do {
                    // again is cleared before each pass, so any number of triggers during a pass
                    // cause exactly one more pass.
                    again = false;
                    pollOnce();
                } while (again); // bekleme sırasında gelen tetiği de karşıla
            } finally {
                if (wl != null && wl.isHeld()) wl.release();
                // Under poll's lock: a trigger that came after the loop's last check runs again.
                synchronized (PushService.this) { polling = false; if (again && !ex.isShutdown()) poll(); }
            }
        });
    }

    /**
     * Sends the since cursor and language to api/push.php, passes a successful reply to Notifier,
     * then advances since.
     */
    private void pollOnce() {
        String tok = Prefs.token(this);
        if (tok == null) return;
        try {
            JSONObject req = Api.withToken(this);
            req.put("since", Prefs.since(this));
            req.put("lang", Prefs.lang(this));
            JSONObject r = Api.post(this, "api/push.php", req);

            int st = r.optInt("_status");
            // 401: oturumu yalnız token bu arada değişmediyse kapat.
            if (st == 401 && tok.equals(Prefs.token(this))) {
                Prefs.session(this, null, null);
                Notifier.clearAll(this);
                // Posted because this runs on the executor thread.
                h.post(this::stopSelf);
                return;
            }
            if (st != 200 || !r.has("last")) return; // başarısız — sessizce dön

            // since henüz 0 ise ilk eşitleme sayılır.
            Notifier.handle(this, r, Prefs.since(this) > 0);
            // max keeps the cursor from moving backwards: since 120 with last 100 stays 120.
            Prefs.since(this, Math.max(Prefs.since(this), r.optLong("last")));
        } catch (Exception e) {
            Log.w(TAG, "poll: " + e);
        }
    }

    @Override public void onDestroy() {
        // Removes the tick, the pending reconnect and any posted lambdas, so nothing reconnects
        // after destruction.
        h.removeCallbacksAndMessages(null);
        WebSocket w = ws;
        if (w != null) { w.cancel(); ws = null; }
        if (netCb != null) try {
            getSystemService(ConnectivityManager.class).unregisterNetworkCallback(netCb);
        } catch (Exception ignored) {}
        Notifier.stopRing();
        ex.shutdown();
        super.onDestroy();
    }

    /**
     * The service is only started, never bound.
     */
    @Override public IBinder onBind(Intent i) { return null; }
}
