package com.galralia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.RemoteInput;

import org.json.JSONObject;

/** The notification actions: reply, mark read and decline a call. */
public class ActionReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context c, Intent i) {
        String act = String.valueOf(i.getAction()), chat = i.getStringExtra("chat");
        if (act.equals("com.galralia.app.DECLINE")) Notifier.endCall(c);
        PendingResult pr = goAsync();
        new Thread(() -> {
            try {
                JSONObject req = Api.withToken(c);
                if (act.equals("com.galralia.app.REPLY")) {
                    Bundle in = RemoteInput.getResultsFromIntent(i);
                    CharSequence text = in != null ? in.getCharSequence("reply") : null;
                    if (text == null) return;
                    Api.post(c, "api/send.php", req.put("chat", chat).put("text", text.toString()));
                    Notifier.cancelChat(c, chat);
                } else if (act.equals("com.galralia.app.READ")) {
                    Api.post(c, "api/read.php", req.put("chat", chat));
                    Notifier.cancelChat(c, chat);
                } else if (act.equals("com.galralia.app.DECLINE")) {
                    Api.post(c, "api/call.php", req.put("call", i.getStringExtra("call"))
                            .put("from", i.getStringExtra("from")).put("action", "decline"));
                }
            } catch (Exception e) {
                Log.w("FomAction", act + ": " + e);
            } finally {
                pr.finish();
            }
        }).start();
    }
}
