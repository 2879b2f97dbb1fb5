/*
 * Shared helpers for the Robolectric tests: the catalogue feed read once from
 * stubs/catalogue.json, the app's preferences and cache file, launching NativeApp through an
 * explicit intent, draining the main looper, and finding feed entries by id to build player
 * intents. launch clears the static NativeApp.catalogue and then waits until a catalogue or the
 * retry view exists, so it returns on both the success path and the failure path.
 */
package watch.yama.tv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helpers: the app as the launcher starts it, the stand-in's feed, and time. */
final class Host {
    /**
     * Read during class initialization, relative to the working directory; if the file is missing,
     * every test that touches Host fails with an ExceptionInInitializerError.
     */
    static final String FEED = read("stubs/catalogue.json");

    static String read(String path) {
        try { return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8); }
        catch (Exception exception) { throw new IllegalStateException(exception); }
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }
    static SharedPreferences prefs() { return app().getSharedPreferences("native-tv", 0); }
    static void debuggable() { app().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE; }
    static File cacheFile() { return new File(app().getFilesDir(), "native-catalogue.json"); }
    static void cache() throws Exception { Files.write(cacheFile().toPath(), FEED.getBytes(StandardCharsets.UTF_8)); }

    /** Runs the main looper, giving the app's worker threads real time, until done holds. */
    static void await(BooleanSupplier done) {
        // At most 2000 rounds with a 5 ms real sleep each, about ten seconds of wall time, so
        // background threads can finish while the main looper is drained between checks.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(5); } catch (InterruptedException ignored) { }
        }
        // A last drain delivers results posted after the final check, before the assertion
        // decides.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Lets frames, focus requests and short delays run. */
    static void frames() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); }

    /** NativeApp started as the launcher starts it, shown once the first catalogue is on screen. */
    static NativeApp launch(Intent intent) {
        // Without this reset, a catalogue left by an earlier launch would satisfy the wait at
        // once.
        NativeApp.catalogue = null;
        NativeApp app = Robolectric.buildActivity(NativeApp.class,
                intent.setClassName(app(), NativeApp.class.getName())).setup().get();
        await(() -> NativeApp.catalogue != null || app.findViewById(R.id.native_retry) != null);
        frames();
        return app;
    }

    static NativeApp launch() { return launch(new Intent(Intent.ACTION_MAIN)); }

    /**
     * Takes the next started intent off the shadow application's queue, so each call returns a
     * different intent and null once none are left.
     */
    static Intent started() { return shadowOf(app()).getNextStartedActivity(); }

    static String mediaId(Intent intent) throws Exception {
        return new JSONObject(intent.getStringExtra("media")).getString("id");
    }

    /** The json of a title or episode of the stand-in's feed. */
    static JSONObject media(String id) throws Exception {
        // Parses the feed anew on each call and searches titles in feed order, checking each title
        // before its episodes; an unknown id throws with the id as its message.
        Catalogue catalogue = new Catalogue(FEED);
        for (Catalogue.Title title : catalogue.titles) {
            if (title.id.equals(id)) return title.json;
            for (Catalogue.Media episode : title.episodes) if (episode.id.equals(id)) return episode.json;
        }
        throw new IllegalArgumentException(id);
    }

    static Intent play(Class<? extends Activity> type, String media, String parent) throws Exception {
        return new Intent(app(), type).putExtra("media", media(media).toString()).putExtra("parent", parent);
    }

    /** The texts of the shown text views and buttons under a view, in tree order. */
    static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        // Invisible and gone views are skipped along with their whole subtree; buttons and edit
        // texts count because they are text views.
        if (view.getVisibility() != View.VISIBLE) return result;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) result.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) result.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return result;
    }

    private Host() { }
}
