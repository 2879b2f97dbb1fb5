/*
 * Robolectric tests for the YouTube path of playback. A PlayerActivity given a YouTube embed
 * finishes and starts YouTubePlayerActivity, which loads a page into a WebView with a JSON config
 * written into it. The tests read that config back out of the loaded data and answer the page's
 * snapshot polls with fake JSON. They also fire the page's completion URL through the
 * WebViewClient and check what lands in preferences. A shadow stands in for a device where
 * creating a WebView fails.
 */
package watch.yama.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static watch.yama.tv.Host.*;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.AndroidRuntimeException;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class YouTubePlayerTest {
    /**
     * NativeApp.catalogue is static shared state, so it is rebuilt from the FEED fixture before
     * every test and no test depends on another's lookups.
     */
    @Before public void catalogue() throws Exception { NativeApp.catalogue = new Catalogue(FEED); }

    /** YouTubePlayerActivity as PlayerActivity hands a YouTube embed on to it. */
    private static YouTubePlayerActivity handOn(Intent intent) {
        // setup() drives the activity through create, start and resume, and by then it must
        // already be finishing.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        assertTrue(player.isFinishing());
        Intent next = started();
        assertEquals(YouTubePlayerActivity.class.getName(), next.getComponent().getClassName());
        // The media and parent extras must reach the YouTube player unchanged.
        assertEquals(intent.getStringExtra("media"), next.getStringExtra("media"));
        assertEquals(intent.getStringExtra("parent"), next.getStringExtra("parent"));
        return Robolectric.buildActivity(YouTubePlayerActivity.class, next).setup().get();
    }

    private static WebView web(YouTubePlayerActivity activity) { return activity.findViewById(R.id.youtube_web); }

    private static JSONObject config(YouTubePlayerActivity activity) throws Exception {
        // Only the last loadDataWithBaseURL call is read, so after a completion loads another
        // episode this returns the new config.
        String page = shadowOf(web(activity)).getLastLoadDataWithBaseURL().data;
        // 13 is the length of "var config = ", so start lands on the opening brace, and the JSON
        // runs up to the next semicolon followed by a newline.
        int start = page.indexOf("var config = ") + 13;
        return new JSONObject(page.substring(start, page.indexOf(";\n", start)));
    }

    /**
     * A minimal main-frame GET request, so the WebViewClient can be asked directly whether it
     * takes over a URL.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * The client must claim the completion URL by returning true. Idling the main looper then runs
     * whatever it posted, such as loading the next episode or finishing, before the caller checks.
     */
    private static void complete(YouTubePlayerActivity activity) throws Exception {
        String completion = config(activity).getString("completion");
        assertTrue(shadowOf(web(activity)).getWebViewClient().shouldOverrideUrlLoading(web(activity), request(completion)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void aYouTubeEmbedLoadsThePageWithItsConfigAndSavedStart() throws Exception {
        // 95400 ms of saved progress for ys1 is expected in the config as a start of 95 whole
        // seconds.
        prefs().edit().putLong("progress:ys1:youtube", 95400).apply();
        YouTubePlayerActivity activity = handOn(play(PlayerActivity.class, "ys1", "ys"));
        assertEquals("https://watch.yama.tv/player/", shadowOf(web(activity)).getLastLoadDataWithBaseURL().baseUrl);
        JSONObject config = config(activity);
        assertEquals("Qwertyuiop1", config.getString("id"));
        assertEquals(95, config.getInt("start"));
        assertEquals("fa", config.getString("language"));
        assertTrue(config.getString("completion").startsWith("https://watch.yama.tv/player/complete?token="));
        // The player's own base URL stays inside the WebView (false), while any other URL is
        // intercepted (true).
        assertFalse(shadowOf(web(activity)).getWebViewClient().shouldOverrideUrlLoading(web(activity), request("https://watch.yama.tv/player/")));
        assertTrue(shadowOf(web(activity)).getWebViewClient().shouldOverrideUrlLoading(web(activity), request("https://example.com/")));
    }

    @Test public void snapshotsFromThePageUpdateTheStatusAndSaveProgressAndControlsCallThePage() throws Exception {
        YouTubePlayerActivity activity = handOn(play(PlayerActivity.class, "ys1", "ys"));
        // Advancing the clock five seconds lets the activity's periodic poll run, which evaluates
        // the snapshot expression checked below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("typeof yamaSnapshot==='function'?yamaSnapshot():null", shadowOf(web(activity)).getLastEvaluatedJavascript());
        // evaluateJavascript returns results JSON-encoded, so the snapshot is passed as a quoted
        // string. Position 12.5 s of 60 s shows as 0:12 / 1:00, state 1 shows the pause glyph, and
        // progress saves as 12500 ms.
        shadowOf(web(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue(
                JSONObject.quote("{\"ready\":true,\"error\":0,\"state\":1,\"position\":12.5,\"duration\":60}"));
        assertEquals("0:12 / 1:00", ((TextView) activity.findViewById(R.id.youtube_status)).getText().toString());
        assertEquals("Ⅱ", ((TextView) activity.findViewById(R.id.youtube_play)).getText().toString());
        assertEquals(12500, prefs().getLong("progress:ys1:youtube", 0));
        assertEquals(12500, prefs().getLong("titleProgress:ys", 0));
        assertEquals("ys1", prefs().getString("lastMedia:ys", ""));

        activity.findViewById(R.id.youtube_forward).performClick();
        // Forward from the last snapshot's 12.5 s seeks to 22.5 s, a ten-second step.
        assertEquals("yamaSeek(22.5)", shadowOf(web(activity)).getLastEvaluatedJavascript());
        // With the last snapshot in state 1, clicking the play button sends a pause.
        activity.findViewById(R.id.youtube_play).performClick();
        assertEquals("yamaPause()", shadowOf(web(activity)).getLastEvaluatedJavascript());
        activity.findViewById(R.id.youtube_speed).performClick();
        ListView speeds = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicking position 3 in the speed dialog's list must send a rate of 1.25 once the looper
        // runs the click.
        speeds.performItemClick(speeds.getAdapter().getView(3, null, speeds), 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("yamaSpeed(1.25)", shadowOf(web(activity)).getLastEvaluatedJavascript());
    }

    @Test public void completionPlaysTheNextEpisodeButATrailerJustCloses() throws Exception {
        YouTubePlayerActivity activity = handOn(play(PlayerActivity.class, "ys1", "ys"));
        // Completing ys1 marks it done and loads ys2's video into the same activity instead of
        // closing.
        complete(activity);
        assertTrue(prefs().getBoolean("mediaCompleted:ys1", false));
        assertEquals("Qwertyuiop2", config(activity).getString("id"));
        assertFalse(activity.isFinishing());

        JSONObject trailer = new JSONObject().put("id", "y1-trailer").put("title", "Kabul Streets")
                .put("videoUrl", "https://www.youtube.com/watch?v=aBcDeFgHiJk").put("playbackKind", "trailer");
        // A trailer built inline, with playbackKind "trailer" and parent y1, goes through the same
        // hand-off as an episode.
        YouTubePlayerActivity preview = handOn(new Intent(app(), PlayerActivity.class).putExtra("media", trailer.toString()).putExtra("parent", "y1"));
        complete(preview);
        assertTrue(preview.isFinishing());
        // Finishing a trailer records no last-watched media for its parent.
        assertFalse(prefs().contains("lastMedia:y1"));
    }

    /** A TV without Android System WebView: creating a WebView throws, as the platform's factory does. */
    @Implements(WebView.class)
    public static class MissingWebView extends ShadowWebView {
        /**
         * Throwing here makes constructing any WebView fail, as on a device with no WebView
         * provider.
         */
        @Implementation @Override public void ensureProviderCreated() { throw new AndroidRuntimeException("No WebView installed"); }
    }

    @Test @Config(shadows = MissingWebView.class)
    public void withoutAWebViewTheErrorAndRetryStayOnScreen() throws Exception {
        YouTubePlayerActivity activity = handOn(play(PlayerActivity.class, "ys1", "ys"));
        // Without a WebView the youtube_web view is absent, yet the activity still starts and
        // keeps its status text and retry button visible.
        assertNull(web(activity));
        TextView status = activity.findViewById(R.id.youtube_status);
        assertTrue(status.isShown());
        assertEquals("په دې تلویزیون کې Android System WebView نشته.", status.getText().toString());
        assertTrue(activity.findViewById(R.id.youtube_retry).isShown());
    }
}
