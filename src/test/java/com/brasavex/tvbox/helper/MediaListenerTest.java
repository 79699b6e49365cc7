/*
 * Exercises MediaListener end to end by creating it under Robolectric before each test and talking
 * to it only through raw HTTP/1.1 requests on a local socket, the way a client on the device
 * would. The tests arrange shadow state first, such as installed packages, media sessions
 * registered with MediaSessionManager and the system clock. They then read the JSON the service
 * returns, or check what the shadow transport controls recorded. The call helpers retry the
 * connection so that a test never races the service's server thread while it binds. Each test
 * leaves teardown to stop, which destroys the service so the port is freed for the next test.
 */
package com.brasavex.tvbox.helper;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.util.Base64;

import java.net.ConnectException;
import java.net.Socket;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;

// The service as the host creates it, asked over a socket.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaListenerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Set to null by the ping test after it destroys the service itself, so stop must skip it.
     */
    private ServiceController<MediaListener> service;

    @Before public void start() { service = Robolectric.buildService(MediaListener.class).create(); }

    @After public void stop() { if (service != null) service.destroy(); }

    @Test public void hostBindsServiceThatAnswersPingUntilDestroyed() throws Exception {
        // Querying the package manager for the notification-listener action checks the manifest
        // declaration that the host binds through, including the bind permission it demands.
        List<ResolveInfo> found = ctx.getPackageManager().queryIntentServices(
                new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(ctx.getPackageName()), 0);
        assertEquals(1, found.size());
        assertEquals(MediaListener.class.getName(), found.get(0).serviceInfo.name);
        assertEquals("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE", found.get(0).serviceInfo.permission);

        assertEquals("{\"v\":1}", call("GET", "/ping")[1]);
        service.destroy();
        service = null;
        // a socket blocked in accept() goes away once that thread is woken, a moment after close()
        for (int tries = 0; tries < 20; tries++) {
            try { new Socket("127.0.0.1", MediaListener.PORT).close(); } catch (ConnectException stopped) { return; }
            Thread.sleep(50);
        }
        fail("still serving");
    }

    @Test public void appsListsLaunchableAppsTvFirstWithBannerOrIcon() throws Exception {
        ShadowPackageManager pm = shadowOf(ctx.getPackageManager());
        install(pm, "com.example.phone", "Phone app", 0, Intent.CATEGORY_LAUNCHER);
        install(pm, "com.example.tv", "TV app", 7, Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER);
        install(pm, ctx.getPackageName(), "Helper", 0, Intent.CATEGORY_LAUNCHER);
        pm.addDrawableResolution("com.example.tv", 7,
                new BitmapDrawable(ctx.getResources(), Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888)));
        // An unbadged ColorDrawable has no size of its own, yet the assertions below expect a 128
        // by 128 PNG, so the service must render icons to a fixed square.
        pm.setUnbadgedApplicationIcon("com.example.phone", new ColorDrawable(Color.RED));

        JSONArray apps = new JSONArray(call("GET", "/apps")[1]);
        assertEquals(2, apps.length());
        JSONObject tv = apps.getJSONObject(0), phone = apps.getJSONObject(1);
        assertEquals("com.example.tv", tv.getString("pkg"));
        assertEquals("TV app", tv.getString("name"));
        assertTrue(tv.getBoolean("tv"));
        assertEquals(JSONObject.NULL, tv.get("icon"));
        // The 64 by 36 banner comes back as 320 by 180, the same 16:9 shape scaled up, and a TV
        // app reports a JSON null icon when it has a banner.
        assertImage(tv.getString("banner"), "data:image/png;base64,", 320, 180);
        assertEquals("Phone app", phone.getString("name"));
        assertFalse(phone.getBoolean("tv"));
        assertFalse(phone.has("banner"));
        assertImage(phone.getString("icon"), "data:image/png;base64,", 128, 128);

        // The icon is changed to blue, but the second response must still carry the red icon
        // string, so icons are expected to be kept per package between requests.
        pm.setUnbadgedApplicationIcon("com.example.phone", new ColorDrawable(Color.BLUE));
        assertEquals(phone.getString("icon"),
                new JSONArray(call("GET", "/apps")[1]).getJSONObject(1).getString("icon"));
        assertEquals("403", call("GET", "/apps", "Host: example.com:8790")[0]);
    }

    @Test public void mediaDescribesPlayingSession() throws Exception {
        install(shadowOf(ctx.getPackageManager()), "com.example.player", "Player", 0);
        MediaMetadata.Builder song = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Song")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Singer")
                .putString(MediaMetadata.METADATA_KEY_ALBUM, "Album")
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 200_000)
                .putBitmap(MediaMetadata.METADATA_KEY_ART, Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888))
                .putString(MediaMetadata.METADATA_KEY_ART_URI, "https://example.com/a.jpg");
        MediaController c = controller("com.example.player", song);
        // Position 30 000 ms is stamped at the current elapsed time; after the clock advances 5 s
        // at speed 1 the service must extrapolate to 35 s. The 200 000 ms duration is reported as
        // 200.0 seconds.
        shadowOf(c).setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 30_000, 1f, SystemClock.elapsedRealtime())
                .setActions(PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SEEK_TO).build());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));

        JSONObject m = media();
        assertEquals("com.example.player", m.getString("pkg"));
        assertEquals("Player", m.getString("app"));
        assertEquals("Song", m.getString("title"));
        assertEquals("Singer", m.getString("artist"));
        assertEquals("Album", m.getString("album"));
        assertEquals(200.0, m.getDouble("duration"), 0);
        assertEquals(35.0, m.getDouble("position"), 0);
        assertEquals("playing", m.getString("state"));
        assertTrue(m.getBoolean("canNext"));
        assertFalse(m.getBoolean("canPrevious"));
        assertTrue(m.getBoolean("canSeek"));
        // The 640 by 360 bitmap art comes back as a 320 by 180 JPEG. The square 100 by 100 art set
        // below becomes 320 by 320, so art is scaled up as well as down.
        assertImage(m.getString("art"), "data:image/jpeg;base64,", 320, 180);
        assertEquals("https://example.com/a.jpg", m.getString("artUrl"));

        shadowOf(c).setMetadata(song.putBitmap(MediaMetadata.METADATA_KEY_ART,
                Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)).build());
        assertImage(media().getString("art"), "data:image/jpeg;base64,", 320, 320);
    }

    @Test public void controlReachesTransportControls() throws Exception {
        MediaController c = controller("com.example.player", new MediaMetadata.Builder());
        // Each pair is an action path and the PlaybackState action flag the shadow controls should
        // record. Toggle with no playback state set expects the same flag as play, and seek passes
        // its position as the ms query parameter.
        String[][] cases = {{"play", "4"}, {"pause", "2"}, {"next", "32"}, {"previous", "16"}, {"stop", "1"},
                {"toggle", "4"}, {"seek?ms=12345", "256"}};
        for (String[] k : cases) {
            assertEquals("{\"ok\":true}", call("POST", "/media/" + k[0])[1]);
            assertEquals(k[0], Long.parseLong(k[1]), shadowOf(c.getTransportControls()).getLastPerformedAction());
        }
        assertEquals(12345, shadowOf(c.getTransportControls()).getSeekToPositionMs());
        // Once the session reports playing, toggle must send pause instead.
        shadowOf(c).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
        call("POST", "/media/toggle");
        assertEquals(PlaybackState.ACTION_PAUSE, shadowOf(c.getTransportControls()).getLastPerformedAction());
        // a web page's request is refused
        assertEquals("403", call("POST", "/media/play", "Host: 127.0.0.1:8790\r\nOrigin: https://example.com")[0]);
        // The action is still pause, proving the refused Origin request never reached the
        // transport controls.
        assertEquals(PlaybackState.ACTION_PAUSE, shadowOf(c.getTransportControls()).getLastPerformedAction());
    }

    @Test public void playingSessionWinsAndStatesMap() throws Exception {
        ShadowMediaController first = shadowOf(controller("com.example.first", new MediaMetadata.Builder()));
        ShadowMediaController second = shadowOf(controller("com.example.second", new MediaMetadata.Builder()));
        // With no session playing, the first registered controller is reported, and a missing
        // playback state reads as stopped.
        assertEquals("com.example.first", media().getString("pkg"));
        assertEquals("stopped", media().getString("state"));
        int[] states = {PlaybackState.STATE_PAUSED, PlaybackState.STATE_BUFFERING, PlaybackState.STATE_CONNECTING,
                PlaybackState.STATE_ERROR, PlaybackState.STATE_STOPPED, PlaybackState.STATE_NONE};
        String[] names = {"paused", "loading", "loading", "error", "stopped", "stopped"};
        for (int i = 0; i < states.length; i++) {
            // The update time of 1 lies in the past, yet position stays 9.0 for every state, so
            // time is added to the position only while playing.
            first.setPlaybackState(new PlaybackState.Builder().setState(states[i], 9_000, 1f, 1).build());
            JSONObject m = media();
            assertEquals(names[i], m.getString("state"));
            assertEquals(9.0, m.getDouble("position"), 0);
        }
        // Once the second session plays, it is chosen over the first even though it was registered
        // later.
        second.setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
        assertEquals("com.example.second", media().getString("pkg"));
    }

    @Test public void displayTextStandsInAndOnlyWebArtUrlsShow() throws Exception {
        controller("com.example.player", new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, "Shown title")
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, "Shown subtitle")
                .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, "content://art/1"));
        JSONObject m = media();
        assertEquals("Shown title", m.getString("title"));
        assertEquals("Shown subtitle", m.getString("artist"));
        assertTrue(m.isNull("art"));
        assertFalse(m.has("artUrl"));
    }

    @Test public void noSessionAndBadActionAreAnswered() throws Exception {
        // With no session registered, the body is the literal JSON null rather than an error
        // object.
        assertEquals("null", call("GET", "/media")[1]);
        assertEquals("nothing_playing", new JSONObject(call("POST", "/media/play")[1]).getString("error"));
        controller("com.example.player", new MediaMetadata.Builder());
        assertEquals("bad_action", new JSONObject(call("POST", "/media/rewind")[1]).getString("error"));
    }

    @Test public void unknownPathOrMethodIsNotFound() throws Exception {
        // GET on /media/play also gives 404, so action paths match only together with POST.
        for (String[] r : new String[][] {{"GET", "/nothing"}, {"GET", "/media/play"}}) {
            String[] answer = call(r[0], r[1]);
            assertEquals("404", answer[0]);
            assertEquals("not_found", new JSONObject(answer[1]).getString("error"));
        }
    }

    /**
     * Each controller wraps a fresh MediaSession token and has its package name set on the shadow.
     * It is added to the shadow MediaSessionManager, which is where the service finds sessions, in
     * call order; playingSessionWinsAndStatesMap relies on that order.
     */
    private MediaController controller(String pkg, MediaMetadata.Builder metadata) {
        MediaController c = new MediaController(ctx, new MediaSession(ctx, pkg).getSessionToken());
        shadowOf(c).setPackageName(pkg);
        shadowOf(c).setMetadata(metadata.build());
        shadowOf(ctx.getSystemService(MediaSessionManager.class)).addController(c);
        return c;
    }

    /**
     * A banner of 0 means no banner resource. The label goes into nonLocalizedLabel so it is
     * returned without a resources lookup. Calling with no categories still registers a MAIN
     * filter, giving a package a label that is not launchable.
     */
    private static void install(ShadowPackageManager pm, String pkg, String label, int banner, String... categories) {
        ComponentName main = new ComponentName(pkg, "Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        for (String category : categories) f.addCategory(category);
        pm.addIntentFilterForActivity(main, f);
        pm.getInternalMutablePackageInfo(pkg).applicationInfo.nonLocalizedLabel = label;
        pm.getInternalMutablePackageInfo(pkg).applicationInfo.banner = banner;
    }

    /**
     * The message on the prefix check is the whole URL, so a failure shows what came back.
     * Decoding the Base64 payload back into a Bitmap checks the real encoded size rather than
     * trusting the string.
     */
    private static void assertImage(String url, String prefix, int width, int height) {
        assertTrue(url, url.startsWith(prefix));
        byte[] b = Base64.decode(url.substring(prefix.length()), Base64.DEFAULT);
        Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length);
        assertEquals(width, bmp.getWidth());
        assertEquals(height, bmp.getHeight());
    }

    private static JSONObject media() throws Exception { return new JSONObject(call("GET", "/media")[1]); }

    private static String[] call(String method, String path) throws Exception {
        return call(method, path, "Host: 127.0.0.1");
    }

    // {status code, body}; waits for the server thread to bind
    private static String[] call(String method, String path, String headers) throws Exception {
        for (int tries = 0; ; tries++) {
            try (Socket s = new Socket("127.0.0.1", MediaListener.PORT)) {
                s.setSoTimeout(5000);
                s.getOutputStream().write((method + " " + path + " HTTP/1.1\r\n" + headers + "\r\n\r\n").getBytes(UTF_8));
                String r = new String(s.getInputStream().readAllBytes(), UTF_8);
                // The status code sits at characters 9 to 11 of a line such as "HTTP/1.1 200 OK";
                // the body is everything after the first blank line.
                return new String[] {r.substring(9, 12), r.substring(r.indexOf("\r\n\r\n") + 4)};
            } catch (ConnectException e) {
                // Fifty retries at 100 ms allow the server about five seconds to bind before the
                // ConnectException is rethrown.
                if (tries == 50) throw e;
                Thread.sleep(100);
            }
        }
    }
}
