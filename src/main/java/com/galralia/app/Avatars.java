package com.galralia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.LruCache;

import okhttp3.Request;
import okhttp3.Response;

/** Avatars for notifications: the photo when it loads, else a coloured circle with the first letter. */
final class Avatars {
    private Avatars() {}

    private static final int SIZE = 128;
    private static final int[] COLORS = {0xFF5B5CFF, 0xFF2BB59A, 0xFFE5893A, 0xFFD9486F, 0xFF3A9BE5, 0xFF8E5BD9};
    private static final LruCache<String, Bitmap> cache = new LruCache<>(64);

    static Bitmap get(Context c, String name, String photo) {
        String key = name + "\n" + photo;
        Bitmap b = cache.get(key);
        if (b != null) return b;
        b = load(c, photo);
        if (b == null) b = letter(name);
        cache.put(key, b);
        return b;
    }

    private static Bitmap load(Context c, String photo) {
        if (photo == null || photo.isEmpty()) return null;
        String url = photo.matches("(?i)^https?://.*") ? photo : Prefs.server(c) + photo.replaceFirst("^/+", "");
        try (Response r = Api.http.newCall(new Request.Builder().url(url).build()).execute()) {
            return r.isSuccessful() ? BitmapFactory.decodeStream(r.body().byteStream()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static Bitmap letter(String name) {
        String n = name == null ? "" : name.trim();
        Bitmap b = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(COLORS[(n.hashCode() & 0x7FFFFFFF) % COLORS.length]);
        cv.drawCircle(SIZE / 2f, SIZE / 2f, SIZE / 2f, p);
        p.setColor(0xFFFFFFFF);
        p.setTextSize(SIZE * 0.5f);
        p.setTextAlign(Paint.Align.CENTER);
        String l = n.isEmpty() ? "?" : n.substring(0, n.offsetByCodePoints(0, 1)).toUpperCase();
        cv.drawText(l, SIZE / 2f, SIZE / 2f - (p.descent() + p.ascent()) / 2, p);
        return b;
    }
}
