/*
 * Tests PlayerActivity with a real ExoPlayer under Robolectric. The activity is started here
 * without NativeApp, so the static catalogue is filled from the feed before each test. Each
 * started activity's controller is kept so that it can be paused, stopped and destroyed, either by
 * close during a test or after it. Waits advance the main looper's fake clock and drain the
 * player's own playback looper in turn until a condition on the player holds. The tests cover
 * chosen URIs, saved progress and completion keys, menu dialogs, the provider-only dialog, retry
 * and trailers.
 */
package watch.yama.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static watch.yama.tv.Host.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-television")
public class PlayerActivityTest {
    /**
     * Holds controllers still running; close removes one early so that its teardown, and whatever
     * it saves, happens mid-test.
     */
    private final List<ActivityController<PlayerActivity>> started = new ArrayList<>();

    @Before public void catalogue() throws Exception { NativeApp.catalogue = new Catalogue(FEED); }

    @After public void destroy() { for (ActivityController<PlayerActivity> controller : started) controller.pause().stop().destroy(); }

    private PlayerActivity start(Intent intent) {
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        started.add(controller);
        return controller.get();
    }

    private PlayerActivity start(String media, String parent) throws Exception { return start(play(PlayerActivity.class, media, parent)); }

    private static ExoPlayer player(PlayerActivity activity) {
        // The first child of the player container is taken as the PlayerView; its player is null
        // when none is attached, as for provider-only media.
        return (ExoPlayer) ((PlayerView) ((ViewGroup) activity.findViewById(R.id.native_player)).getChildAt(0)).getPlayer();
    }

    /** Moves the fake clock in 10 ms steps, running the player's own thread, until the player is in the wanted state. */
    private static ExoPlayer until(PlayerActivity activity, Predicate<ExoPlayer> wanted) {
        // Up to 6000 rounds of 10 ms, one minute of fake time. The player is looked up again each
        // round, so a wait still works if the activity replaces its player. The condition is
        // tested before any time passes.
        for (int i = 0; i < 6000; i++) {
            ExoPlayer player = player(activity);
            if (player != null && wanted.test(player)) return player;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // ExoPlayer runs its work on a separate playback looper, which idling the main looper
            // does not drain; the main looper is drained again afterwards to deliver the player's
            // events back.
            if (player != null) shadowOf(player.getPlaybackLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
            // A short real sleep gives other threads real time to progress.
            try { Thread.sleep(2); } catch (InterruptedException ignored) { }
        }
        throw new AssertionError("player never reached the wanted state");
    }

    private static ExoPlayer ready(PlayerActivity activity) { return until(activity, p -> p.getPlaybackState() == Player.STATE_READY); }

    private static ExoPlayer ended(PlayerActivity activity) { return until(activity, p -> p.getPlaybackState() == Player.STATE_ENDED); }

    private static String uri(ExoPlayer player) { return player.getCurrentMediaItem().localConfiguration.uri.toString(); }

    private static AlertDialog menu(PlayerActivity activity, int button) {
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void choose(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        // The row view comes from the adapter itself, so the list's item click listener receives a
        // real view, position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Media with only a provider embed must show a dialog instead of creating a player. Accepting
     * opens the embed with ACTION_VIEW and finishes; declining finishes without starting anything.
     */
    @Test public void providerOnlyMediaOpensTheEmbedInAnotherAppOrGoesBack() throws Exception {
        PlayerActivity activity = start("p1", "p1");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(player(activity));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://watch.streamhub.example/embed/9001", view.getDataString());
        assertTrue(activity.isFinishing());

        PlayerActivity again = start("p1", "p1");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
        // The intent from the first run was already taken by the earlier started call, so null
        // here means the decline started nothing.
        assertNull(started());
    }

    private void close(PlayerActivity activity) {
        for (ActivityController<PlayerActivity> controller : new ArrayList<>(started))
            if (controller.get() == activity) { controller.pause().stop().destroy(); started.remove(controller); }
    }

    private static View focus(PlayerActivity activity) { return activity.getWindow().getDecorView().findFocus(); }

    private static String text(PlayerActivity activity, int id) { return ((TextView) activity.findViewById(id)).getText().toString(); }

    /**
     * Depth-first search for the first Button whose text equals the given text exactly; null when
     * none is found.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return (Button) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void key(PlayerActivity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test public void playsSavesProgressResumesSkipsTheIntroAndCompletes() throws Exception {
        PlayerActivity first = start("m1", "m1");
        ExoPlayer player = ready(first);
        assertEquals("https://media.northlight.example/media/sample.mp4", uri(player));
        assertEquals(View.VISIBLE, first.findViewById(R.id.native_player_skip).getVisibility());
        until(first, p -> p.getCurrentPosition() >= 1000);
        close(first);
        // Progress is stored per title and source name, primary here; the title's own progress and
        // last media must match it.
        long saved = prefs().getLong("progress:m1:primary", 0);
        assertTrue(saved >= 1000);
        assertEquals("m1", prefs().getString("lastMedia:m1", ""));
        assertEquals(saved, prefs().getLong("titleProgress:m1", 0));

        PlayerActivity activity = start("m1", "m1");
        player = ready(activity);
        assertTrue(player.getCurrentPosition() >= saved);
        activity.findViewById(R.id.native_player_skip).performClick();
        assertTrue(player.getCurrentPosition() >= 2000);
        activity.findViewById(R.id.native_player_play).performClick();
        assertFalse(player.getPlayWhenReady());
        assertEquals("▶", text(activity, R.id.native_player_play));
        activity.findViewById(R.id.native_player_rewind).performClick();
        assertTrue(player.getCurrentPosition() < 1000);
        // With controls shown, back hides them instead of leaving. With them hidden, D-pad right
        // must seek past five seconds, and center resumes playback and shows the controls again.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.native_player_controls).getVisibility());
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(player.getCurrentPosition() > 5000);
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(player.getPlayWhenReady());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.native_player_controls).getVisibility());
        ended(activity);
        assertTrue(prefs().getBoolean("completed:m1", false));
        assertTrue(prefs().getBoolean("mediaCompleted:m1", false));
        // The default of -1 means the assertion passes only if progress was written back as 0 on
        // completion, not removed.
        assertEquals(0, prefs().getLong("progress:m1:primary", -1));
    }

    @Test public void theEndOfAnEpisodeFocusesNextAndTheEpisodesMenuPlaysTheChosenOne() throws Exception {
        PlayerActivity activity = start("s1e2", "s1");
        ended(activity);
        View next = focus(activity);
        assertEquals("▶|", ((Button) next).getText().toString());
        // The default of true makes this pass only when the series' completed key was written as
        // false; only the episode counts as completed.
        assertFalse(prefs().getBoolean("completed:s1", true));
        assertTrue(prefs().getBoolean("mediaCompleted:s1e2", false));
        next.performClick();
        ExoPlayer player = ready(activity);
        // The episode after s1e2 is s2e1 in the next season, and it becomes the series' last
        // media.
        assertTrue(uri(player).endsWith("e=s2e1"));
        assertEquals("s2e1", prefs().getString("lastMedia:s1", ""));

        choose(menu(activity, R.id.native_player_episodes), 0);
        assertTrue(uri(ready(activity)).endsWith("e=s1e1"));
        // On the first episode the previous button is gone, while the next button still leads to
        // s1e2.
        assertEquals(View.GONE, button(activity.findViewById(R.id.native_player_controls), "|◀").getVisibility());
        button(activity.findViewById(R.id.native_player_controls), "▶|").performClick();
        assertTrue(uri(ready(activity)).endsWith("e=s1e2"));
    }

    @Test public void menusSwitchSourcesByLanguageSetTheSpeedAndExplainMissingTracks() throws Exception {
        prefs().edit().putLong("progress:m1:primary", 1000).putLong("progress:m1:fa-720", 4000).apply();
        PlayerActivity activity = start("m1", "m1");
        long position = ready(activity).getCurrentPosition();
        choose(menu(activity, R.id.native_player_audio), 2);
        // The wait checks the URI as well as the state, so a player still ready on the earlier
        // source does not end it; the position carries over from that source.
        ExoPlayer player = until(activity, p -> p.getPlaybackState() == Player.STATE_READY && uri(p).endsWith("index.m3u8"));
        assertTrue(player.getCurrentPosition() >= position);
        choose(menu(activity, R.id.native_player_audio), 1);
        player = until(activity, p -> p.getPlaybackState() == Player.STATE_READY && uri(p).endsWith("lang=fa"));
        // Switching to the second source resumes from that source's own stored 4000 ms rather than
        // the current position, and the choice is kept as source index 1.
        assertTrue(player.getCurrentPosition() >= 4000);
        assertEquals(1, prefs().getInt("source:m1", 0));

        // Speed menu row 4 sets 1.5; it is applied to the player and stored as the shared speed,
        // and the button label is read only after 600 ms of fake time.
        choose(menu(activity, R.id.native_player_speed), 4);
        assertEquals(1.5f, player.getPlaybackParameters().speed, 0.001f);
        assertEquals(1.5f, prefs().getFloat("speed", 0), 0.001f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("1.5×", text(activity, R.id.native_player_speed));

        AlertDialog subtitles = menu(activity, R.id.native_player_subtitles);
        // With no subtitle track, the subtitles button opens a message dialog instead of a list;
        // the quality button also shows a message for this source.
        assertEquals("دا سرچینه فرعي لیکنې نه لري.", ((TextView) subtitles.findViewById(android.R.id.message)).getText().toString());
        subtitles.dismiss();
        AlertDialog quality = menu(activity, R.id.native_player_quality);
        assertNotNull(quality.findViewById(android.R.id.message));
    }

    /**
     * Aparat media are resolved through the app's backend: a1 plays the HLS stream and a2 ends up
     * on the MP4 stream. a3 shows a retry button that disappears when pressed and returns after
     * the next failure.
     */
    @Test public void aparatSourcesResolveThroughTheBackendRecoverAndOfferRetry() throws Exception {
        PlayerActivity hls = start("a1", "a1");
        assertEquals("https://cdn.aparat.com/media/hls/index.m3u8", uri(ready(hls)));
        close(hls);

        PlayerActivity broken = start("a2", "a2");
        ExoPlayer player = until(broken, p -> p.getPlaybackState() == Player.STATE_READY);
        assertEquals("https://cdn.aparat.com/media/sample.mp4", uri(player));
        close(broken);

        PlayerActivity unknown = start("a3", "a3");
        View root = unknown.findViewById(R.id.native_player);
        until(unknown, p -> button(root, "بیا هڅه") != null);
        button(root, "بیا هڅه").performClick();
        assertNull(button(root, "بیا هڅه"));
        until(unknown, p -> button(root, "بیا هڅه") != null);
    }

    @Test public void aTrailerPlaysWithoutTouchingTheTitlesProgress() throws Exception {
        // A trailer json is built by hand with its own id and parent m1, so progress writes for it
        // can be told apart from the title's.
        JSONObject trailer = new JSONObject().put("id", "m1-trailer").put("title", "Mountain Light")
                .put("videoUrl", "https://media.northlight.example/media/sample.mp4?trailer=m1").put("playbackKind", "trailer");
        PlayerActivity activity = start(new Intent(app(), PlayerActivity.class).putExtra("media", trailer.toString()).putExtra("parent", "m1"));
        ended(activity);
        assertTrue(prefs().getBoolean("mediaCompleted:m1-trailer", false));
        // contains checks for absence, so any write to the title's progress or last media, even a
        // zero, fails the test.
        assertFalse(prefs().contains("titleProgress:m1"));
        assertFalse(prefs().contains("lastMedia:m1"));
    }
}
