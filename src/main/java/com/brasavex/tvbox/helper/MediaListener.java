/*
 * Runs a notification-listener service whose granted notification access lets it read other apps'
 * active media sessions, and exposes that data through a small HTTP server bound to loopback.
 * startServer launches an accept loop on a background thread once the listener is created or
 * connected. Each connection gets its own thread running handle, which parses the request line and
 * headers, rejects foreign Origin or Host values, and routes to apps, media or control. media and
 * control both choose a session through current, while apps and media share encode to build base64
 * data URIs, cached in iconCache and in artKey/artData. onDestroy closes the socket, which ends
 * the accept loop.
 */
package com.brasavex.tvbox.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.service.notification.NotificationListenerService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Локальный «хелпер»: листенер уведомлений (нужен доступ к уведомлениям) +
// HTTP сервер на 127.0.0.1:8790.
public class MediaListener extends NotificationListenerService {
    static final int VERSION = 1;
    static final int PORT = 8790;
    /**
     * Because String.matches needs the whole string to match, "localhost:8790" passes while
     * "127.0.0.1.example.com" fails; for Origin the pattern is prefixed with an http or https
     * scheme.
     */
    static final String LOCAL_HOST = "(127\\.0\\.0\\.1|localhost)(:\\d+)?";   // Host/Origin этого устройства

    /**
     * Volatile because it is assigned on the server thread but closed from onDestroy on the main
     * thread.
     */
    private volatile ServerSocket server;
    /**
     * Set before closing, so a server thread that opens its socket after onDestroy still closes it
     * right away.
     */
    private volatile boolean destroyed;
    /**
     * Only touched inside the synchronized startServer, where it prevents a second accept loop.
     */
    private Thread thread;

    /**
     * Maps a package name to a finished data URI, optionally prefixed with banner:. It is
     * synchronized because requests run on separate threads, and entries are never removed while
     * the service lives.
     */
    private final Map<String, String> iconCache = java.util.Collections.synchronizedMap(new HashMap<>());   // см. apps()
    // арт трека: кодируем JPEG только при смене трека (ключ = пакет|название|id битмапа)
    private String artKey = null;
    /**
     * Read and written only inside the synchronized media(), so they need no extra locking.
     */
    private String artData = null;

    /**
     * Both callbacks may fire; the second call returns early while the first server thread is
     * still alive.
     */
    @Override public void onListenerConnected() { super.onListenerConnected(); startServer(); }
    @Override public void onCreate() { super.onCreate(); startServer(); }

    @Override public void onDestroy() {
        destroyed = true;
        try { if (server != null) server.close(); } catch (Exception ig) {}
        server = null;
        super.onDestroy();
    }

    /**
     * If an earlier thread has died, for example because binding failed, a later call starts a
     * fresh one.
     */
    private synchronized void startServer() {
        if (thread != null && thread.isAlive()) return;
        thread = new Thread(() -> {
            try {
                server = new ServerSocket(PORT, 8, InetAddress.getByName("127.0.0.1"));
                if (destroyed) server.close();   // onDestroy успел раньше
                server.setReuseAddress(true);
                // accept throws once onDestroy closes the socket, leaving the loop through the
                // catch and ending the thread.
                while (!server.isClosed()) {
                    Socket s = server.accept();
                    // One thread per connection, so a slow client only holds its own thread;
                    // handle always closes the socket in finally.
                    new Thread(() -> handle(s)).start();
                }
            } catch (Exception ig) { /* сервер остановлен */ }
        }, "tvbox-helper");
        thread.setDaemon(true);
        thread.start();
    }

    private void handle(Socket s) {
        try {
            // A client that never sends the blank header line times out after 5 seconds, which
            // surfaces as an exception and a 500 reply.
            s.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String req = in.readLine();
            if (req == null) return;
            // "POST /media/seek?ms=5000 HTTP/1.1" gives method POST and path /media/seek?ms=5000;
            // an empty line falls back to GET and /.
            String[] parts = req.split(" ");
            String method = parts.length > 0 ? parts[0] : "GET";
            String p = parts.length > 1 ? parts[1] : "/";
            // дочитать заголовки (для POST body нам не нужно); Origin и Host — для проверки ниже
            String line, origin = null, host = null;
            // Headers end at the first empty line, and the body is never read.
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                if (line.regionMatches(true, 0, "Origin:", 0, 7)) origin = line.substring(7).trim();
                if (line.regionMatches(true, 0, "Host:", 0, 5)) host = line.substring(5).trim();
            }

            String query = "";
            int q = p.indexOf('?');
            // For /media/seek?ms=5000, the path becomes /media/seek and the query becomes ms=5000.
            if (q >= 0) { query = p.substring(q + 1); p = p.substring(0, q); }

            Object result;
            int code = 200;
            // только для этого устройства: страницы сайтов (Origin) и чужие имена (Host, DNS rebinding) — 403
            if ((origin != null && !origin.matches("https?://" + LOCAL_HOST))
                    || (host != null && !host.matches(LOCAL_HOST))) {
                code = 403;
                result = new JSONObject().put("error", "forbidden");
            } else if (p.equals("/ping")) {
                result = new JSONObject().put("v", VERSION);
            } else if (p.equals("/apps")) {
                result = apps();
            } else if (p.equals("/media") && method.equals("GET")) {
                result = media();
            } else if (p.startsWith("/media/") && method.equals("POST")) {
                // For /media/seek, the action passed on is "seek".
                result = control(p.substring("/media/".length()), query);
            } else {
                code = 404;
                result = new JSONObject().put("error", "not_found");
            }
            // JSONObject.NULL from media() becomes the body text null here.
            String body = String.valueOf(result);
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            OutputStream os = s.getOutputStream();
            // Content-Length counts UTF-8 bytes rather than characters, because app labels and
            // titles may be non-ASCII.
            String head = "HTTP/1.1 " + code + " OK\r\nContent-Type: application/json; charset=utf-8\r\n"
                    + "Content-Length: " + b.length + "\r\nConnection: close\r\n\r\n";
            os.write(head.getBytes(StandardCharsets.UTF_8));
            os.write(b);
            os.flush();
        } catch (Exception e) {
            // сбой запроса (например, seek?ms=abc) или обрыв клиента: ответить 500, если сокет ещё жив
            try {
                s.getOutputStream().write(("HTTP/1.1 500 Internal Server Error\r\nContent-Length: 0\r\n"
                        + "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            } catch (Exception ig) {}
        }
        finally { try { s.close(); } catch (Exception ig) {} }
    }

    // --- приложения: всё с лаунчером (LEANBACK — ТВ-приложения; обычные — тоже) ---
    private JSONArray apps() throws Exception {
        PackageManager pm = getPackageManager();
        JSONArray arr = new JSONArray();
        java.util.Set<String> seen = new java.util.HashSet<>();
        // Leanback comes first, so a package found under both categories is reported once with tv
        // set to true.
        String[] cats = {Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER};
        for (String cat : cats) {
            List<ResolveInfo> list = pm.queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(cat), 0);
            for (ResolveInfo ri : list) {
                String pkg = ri.activityInfo.packageName;
                // seen also drops further launcher activities of the same package and leaves out
                // this helper's own package.
                if (seen.contains(pkg) || pkg.equals(getPackageName())) continue;
                seen.add(pkg);
                JSONObject o = new JSONObject();
                o.put("pkg", pkg);
                o.put("name", String.valueOf(ri.loadLabel(pm)));
                o.put("tv", cat.equals(Intent.CATEGORY_LEANBACK_LAUNCHER));
                // кэш по пакету: чтобы не перекодировать иконку на каждый /apps
                String ic = iconCache.get(pkg);
                if (ic == null) {
                    // ТВ-баннер (320x180), если есть; иначе обычная иконка 128².
                    // Баннер помечаем префиксом banner:.
                    android.graphics.drawable.Drawable banner = null;
                    // Any exception from getApplicationBanner is treated as having no banner, so
                    // the regular icon is used instead.
                    try { banner = pm.getApplicationBanner(pkg); } catch (Exception ig) {}
                    boolean isBanner = banner != null;
                    if (banner == null) banner = ri.loadIcon(pm);
                    // Produces, for example, "banner:data:image/png;base64,..." for a 320x180
                    // banner. The prefix is stripped again below, so clients get either a banner
                    // field with icon set to null, or just an icon field.
                    ic = (isBanner ? "banner:" : "") + "data:image/png;base64,"
                            + android.util.Base64.encodeToString(
                            encode(banner, isBanner ? 320 : 128, isBanner ? 180 : 128,
                                android.graphics.Bitmap.CompressFormat.PNG), android.util.Base64.NO_WRAP);
                    iconCache.put(pkg, ic);
                }
                // banner:... -> поле banner, data:... -> icon
                if (ic.startsWith("banner:")) { o.put("banner", ic.substring(7)); o.put("icon", JSONObject.NULL); }
                else { o.put("icon", ic); }
                arr.put(o);
            }
        }
        return arr;
    }

    /**
     * A BitmapDrawable with a bitmap is scaled directly; any other drawable, such as a vector or
     * adaptive icon, is drawn onto a new ARGB canvas. Either way the output is exactly w by h.
     */
    private static byte[] encode(android.graphics.drawable.Drawable d, int w, int h, android.graphics.Bitmap.CompressFormat fmt) {
        android.graphics.Bitmap bmp;
        if (d instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) d).getBitmap() != null) {
            bmp = android.graphics.Bitmap.createScaledBitmap(((android.graphics.drawable.BitmapDrawable) d).getBitmap(), w, h, true);
        } else {
            bmp = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas c = new android.graphics.Canvas(bmp);
            d.setBounds(0, 0, w, h);
            d.draw(c);
        }
        // PNG — качество 100, JPEG (арт) — 82
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bmp.compress(fmt, fmt == android.graphics.Bitmap.CompressFormat.PNG ? 100 : 82, bos);
        return bos.toByteArray();
    }

    // --- сессия: сначала играющая, иначе первая доступная ---
    private MediaController current() {
        try {
            MediaSessionManager msm = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            // Passing this listener's component is what grants access to other apps' sessions;
            // without notification access the call throws and the catch returns null.
            List<MediaController> list = msm.getActiveSessions(new ComponentName(this, MediaListener.class));
            MediaController fallback = null;
            for (MediaController c : list) {
                PlaybackState ps = c.getPlaybackState();
                // The first playing session wins; otherwise the first session in list order is
                // used.
                if (ps != null && ps.getState() == PlaybackState.STATE_PLAYING) return c;
                if (fallback == null) fallback = c;
            }
            return fallback;
        } catch (Exception e) { return null; }
    }

    /**
     * Synchronized because concurrent request threads share the artKey/artData cache.
     */
    private synchronized Object media() throws Exception {
        MediaController c = current();
        // With no session, the response body is the JSON literal null.
        if (c == null) return JSONObject.NULL;
        MediaMetadata md = c.getMetadata();
        PlaybackState ps = c.getPlaybackState();
        JSONObject o = new JSONObject();
        o.put("pkg", c.getPackageName());
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(c.getPackageName(), 0);
            o.put("app", String.valueOf(pm.getApplicationLabel(ai)));
        } catch (Exception e) { o.put("app", c.getPackageName()); }
        if (md != null) {
            o.put("title", str(md.getString(MediaMetadata.METADATA_KEY_TITLE),
                              md.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE)));
            o.put("artist", str(md.getString(MediaMetadata.METADATA_KEY_ARTIST),
                                md.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE)));
            o.put("album", str(md.getString(MediaMetadata.METADATA_KEY_ALBUM), null));
            // Duration arrives in milliseconds, so 215000 becomes 215.0 seconds; a missing key
            // reads as 0.
            o.put("duration", md.getLong(MediaMetadata.METADATA_KEY_DURATION) / 1000.0);
            // арт трека шириной 320 (кодируем только при смене)
            android.graphics.Bitmap art = md.getBitmap(MediaMetadata.METADATA_KEY_ART);
            if (art == null) art = md.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
            if (art == null) art = md.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON);
            // For example "pkg|Song|42": the same track and bitmap reuse the cached JPEG, while a
            // new title or generation id triggers one re-encode. With no art the key ends in 0 and
            // artData stays null.
            String akey = c.getPackageName() + "|" + o.optString("title") + "|"
                    + (art == null ? 0 : art.getGenerationId());
            if (!akey.equals(artKey)) {
                artKey = akey;
                artData = null;
                if (art != null) {
                    // Width is fixed at 320 and height keeps the aspect ratio, so 640x480 art
                    // becomes 320x240; both max calls keep zero sizes from dividing by zero or
                    // producing a zero-height bitmap.
                    int aw = 320, ah = Math.max(1, Math.round(art.getHeight() * 320f / Math.max(1, art.getWidth())));
                    artData = "data:image/jpeg;base64," + android.util.Base64.encodeToString(
                            encode(new android.graphics.drawable.BitmapDrawable(getResources(), art),
                                aw, ah, android.graphics.Bitmap.CompressFormat.JPEG),
                            android.util.Base64.NO_WRAP);
                }
            }
            o.put("art", artData == null ? JSONObject.NULL : artData);
            // ссылка на арт — только http(s)
            String au = str(md.getString(MediaMetadata.METADATA_KEY_ART_URI),
                            md.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI));
            // artUrl is added only for values starting with http; other URI schemes are dropped.
            if (au != null && au.startsWith("http")) o.put("artUrl", au);
        }
        if (ps != null) {
            int st = ps.getState();
            String state = "stopped";
            if (st == PlaybackState.STATE_PLAYING) state = "playing";
            else if (st == PlaybackState.STATE_PAUSED) state = "paused";
            else if (st == PlaybackState.STATE_BUFFERING || st == PlaybackState.STATE_CONNECTING) state = "loading";
            else if (st == PlaybackState.STATE_ERROR) state = "error";
            o.put("state", state);
            long pos = ps.getPosition();
            // getPosition is the position at the last update. While playing, it is extended by
            // elapsed time times speed: 10000 ms updated 3000 ms ago at 1.0 gives 13000, or 13.0
            // seconds.
            if (st == PlaybackState.STATE_PLAYING && ps.getLastPositionUpdateTime() > 0) {
                long dt = android.os.SystemClock.elapsedRealtime() - ps.getLastPositionUpdateTime();
                pos += (long) (dt * ps.getPlaybackSpeed());
            }
            // Clamped so a negative extrapolated or reported position never goes out below zero.
            o.put("position", Math.max(0, pos) / 1000.0);
            long acts = ps.getActions();
            o.put("canNext", (acts & PlaybackState.ACTION_SKIP_TO_NEXT) != 0);
            o.put("canPrevious", (acts & PlaybackState.ACTION_SKIP_TO_PREVIOUS) != 0);
            o.put("canSeek", (acts & PlaybackState.ACTION_SEEK_TO) != 0);
        } else { o.put("state", "stopped"); }
        return o;
    }

    // --- управление ---
    private Object control(String action, String query) throws Exception {
        MediaController c = current();
        if (c == null) return new JSONObject().put("ok", false).put("error", "nothing_playing");
        MediaController.TransportControls t = c.getTransportControls();
        PlaybackState ps = c.getPlaybackState();
        switch (action) {
            case "play": t.play(); break;
            case "pause": t.pause(); break;
            case "toggle":
                // Pauses only when the session reports playing; any other state, including no
                // state at all, leads to play.
                if (ps != null && ps.getState() == PlaybackState.STATE_PLAYING) t.pause(); else t.play();
                break;
            case "next": t.skipToNext(); break;
            case "previous": t.skipToPrevious(); break;
            case "stop": t.stop(); break;
            case "seek": {
                // ?ms=12345
                long ms = 0;
                // The last ms= pair wins, and a missing one seeks to 0. A non-numeric value throws
                // NumberFormatException, which handle turns into a 500.
                for (String kv : query.split("&")) if (kv.startsWith("ms=")) ms = Long.parseLong(kv.substring(3));
                t.seekTo(ms);
                break;
            }
            default: return new JSONObject().put("ok", false).put("error", "bad_action");
        }
        return new JSONObject().put("ok", true);
    }

    /**
     * Empty strings count as missing, so an empty title falls back to the display title, and two
     * empty values give null.
     */
    private static String str(String a, String b) {
        if (a != null && !a.isEmpty()) return a;
        return (b != null && !b.isEmpty()) ? b : null;
    }
}
