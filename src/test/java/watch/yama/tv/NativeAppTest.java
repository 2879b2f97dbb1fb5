/*
 * Exercises NativeApp on a 1280 by 720 television configuration through the Host helpers. Each
 * test seeds preferences where needed and launches the app against the feed. It then drives the
 * app with clicks, D-pad key presses and back presses, letting pending frames run after each
 * action. Finally it checks visible texts, view tags, focus, adapter contents, stored preferences
 * or started intents. Cards are found by tags shaped like card:row:id, which name both the row and
 * the title.
 */
package watch.yama.tv;

import static org.junit.Assert.*;
import static watch.yama.tv.Host.*;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-television")
public class NativeAppTest {
    private static RecyclerView list(NativeApp app, int id) { return app.findViewById(id); }

    /**
     * Frames run after the click so that posted layout, focus and navigation work is done before
     * the caller asserts.
     */
    private static void click(NativeApp app, int id) { app.findViewById(id).performClick(); frames(); }

    private static void key(NativeApp app, int code) { app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)); frames(); }

    private static View focus(NativeApp app) { return app.getWindow().getDecorView().findFocus(); }

    private static String heroTitle(NativeApp app) { return ((TextView) app.findViewById(R.id.native_hero_title)).getText().toString(); }

    /**
     * Refresh must produce a new Catalogue instance, because the wait compares identity. The
     * second launch then simulates a network failure and must still show the cached hero without a
     * retry button.
     */
    @Test public void startLoadsTheStandInCatalogueCachesItAndKeepsTheCachedCopyWhenTheNetworkFails() {
        NativeApp app = launch();
        assertNull("the intro is dismissed", app.findViewById(R.id.native_intro));
        assertEquals("Mountain Light", heroTitle(app));
        assertTrue(cacheFile().length() > 0);
        Catalogue first = NativeApp.catalogue;
        click(app, R.id.native_refresh);
        await(() -> NativeApp.catalogue != first);
        assertNotNull(list(app, R.id.native_topten));

        // Set before each launch that carries the test_network_failure extra.
        debuggable();
        NativeApp again = launch(new Intent().putExtra("test_network_failure", true));
        frames();
        assertEquals("Mountain Light", heroTitle(again));
        assertNull(again.findViewById(R.id.native_retry));
    }

    /**
     * With no cache file, the failed load shows a status message and the retry button. The feed is
     * written to the cache file before retry is pressed, and the test waits for the hero to
     * replace the retry button.
     */
    @Test public void failedLoadWithNothingCachedShowsRetryAndRetryLoads() throws Exception {
        debuggable();
        NativeApp app = launch(new Intent().putExtra("test_network_failure", true));
        TextView status = app.findViewById(R.id.native_status);
        assertTrue(status.getText().toString().contains("بیا هڅه"));
        assertNotNull(app.findViewById(R.id.native_retry));
        cache();
        click(app, R.id.native_retry);
        await(() -> app.findViewById(R.id.native_hero) != null);
        assertNull(app.findViewById(R.id.native_retry));
    }

    @Test public void homeShowsHeroAndRowsAndTheDpadMovesBetweenThem() {
        // s1 has progress, while a2 has progress but is marked completed, so only s1 must get a
        // continue card.
        prefs().edit().putLong("titleProgress:s1", 3000).putLong("titleProgress:a2", 900).putBoolean("completed:a2", true).apply();
        NativeApp app = launch();
        List<String> texts = texts(app.findViewById(R.id.native_rows));
        for (String row : new String[]{"کتلو ته دوام ورکړئ", "غوره انتخابونه", "د یاما واچ ۱۰ غوره اثرونه", "ډېر ژر", "Drama", "World cinema", "Documentaries"})
            assertTrue(row, texts.contains(row));
        assertEquals("card:continue:s1", app.findViewById(R.id.native_rows).findViewWithTag("card:continue:s1").getTag());
        assertNull(app.findViewById(R.id.native_rows).findViewWithTag("card:continue:a2"));
        // The view type carries the card kind in its tens, so integer division by ten recovers it;
        // a type of 31 would give 3.
        assertEquals(CardsAdapter.RANKED, list(app, R.id.native_topten).getAdapter().getItemViewType(0) / 10);
        // The upcoming row must hold exactly one card.
        assertEquals(1, list(app, R.id.native_upcoming).getAdapter().getItemCount());
        assertEquals("▶  پیل", ((TextView) app.findViewById(R.id.native_hero_play)).getText().toString());

        View play = app.findViewById(R.id.native_hero_play);
        play.requestFocus();
        // From the hero's play button, down reaches the first continue card and a second down the
        // first featured card. Two ups must return to the very same play button instance.
        key(app, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("card:continue:s1", focus(app).getTag());
        key(app, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("card:featured:m1", focus(app).getTag());
        key(app, KeyEvent.KEYCODE_DPAD_UP);
        key(app, KeyEvent.KEYCODE_DPAD_UP);
        assertSame(play, focus(app));
    }

    @Test public void tabsListMoviesSeriesSavedAndSearchResults() {
        prefs().edit().putStringSet("saved", new HashSet<>(Arrays.asList("a1", "ys"))).apply();
        NativeApp app = launch();
        click(app, R.id.native_movies);
        assertTrue(app.findViewById(R.id.native_movies).isSelected());
        // The expected lists are exact, so they fix both which titles each tab holds and their
        // order.
        assertEquals(Arrays.asList("m1", "a1", "a2", "a3", "y1", "p1", "u1"), ids(app));
        click(app, R.id.native_series);
        assertEquals(Arrays.asList("s1", "ys"), ids(app));
        click(app, R.id.native_saved);
        assertEquals(Arrays.asList("a1", "ys"), ids(app));
        click(app, R.id.native_search);
        EditText input = app.findViewById(R.id.native_search_input);
        input.setText("mountain");
        frames();
        // The later NIGHT market query shows that search ignores case; this text must match
        // exactly m1 and ys.
        assertEquals(Arrays.asList("m1", "ys"), ids(app));
        app.findViewById(R.id.native_grid).findViewWithTag("card:grid:ys").performClick();
        frames();
        // Back from the detail page must restore the search input's text, the results, and the
        // focus on the card that was opened.
        app.getOnBackPressedDispatcher().onBackPressed();
        frames();
        input = app.findViewById(R.id.native_search_input);
        assertEquals("mountain", input.getText().toString());
        assertEquals(Arrays.asList("m1", "ys"), ids(app));
        assertEquals("card:grid:ys", focus(app).getTag());
        input.setText("NIGHT market");
        frames();
        assertEquals(Arrays.asList("s1"), ids(app));
        input.setText("no such title");
        frames();
        assertTrue(texts(app.findViewById(R.id.native_root)).contains("دلته لا اثرونه نشته"));
        app.getOnBackPressedDispatcher().onBackPressed();
        frames();
        assertTrue(app.findViewById(R.id.native_home).isSelected());
    }

    /**
     * Reads the grid adapter's data list directly; the cast fails if the grid holds any other
     * adapter type.
     */
    private static List<String> ids(NativeApp app) {
        List<? extends Catalogue.Media> data = ((CardsAdapter) list(app, R.id.native_grid).getAdapter()).data;
        return Arrays.asList(data.stream().map(media -> media.id).toArray(String[]::new));
    }

    /**
     * The header starts right to left. The first press changes the home label; the second stores
     * en as the locale, switches the labels to English and turns the header left to right.
     */
    @Test public void languageSwitchesFromPashtoToDariToEnglishWithLabelsAndDirection() {
        NativeApp app = launch();
        assertEquals(View.LAYOUT_DIRECTION_RTL, app.findViewById(R.id.native_header).getLayoutDirection());
        click(app, R.id.native_language);
        assertEquals("خانه", ((TextView) app.findViewById(R.id.native_home)).getText().toString());
        click(app, R.id.native_language);
        assertEquals("en", prefs().getString("locale", ""));
        assertEquals("Home", ((TextView) app.findViewById(R.id.native_home)).getText().toString());
        assertEquals("Movies", ((TextView) app.findViewById(R.id.native_movies)).getText().toString());
        assertEquals(View.LAYOUT_DIRECTION_LTR, app.findViewById(R.id.native_header).getLayoutDirection());
    }

    @Test public void relatedTitleThenBackRestoresTheEarlierPageThenHomeWithFocusOnTheCard() {
        NativeApp app = launch();
        app.findViewById(R.id.native_rows).findViewWithTag("card:row:drama:m1").performClick();
        frames();
        assertEquals("Mountain Light", heroTitle(app));
        RecyclerView page = app.findViewById(R.id.native_detail_content);
        // The detail page is a RecyclerView that lays out only what is on screen, so it is
        // scrolled to its end before the related row can be found.
        page.scrollToPosition(page.getAdapter().getItemCount() - 1);
        frames();
        RecyclerView related = app.findViewById(R.id.native_related);
        assertEquals("card:related:m1:s1", related.getChildAt(0).getTag());
        related.getChildAt(0).requestFocus();
        related.getChildAt(0).performClick();
        frames();
        assertEquals("River Tales", heroTitle(app));
        app.getOnBackPressedDispatcher().onBackPressed();
        frames();
        assertEquals("card:related:m1:s1", focus(app).getTag());
        // The page's own back button goes home and must focus the drama card the detail page was
        // opened from.
        click(app, R.id.native_detail_back);
        assertNotNull(app.findViewById(R.id.native_rows));
        assertEquals("card:row:drama:m1", focus(app).getTag());
    }

    @Test public void playStartsThePlayerWithTheTitleTheRightEpisodeOrTheTrailer() throws Exception {
        // The series' last watched episode, s1e2, is marked completed, so playing s1 must start
        // the episode after it, s2e1 in the next season.
        prefs().edit().putString("lastMedia:s1", "s1e2").putBoolean("mediaCompleted:s1e2", true).apply();
        NativeApp app = launch();
        click(app, R.id.native_hero_play);
        // started pops the intent, so later calls see only intents started after this one.
        Intent movie = started();
        assertEquals(PlayerActivity.class.getName(), movie.getComponent().getClassName());
        assertEquals("m1", mediaId(movie));
        assertEquals("m1", movie.getStringExtra("parent"));

        app.findViewById(R.id.native_rows).findViewWithTag("card:row:drama:s1").performClick();
        frames();
        click(app, R.id.native_play);
        Intent episode = started();
        assertEquals("s2e1", mediaId(episode));
        assertEquals("s1", episode.getStringExtra("parent"));
        click(app, R.id.native_detail_back);

        // Play on the upcoming title must start a trailer: the media json carries playbackKind
        // trailer and a videoUrl ending in trailer=u1, with u1 as parent.
        list(app, R.id.native_upcoming).getChildAt(0).performClick();
        frames();
        click(app, R.id.native_play);
        Intent trailer = started();
        JSONObject media = new JSONObject(trailer.getStringExtra("media"));
        assertEquals("trailer", media.getString("playbackKind"));
        assertTrue(media.getString("videoUrl").endsWith("trailer=u1"));
        assertEquals("u1", trailer.getStringExtra("parent"));
    }

    @Test public void saveTogglesTheTitleInMyListAndItsLabelFollows() {
        NativeApp app = launch();
        click(app, R.id.native_hero_details);
        TextView save = app.findViewById(R.id.native_save);
        // The save label's prefix shows the state, a plus before saving and a check mark after,
        // and the id is stored in the saved set.
        assertTrue(save.getText().toString().startsWith("+ "));
        click(app, R.id.native_save);
        assertTrue(save.getText().toString().startsWith("✓ "));
        assertTrue(prefs().getStringSet("saved", null).contains("m1"));
        click(app, R.id.native_detail_back);
        click(app, R.id.native_saved);
        assertEquals(Arrays.asList("m1"), ids(app));
        app.findViewById(R.id.native_grid).findViewWithTag("card:grid:m1").performClick();
        frames();
        click(app, R.id.native_save);
        click(app, R.id.native_detail_back);
        // Removing m1 from the detail page and going back must leave the saved tab selected and
        // empty, so the grid must reflect the change on return.
        assertTrue(ids(app).isEmpty());
        assertTrue(app.findViewById(R.id.native_saved).isSelected());
    }
}
