/*
 * Turns push frames from the server into Android notifications: a launcher badge, one
 * conversation-style notification per chat, a group summary, an incoming-call notification with
 * its own ringtone and vibration, and group-call notices. handle() is the entry point for each
 * frame. It updates the per-chat message history, cancels chats missing from the frame, reposts
 * changed chats and the summary, and starts or ends the ringing call. The static history, shown
 * and ringing state is shared between handle, cancelChat, clearAll and endCall, which all
 * synchronize on the class. channels() must run before anything is posted on API 26+, because
 * notifications on a channel the system does not know are not shown.
 */
package com.galralia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Все уведомления Android-клиента.
 * • канал «Сообщения» с вибрацией/светом/бейджем; тихие чаты — в «бесшумном»;
 *   входящие звонки — отдельный канал с полноэкранным уведомлением.
 * • бейдж непрочитанных; кнопки «Ответить» и «Прочитано» в самом уведомлении.
 * • сообщения в стиле переписки (аватары собеседников), сводка одной строкой.
 */
final class Notifier {

    /**
     * Channel ids used by the builders below; on API 26+ the system takes sound, vibration and
     * importance from the channel, not from the builder.
     */
    static final String CH_MSG = "messages";
    static final String CH_SILENT = "messages_silent";
    static final String CH_CALL = "calls";
    static final String CH_GCALL = "group_calls";
    static final String CH_SERVICE = "service";
    /**
     * Every chat notification and the summary share this group key, so the system bundles the
     * chats under the summary.
     */
    private static final String GROUP = "galralia_messages";
    /**
     * ARGB accent color, used for notification tint and the message channel's light.
     */
    private static final int ACCENT = 0xFF5B5CFF;

    // Держим у каждого чата несколько последних сообщений, чтобы разговор в уведомлении
    // выглядел связным (а не показывал только самое новое).
    private static final Map<String, List<JSONObject>> history = new HashMap<>();
    /**
     * Ids of chats that currently have a posted notification. handle cancels entries that are
     * missing from a frame, and the summary is kept only while this set is non-empty.
     */
    private static final Set<String> shown = new HashSet<>();

    private Notifier() {}

    /**
     * Below API 26 there are no channels, so nothing is done. On later versions the system keeps
     * the user-visible settings of an already created channel, so edits to importance or vibration
     * here reach only newly created channels.
     */
    static void channels(Context c) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        NotificationChannel msg = new NotificationChannel(CH_MSG,
                c.getString(R.string.ch_messages), NotificationManager.IMPORTANCE_HIGH);
        msg.enableVibration(true);
        msg.setShowBadge(true);
        msg.enableLights(true);
        msg.setLightColor(ACCENT);
        NotificationChannel silent = new NotificationChannel(CH_SILENT,
                c.getString(R.string.ch_messages_silent), NotificationManager.IMPORTANCE_LOW);
        // Low importance gives no sound or heads-up, but the chat still counts toward the launcher
        // badge.
        silent.setShowBadge(true);
        // Звук и вибрацию входящего звонка играем сами (startRing), поэтому у канала они выключены.
        NotificationChannel call = new NotificationChannel(CH_CALL,
                c.getString(R.string.ch_calls), NotificationManager.IMPORTANCE_HIGH);
        call.setSound(null, null);
        call.enableVibration(false);
        call.setShowBadge(false);
        // Public on the lock screen so the caller's name and the call buttons show without
        // unlocking.
        call.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // Групповой звонок — обычное всплывающее уведомление, без полноэкранного экрана.
        NotificationChannel gcall = new NotificationChannel(CH_GCALL,
                c.getString(R.string.ch_group_calls), NotificationManager.IMPORTANCE_HIGH);
        gcall.setShowBadge(false);
        NotificationChannel svc = new NotificationChannel(CH_SERVICE,
                c.getString(R.string.ch_service), NotificationManager.IMPORTANCE_MIN);
        svc.setDescription(c.getString(R.string.ch_service_desc));
        svc.setShowBadge(false);
        // All five channels are registered in one call.
        nm.createNotificationChannels(java.util.Arrays.asList(msg, silent, call, gcall, svc));
    }

    /**
     * Opens MainActivity with the caller's intent (its action and extras) or an empty one. The
     * request code plus the intent action keep PendingIntents apart, and FLAG_UPDATE_CURRENT swaps
     * in new extras when they match. For example, postChat passes its notification id with action
     * "open:<chat>", so each chat gets its own PendingIntent.
     */
    private static PendingIntent openApp(Context c, int id, Intent extra) {
        Intent i = extra != null ? extra : new Intent();
        i.setClass(c, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(c, id, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Закреплённое уведомление фоновой службы (MIN — без звука и «бегущей строки»). */
    static Notification service(Context c) {
        // Request code 1 is shared with callOngoing; both open the app without extras.
        return new NotificationCompat.Builder(c, CH_SERVICE)
                .setSmallIcon(R.drawable.ic_stat).setColor(ACCENT)
                .setContentTitle(c.getString(R.string.bg_title))
                .setContentText(c.getString(R.string.bg_text))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true).setShowWhen(false).setSilent(true)
                .setContentIntent(openApp(c, 1, null)).build();
    }

    /** Постоянное уведомление на время разговора, с таймером. Канал service — без звука. */
    static Notification callOngoing(Context c) {
        return new NotificationCompat.Builder(c, CH_SERVICE)
                .setSmallIcon(R.drawable.ic_call).setColor(0xFF2BB59A)
                .setContentTitle(c.getString(R.string.call_ongoing))
                .setContentText(c.getString(R.string.call_ongoing_text))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true).setUsesChronometer(true).setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(openApp(c, 1, null)).build();
    }

    /**
     * False when the user has turned off notifications for the app. Posting is then skipped, but
     * the badge and the call ringtone still run.
     */
    private static boolean canNotify(Context c) {
        return NotificationManagerCompat.from(c).areNotificationsEnabled();
    }

    /** Берёт очередной push-кадр и выставляет всё, что он просит. Бейдж — всегда,
     *  всплывающие уведомления — только если приложение свёрнуто. */
    static synchronized void handle(Context c, JSONObject p, boolean background) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(c);
        // A missing "unread" reads as 0, and missing "msgs" or "chats" read as null.
        int unread = p.optInt("unread", 0);
        JSONArray msgs = p.optJSONArray("msgs");
        JSONObject chats = p.optJSONObject("chats");

        // Set first and unconditionally, even in the foreground or with notifications disabled.
        badge(c, unread); // бейдж по реальному unread — видно и на лаунчере.


        // Чаты, которых нет в присланном списке (например, уже прочитанные), — убираем
        // их уведомления, иначе они так и будут висеть.
        Iterator<String> it = shown.iterator();
        // Removal goes through the iterator to avoid a ConcurrentModificationException. A frame
        // with no "chats" object removes every shown chat.
        while (it.hasNext()) {
            String id = it.next();
            if (chats == null || !chats.has(id)) {
                nm.cancel(idFor(id));
                history.remove(id);
                it.remove();
            }
        }

        // All four conditions must hold: the caller reports background, there are messages,
        // App.foreground is false, and notifications are enabled. Otherwise the frame's messages
        // are not added to history at all. The LinkedHashMap posts chats in the order they first
        // appear in the frame.
        if (background && msgs != null && msgs.length() > 0 && !App.foreground && canNotify(c)) {
            Map<String, Boolean> silentById = new LinkedHashMap<>();
            // Соберём свою копию: последние 8 сообщений чата (в порядке прихода).
            for (int i = 0; i < msgs.length(); i++) {
                JSONObject m = msgs.optJSONObject(i);
                // Null array entries are skipped.
                if (m == null) continue;
                String chatId = m.optString("chat");
                List<JSONObject> hist = history.get(chatId);
                if (hist == null) hist = new ArrayList<>();
                // не подмешиваем одно сообщение дважды
                boolean dup = false;
                // Messages are matched by their numeric "id". A missing id reads as 0, so two
                // id-less messages count as the same one.
                for (int k = 0; k < hist.size(); k++)
                    if (hist.get(k).optLong("id") == m.optLong("id")) { dup = true; break; }
                if (!dup) {
                    hist.add(m);
                    // храним не больше 8 последних
                    while (hist.size() > 8) hist.remove(0);
                    history.put(chatId, hist);
                    // чат только со «тихими» сообщениями целиком остаётся бесшумным,
                    // смешанному — со звуком
                    Boolean prev = silentById.get(chatId);
                    // The flag stays true only while every new message is silent. For example,
                    // silent, silent, then loud gives true, true, false, and once false it stays
                    // false. Duplicates leave the flag alone, and a chat whose messages were all
                    // duplicates is not reposted.
                    silentById.put(chatId, (prev == null || prev) && m.optBoolean("silent"));
                }
            }
            // Each chat with a new message is reposted once, with its unread count from "chats",
            // or 0 when absent.
            for (Map.Entry<String, Boolean> chat : silentById.entrySet())
                postChat(c, chat.getKey(), chat.getValue(),
                        chats != null ? chats.optInt(chat.getKey(), 0) : 0);
        }

        // сводка группы — пока есть хоть одно уведомление чата
        if (shown.isEmpty()) {
            // The summary is removed once no chat notification remains. Otherwise it is reposted
            // on every frame with the current unread count, even without new messages.
            nm.cancel(ID_SUMMARY);
        } else if (canNotify(c)) {
            summary(c, unread);
        }

        // Входящий звонок — только когда приложение не на экране.
        JSONObject call = p.optJSONObject("call");
        // A call id equal to the one already ringing is ignored, so repeated frames do not restart
        // the ringtone. A frame with no call, or one arriving while the app is in the foreground,
        // ends any active ring.
        if (call != null && !App.foreground) {
            if (!call.optString("id").equals(ringingCall)) incomingCall(c, call);
        } else if (ringingCall != null) {
            endCall(c); // звонок отменён или принят в другом месте
        }

        // Групповые звонки — только когда приложение не на экране.
        JSONArray rooms = p.optJSONArray("rooms");
        if (rooms != null && !App.foreground && canNotify(c)) {
            for (int i = 0; i < rooms.length(); i++) {
                JSONObject r = rooms.optJSONObject(i);
                if (r != null) {
                    // ключ включает начало комнаты, иначе новый созвон в той же комнате
                    // молча проглотит уведомление
                    String key = r.optString("room") + ":" + r.optLong("t0");
                    if (roomsShown.add(key)) groupCall(c, r);
                }
            }
        }
    }

    /**
     * Rebuilds the whole notification from the stored history, not just the new message, and does
     * nothing when the history is empty. The newest message decides DM versus group; only groups
     * get a title and a large icon.
     */
    private static void postChat(Context c, String id, boolean silent, int count) {
        List<JSONObject> hist = history.get(id);
        if (hist == null || hist.isEmpty()) return;
        JSONObject last = hist.get(hist.size() - 1);
        boolean isDm = "dm".equals(last.optString("chatType"));

        // MessagingStyle requires a Person for the local user; the fixed key "me" keeps it apart
        // from senders.
        Person me = new Person.Builder().setName(c.getString(R.string.you)).setKey("me").build();
        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(me);
        if (!isDm) {
            style.setConversationTitle(last.optString("chatName"));
            style.setGroupConversation(true);
        }
        // Each message gets its own Person keyed by the sender id, with an avatar from Avatars.get
        // built from the name and photo.
        for (JSONObject m : hist) {
            Person p = new Person.Builder().setName(m.optString("fromName")).setKey(m.optString("from"))
                    .setIcon(IconCompat.createWithBitmap(Avatars.get(c,
                            m.optString("fromName"), m.optString("fromPhoto")))).build();
            style.addMessage(new NotificationCompat.MessagingStyle.Message(
                    m.optString("text"), m.optLong("t"), p));
        }

        // The id is derived from the chat id, so reposting a chat replaces its existing
        // notification.
        int nid = idFor(id);
        Intent open = new Intent().setAction("open:" + id).putExtra("chat", id);

        // Ответ прямо из шторки: RemoteInput требует изменяемый PendingIntent.
        RemoteInput ri = new RemoteInput.Builder("reply")
                .setLabel(c.getString(R.string.reply_hint)).build();
        int mutableFlag = 0;
        // On API 31+ a PendingIntent must declare mutability, and RemoteInput needs FLAG_MUTABLE
        // so the system can add the typed text. Below 31 the default of 0 is already mutable.
        if (Build.VERSION.SDK_INT >= 31) mutableFlag = PendingIntent.FLAG_MUTABLE;
        // Reply uses request code nid and Read uses nid + 1; each also carries its own action.
        PendingIntent rp = PendingIntent.getBroadcast(c, nid,
                new Intent(c, ActionReceiver.class).setAction("com.galralia.app.REPLY")
                        .putExtra("chat", id), mutableFlag | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action reply = new NotificationCompat.Action.Builder(R.drawable.ic_reply,
                c.getString(R.string.reply), rp)
                .addRemoteInput(ri).setAllowGeneratedReplies(true)
                .setShowsUserInterface(false).setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                .build();
        PendingIntent rd = PendingIntent.getBroadcast(c, nid + 1,
                new Intent(c, ActionReceiver.class).setAction("com.galralia.app.READ")
                        .putExtra("chat", id), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Action read = new NotificationCompat.Action.Builder(R.drawable.ic_check,
                c.getString(R.string.mark_read), rd)
                .setShowsUserInterface(false).setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
                .build();

        // Silent chats use the low-importance channel. setSilent below mutes them too on versions
        // where channels do not apply.
        NotificationCompat.Builder b = new NotificationCompat.Builder(c,
                        silent ? CH_SILENT : CH_MSG)
                .setSmallIcon(R.drawable.ic_stat).setColor(ACCENT)
                .setStyle(style).setContentIntent(openApp(c, nid, open))
                .setAutoCancel(true).setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setGroup(GROUP).setNumber(Math.max(count, 1))
                .setWhen(last.optLong("t")).setShowWhen(true)
                .addAction(reply).addAction(read)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE); // на экране блокировки — без текста
        if (!isDm) b.setLargeIcon(Avatars.get(c, last.optString("chatName"), last.optString("chatPhoto")));
        if (silent) b.setSilent(true);

        NotificationManagerCompat.from(c).notify(nid, b.build());
        // Recorded only after posting, so handle and cancelChat know this chat has a notification
        // to clear.
        shown.add(id);
    }

    /**
     * The summary never alerts itself; with GROUP_ALERT_CHILDREN only the chat notifications make
     * sound.
     */
    private static void summary(Context c, int unread) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CH_MSG)
                .setSmallIcon(R.drawable.ic_stat).setColor(ACCENT)
                .setContentTitle(c.getString(R.string.app_name))
                .setContentText(c.getString(R.string.unread_n, unread))
                .setGroup(GROUP).setGroupSummary(true).setNumber(unread).setSilent(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setAutoCancel(true)
                .setContentIntent(openApp(c, ID_SUMMARY, null));
        NotificationManagerCompat.from(c).notify(ID_SUMMARY, b.build());
    }

    /** Бейдж непрочитанных на значке лаунчера. */
    static void badge(Context c, int count) {
        // A count of 0 or below removes the badge. Any Throwable from the badge library is
        // swallowed, because launchers differ in support.
        try { if (count > 0) ShortcutBadger.applyCount(c, count);
              else ShortcutBadger.removeCount(c); } catch (Throwable ignored) { }
    }

    /** Уборка после «прочитано» или удаления чата. */
    static synchronized void cancelChat(Context c, String id) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(c);
        nm.cancel(idFor(id));
        history.remove(id);
        shown.remove(id);
        // The summary goes only when the last chat is gone.
        if (shown.isEmpty()) nm.cancel(ID_SUMMARY);
    }

    /** Всё прочитано — убираем всё наше. */
    static synchronized void clearAll(Context c) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(c);
        // Cancels every chat notification first, then empties the sets.
        for (String id : shown) nm.cancel(idFor(id));
        shown.clear();
        history.clear();
        nm.cancel(ID_SUMMARY);
        // endCall is also synchronized on the class; the lock is reentrant, so calling it from
        // here does not block.
        endCall(c); // глушим и звонок, если звонил
        badge(c, 0);
    }

    // ===== Входящий звонок =====
    // У канала CH_CALL звук и вибрация выключены, поэтому звонок играем и вибрируем сами
    // (если режим звонка телефона это позволяет).
    static volatile String ringingCall = null; // id текущего входящего — для дедупликации
    /**
     * The caller id of the active ring, set and cleared together with ringingCall.
     */
    private static String ringingFrom;
    /**
     * The player and vibrator of the current ring. stopRing releases them and sets them back to
     * null.
     */
    private static MediaPlayer player; private static Vibrator vibrator;

    private static void incomingCall(Context c, JSONObject p) {
        String id = p.optString("id"), from = p.optString("from"), name = p.optString("name");
        boolean video = "video".equals(p.optString("kind"));
        // Set before anything is posted, so a frame carrying the same id during setup is treated
        // as already ringing.
        ringingCall = id;
        ringingFrom = from;
        Intent full = new Intent(c, CallActivity.class).putExtra("call", id)
                .putExtra("from", from).putExtra("name", name)
                .putExtra("photo", p.optString("photo"))
                .putExtra("video", video).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // Request codes 7, 8 and 9 are fixed because only one incoming call is handled at a time;
        // FLAG_UPDATE_CURRENT replaces their extras with the newest call.
        PendingIntent fullPI = PendingIntent.getActivity(c, 7, full, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent answerPI = openApp(c, 8, new Intent().setAction("answer:" + id).putExtra("answer", id));
        PendingIntent declinePI = PendingIntent.getBroadcast(c, 9,
                new Intent(c, ActionReceiver.class).setAction("com.galralia.app.DECLINE")
                        .putExtra("call", id).putExtra("from", from),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Person caller = new Person.Builder().setName(name).setKey(from).setImportant(true)
                .setIcon(IconCompat.createWithBitmap(Avatars.get(c, name, p.optString("photo")))).build();
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CH_CALL)
                .setSmallIcon(video ? R.drawable.ic_videocam : R.drawable.ic_call).setColor(0xFF2BB59A)
                .setContentTitle(name)
                .setContentText(c.getString(video ? R.string.incoming_video : R.string.incoming_audio))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true).setAutoCancel(false).setTimeoutAfter(60000)
                .setFullScreenIntent(fullPI, true).setContentIntent(fullPI)
                .setStyle(NotificationCompat.CallStyle
                        .forIncomingCall(caller, declinePI, answerPI).setIsVideo(video));
        // The notification depends on permission, but the ringtone and vibration start either way.
        if (canNotify(c)) NotificationManagerCompat.from(c).notify(ID_CALL, b.build());
        startRing(c);
        main.removeCallbacks(callTimeout);
        // 62000 ms is 2 s after the notification's own 60000 ms timeout, and it also clears the
        // ring state. The previous timer is removed first, so only the latest call's timer runs.
        main.postDelayed(callTimeout = () -> endCall(c), 62000); // страховка: сами гасим звонок по таймауту
    }
    /**
     * Runs the timeout on the main thread. callTimeout starts as a no-op, so removeCallbacks has a
     * valid target before the first call.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static Runnable callTimeout = () -> {};

    /** Звонок отменён, принят или отклонён — гасим всё. */
    static synchronized void endCall(Context c) {
        // After this, a later frame still carrying the same call id rings again, since it no
        // longer matches ringingCall.
        ringingCall = null;
        ringingFrom = null;
        stopRing();
        main.removeCallbacks(callTimeout);
        NotificationManagerCompat.from(c).cancel(ID_CALL);
        CallActivity.closeIfOpen();
    }

    /**
     * Any previous ring is stopped first. A normal ringer mode gives sound and vibration, vibrate
     * mode gives vibration only, and silent mode gives neither. A missing AudioManager is treated
     * as normal.
     */
    private static void startRing(Context c) {
        stopRing();
        AudioManager am = c.getSystemService(AudioManager.class);
        int m = am != null ? am.getRingerMode() : AudioManager.RINGER_MODE_NORMAL;
        MediaPlayer mp = null;
        if (m == AudioManager.RINGER_MODE_NORMAL) try {
            Uri r = RingtoneManager.getActualDefaultRingtoneUri(c, RingtoneManager.TYPE_RINGTONE);
            // Falls back to the system default ringtone URI when no actual ringtone is set.
            if (r == null) r = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            // prepare() is synchronous, and looping keeps it playing until stopRing.
            mp.setDataSource(c, r); mp.setLooping(true); mp.prepare(); mp.start();
            player = mp;
        } catch (Exception ignored) {
            // A ringtone that can't be read leaves the call silent, but its player is freed.
            if (mp != null) mp.release();
        }
        if (m != AudioManager.RINGER_MODE_SILENT) {
            vibrator = c.getSystemService(Vibrator.class);
            // Pattern: 0 ms delay, 800 ms on, 900 ms off. Repeat index 0 loops the whole pattern
            // until cancelled.
            long[] pattern = {0, 800, 900};
            try {
                if (Build.VERSION.SDK_INT >= 26)
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0),
                            new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
                else vibrator.vibrate(pattern, 0);
            } catch (Exception ignored) { }
        }
    }

    /**
     * Does nothing when no ring is active. Errors from stop, release or cancel are ignored, and
     * the fields are cleared anyway.
     */
    static void stopRing() {
        if (player != null) {
            try { player.stop(); player.release(); } catch (Exception ignored) { }
            player = null;
        }
        if (vibrator != null) {
            try { vibrator.cancel(); } catch (Exception ignored) { }
            vibrator = null;
        }
    }

    // ===== Групповые звонки =====
    // Дедупликация — по комнате и времени её начала (`t0`), а не только по комнате.
    private static final Set<String> roomsShown = new HashSet<>();

    /** Уведомление о начавшемся групповом звонке: «Присоединиться» или открыть чат. */
    private static void groupCall(Context c, JSONObject p) {
        // One notification per chat room, so a new session in the same room replaces the previous
        // one. Join uses request code id and open uses id + 1.
        String chatId = p.optString("chat"), kind = p.optString("kind");
        int id = idFor("room:" + chatId);
        PendingIntent joinPI = openApp(c, id,
                new Intent().setAction("join:" + chatId).putExtra("joinRoom", chatId)
                        .putExtra("kind", kind));
        PendingIntent openPI = openApp(c, id + 1,
                new Intent().setAction("open:" + chatId).putExtra("chat", chatId));
        // The notice times out after 45000 ms.
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CH_GCALL)
                .setSmallIcon("video".equals(kind) ? R.drawable.ic_videocam : R.drawable.ic_call)
                .setColor(0xFF2BB59A)
                .setContentTitle(c.getString(R.string.group_call) + " · " + p.optString("name"))
                .setContentText(c.getString(R.string.group_call_started, p.optString("by")))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true).setTimeoutAfter(45000)
                .setContentIntent(openPI)
                .addAction(R.drawable.ic_call, c.getString(R.string.join), joinPI);
        NotificationManagerCompat.from(c).notify(id, b.build());
    }

    // Id уведомлений чатов начинаются с 1000, чтобы не пересекаться с ID_SUMMARY/ID_CALL.
    static final int ID_SUMMARY = 2, ID_CALL = 3;
    /**
     * Keeps the low 20 bits of the hash, giving 1000 to 1049575, which stays above ID_SUMMARY and
     * ID_CALL. For example, "a" hashes to 97 and maps to 1097.
     */
    static int idFor(String id) { return 1000 + (id.hashCode() & 0xFFFFF); }
}
