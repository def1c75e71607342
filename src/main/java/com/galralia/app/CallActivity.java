package com.galralia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The incoming call's full-screen screen, shown over the lock screen. */
public class CallActivity extends Activity {

    private static volatile CallActivity current;

    /** Finishes the call screen that is showing, if any. */
    static void closeIfOpen() {
        CallActivity a = current;
        if (a != null) a.runOnUiThread(a::finish);
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        current = this;
        Intent i = getIntent();
        String call = i.getStringExtra("call"), from = i.getStringExtra("from");
        boolean video = i.getBooleanExtra("video", false);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(48, 48, 48, 48);
        TextView name = new TextView(this);
        name.setText(i.getStringExtra("name"));
        name.setTextSize(28);
        name.setTextColor(0xFFFFFFFF);
        TextView kind = new TextView(this);
        kind.setText(video ? R.string.incoming_video : R.string.incoming_audio);
        kind.setTextColor(0xFFDDDDDD);
        box.addView(name);
        box.addView(kind);
        box.addView(button(R.string.accept, R.drawable.ic_call, 0xFF2BB59A, () -> startActivity(
                new Intent(this, MainActivity.class).setAction("answer:" + call).putExtra("answer", call)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP))));
        box.addView(button(R.string.decline, R.drawable.ic_call_end, 0xFFE53935, () -> sendBroadcast(
                new Intent(this, ActionReceiver.class).setAction("com.galralia.app.DECLINE")
                        .putExtra("call", call).putExtra("from", from))));
        setContentView(box);
    }

    private Button button(int text, int icon, int color, Runnable action) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextColor(0xFFFFFFFF);
        b.setBackgroundColor(color);
        b.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        b.setOnClickListener(v -> { action.run(); finish(); });
        return b;
    }

    @Override protected void onDestroy() {
        if (current == this) current = null;
        super.onDestroy();
    }
}
