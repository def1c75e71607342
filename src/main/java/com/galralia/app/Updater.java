/*
 * Fetches version.json from the configured server on a background thread and compares its
 * versionCode with a fixed installed code of 2. If it is newer, a dialog offers the update;
 * confirming downloads the named APK into the cache and opens the system installer on it.
 * Automatic checks run at most once every six hours, tracked by a stored timestamp, and stay
 * silent when there is no update or an error. Manual checks report both with a toast. UI work
 * always goes back through runOnUiThread.
 */
package com.galralia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Kendi kendine güncelleyici: version.json'u denetle ve daha yeniyse
 * APK'yı indirip kurulum ekranına ver.
 *
 * Kurulum için bilinmeyen kaynaklar izni gerekir; izin yoksa önce ayar
 * ekranı açılır.
 */
final class Updater {

    private Updater() {}

    /** Otomatik denetimin alt sınırı — her açılışta trafik harcamamak için. */
    private static final long MIN_GAP = 6L * 60 * 60 * 1000;

    /** manual=true: ayarlardaki düğme. Otomatik denetim sessiz geçer —
     *  yalnız güncelleme varsa pencere çıkar. */
    static void check(Activity act, boolean manual) {
        // The timestamp is written before the request, so a failed automatic check also waits six
        // hours: a check 5 h ago skips, 7 h ago proceeds. Manual checks ignore the gap but still
        // reset it.
        if (!manual && System.currentTimeMillis() - Prefs.num(act, "updCheck") < MIN_GAP) return;
        Prefs.num(act, "updCheck", System.currentTimeMillis());
        new Thread(() -> {
            // The time parameter makes each URL unique, so a cached copy of version.json is not
            // served.
            try (Response r = Api.http.newCall(new Request.Builder()
                    .url(Prefs.server(act) + "updates/android/version.json?t=" + System.currentTimeMillis())
                    .build()).execute()) {
                // Thrown into the catch below, so a manual check shows the HTTP code.
                if (!r.isSuccessful() || r.body() == null) throw new Exception("HTTP " + r.code());
                JSONObject v = new JSONObject(r.body().string());
                // Yüklü sürüm kodu: 2
                if (v.optInt("versionCode") <= 2) {
                    if (manual) act.runOnUiThread(() -> Toast.makeText(act, R.string.update_none, Toast.LENGTH_SHORT).show());
                    return;
                }
                // The apk field falls back to Galralia.apk, resolved in the same updates/android
                // folder.
                String url = Prefs.server(act) + "updates/android/" + v.optString("apk", "Galralia.apk");
                act.runOnUiThread(() -> {
                    // The check can finish after the user has left the activity, so the dialog is
                    // skipped if it is closing.
                    if (act.isFinishing()) return;
                    new AlertDialog.Builder(act)
                            .setTitle(act.getString(R.string.update_title, v.optString("versionName")))
                            .setMessage(v.optString("notes", act.getString(R.string.update_text)))
                            .setPositiveButton(R.string.update_now, (d, w) -> download(act, url))
                            .setNegativeButton(R.string.later, null)
                            .show();
                });
            } catch (Exception e) { // ağ yok / sunucu yok — otomatik denetim sessizce geçer
                if (manual) act.runOnUiThread(() -> Toast.makeText(act, "⚠️ " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /**
     * Without install permission, this only opens the settings screen and returns. The download
     * starts on a later call, after the update button is pressed again.
     */
    private static void download(Activity act, String url) {
        // Bilinmeyen kaynaklar: kapalıysa önce onu aç, kullanıcı dönünce yeniden dene.
        if (Build.VERSION.SDK_INT >= 26 && !act.getPackageManager().canRequestPackageInstalls()) {
            Toast.makeText(act, R.string.update_allow, Toast.LENGTH_LONG).show();
            try {
                act.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + act.getPackageName())));
            } catch (Exception ignored) {}
            return;
        }
        // A non-cancelable bar on a 0–100 scale, fed from the download loop.
        ProgressDialog pd = new ProgressDialog(act);
        pd.setMessage(act.getString(R.string.update_downloading));
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMax(100);
        pd.setCancelable(false);
        pd.show();

        new Thread(() -> {
            File dir = new File(act.getCacheDir(), "upd");
            dir.mkdirs();
            // A fixed path, so each download overwrites the previous file.
            File apk = new File(dir, "Galralia.apk");
            try (Response r = Api.http.newCall(new Request.Builder().url(url).build()).execute()) {
                if (!r.isSuccessful() || r.body() == null) throw new Exception("HTTP " + r.code());
                // contentLength is -1 when the server sends no length. The bar then stays at 0
                // until the dialog is dismissed.
                long total = r.body().contentLength();
                try (InputStream in = r.body().byteStream();
                     OutputStream out = new java.io.FileOutputStream(apk)) {
                    byte[] b = new byte[65536];
                    long done = 0;
                    for (int n; (n = in.read(b)) > 0; ) {
                        out.write(b, 0, n);
                        done += n;
                        if (total > 0) {
                            // 3 MB of 12 MB gives 25. Computing done*100 as a long avoids int
                            // overflow on large files.
                            int p = (int) (done * 100 / total);
                            act.runOnUiThread(() -> pd.setProgress(p));
                        }
                    }
                }
                act.runOnUiThread(() -> {
                    pd.dismiss();
                    // Kurulum ekranına ver.
                    Uri uri = FileProvider.getUriForFile(act, act.getPackageName() + ".files", apk);
                    act.startActivity(new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
                });
            } catch (Exception e) {
                // Any network, HTTP or file error dismisses the dialog and shows its message.
                act.runOnUiThread(() -> {
                    pd.dismiss();
                    Toast.makeText(act, "⚠️ " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }
}
