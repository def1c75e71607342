package com.galralia.app;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/** The server's JSON API: every call is a POST of a JSON object to Prefs.server + path. */
final class Api {
    private Api() {}

    static final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /** {"token": the saved token}. */
    static JSONObject withToken(Context c) throws JSONException {
        return new JSONObject().put("token", Prefs.token(c));
    }

    /** The reply's JSON object ({} when the body is not JSON) with "_status" = the HTTP code.
     *  Network errors are thrown. */
    static JSONObject post(Context c, String path, JSONObject body) throws IOException, JSONException {
        Request rq = new Request.Builder().url(Prefs.server(c) + path)
                .post(RequestBody.create(body.toString(), JSON)).build();
        try (Response r = http.newCall(rq).execute()) {
            JSONObject o;
            try { o = new JSONObject(r.body().string()); }
            catch (JSONException e) { o = new JSONObject(); }
            return o.put("_status", r.code());
        }
    }
}
