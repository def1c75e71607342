/*
 * Reads and writes client settings in one private SharedPreferences file: the server address,
 * session email and token, language, the "since" sync mark, and generic flags and numbers.
 * Addresses are normalized to a scheme plus trailing slash. A stored LAN address is dropped when
 * the built-in default is not LAN. Plain http servers are reached through a local proxy URL.
 * Changing the server or the session resets "since" to 0.
 */
package com.galralia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Настройки клиента. Сохранённый локальный адрес сервера (192.168.x / 10.x /
 * 172.16-31.x / 127.x / localhost) сбрасывается при первом чтении, если адрес
 * по умолчанию не локальный.
 */
final class Prefs {
    private Prefs() {}

    private static SharedPreferences p(Context c) {
        return c.getSharedPreferences("fom", Context.MODE_PRIVATE);
    }

    static String server(Context c) {
        String s = p(c).getString("server", "");
        if (!s.isEmpty() && isLan(s) && !isLan("https://server.example/")) {
            p(c).edit().remove("server").putLong("since", 0L).apply();
            s = "";
        }
        return s.isEmpty() ? norm("https://server.example/") : s;
    }

    private static boolean isLan(String server) {
        Uri u = Uri.parse(norm(server));
        String host = u.getHost();
        return host != null && host.matches("^(192\\.168\\.|10\\.|172\\.(1[6-9]|2\\d|3[01])\\.|127\\.).*|localhost");
    }

    static void server(Context c, String s) {
        p(c).edit().putString("server", norm(s)).putLong("since", 0L).apply();
    }

    static String norm(String s) {
        if (s == null) s = "";
        s = s.trim();
        if (s.isEmpty()) return "";
        if (!s.matches("(?i)^https?://.*")) s = "http://" + s;
        if (!s.endsWith("/")) s = s + "/";
        return s;
    }

    /** Origin без пути: scheme://host[:port]. */
    static String origin(Context c) {
        Uri u = Uri.parse(server(c));
        // Uri.getPort returns -1 when no port is given, so the port part is then left out.
        return u.getScheme() + "://" + u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : "");
    }

    /** http-адреса грузятся не напрямую, а через локальный прокси (LocalProxy)
     *  на http://127.0.0.1:PORT/<путь>. */
    static boolean viaProxy(Context c) {
        return "http".equalsIgnoreCase(Uri.parse(server(c)).getScheme());
    }

    static String webUrl(Context c) {
        if (!viaProxy(c)) return server(c);
        String path = Uri.parse(server(c)).getPath();
        return "http://127.0.0.1:" + LocalProxy.webPort()
                + (path == null || path.isEmpty() ? "/" : path);
    }

    /** Токен постоянного входа или null, если его нет. */
    static String token(Context c) {
        // An empty stored token is returned as null.
        String t = p(c).getString("token", "");
        return t.isEmpty() ? null : t;
    }

    /** E-mail учётной записи. */
    static String email(Context c) { return p(c).getString("email", ""); }

    /** Сохраняет сессию (null — пусто) и сбрасывает отметку синхронизации. */
    static void session(Context c, String email, String token) {
        // Null values are stored as "", and token() reads "" back as null.
        p(c).edit().putString("email", email == null ? "" : email)
                .putString("token", token == null ? "" : token)
                .putLong("since", 0L).apply();
    }

    /**
     * Defaults to "ru".
     */
    static String lang(Context c) { return p(c).getString("lang", "ru"); }
    static void lang(Context c, String l) { p(c).edit().putString("lang", l).apply(); }

    static long since(Context c) { return p(c).getLong("since", 0); }
    static void since(Context c, long s) { p(c).edit().putLong("since", s).apply(); }

    static boolean flag(Context c, String key) { return p(c).getBoolean(key, false); }
    static void flag(Context c, String key, boolean v) { p(c).edit().putBoolean(key, v).apply(); }
    static long num(Context c, String key) { return p(c).getLong(key, 0L); }
    static void num(Context c, String key, long v) { p(c).edit().putLong(key, v).apply(); }
}
