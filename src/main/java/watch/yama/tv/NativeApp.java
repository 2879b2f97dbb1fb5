/*
 * Runs the TV home experience. A boot intro covers the stage until the catalogue repository
 * reports a cached or network result, then the stage shows either a tab screen (home shelves, a
 * filtered grid, or a loading or retry status) or a title page in its place. The static catalogue
 * field is what every render reads, and the page field decides which of the two is on screen. That
 * choice drives back handling, D-pad routing and onResume. Leaving a page restores focus through
 * returnTag, and pages opened from other pages stack snapshots in history so back can unwind them.
 */
package watch.yama.tv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * The launcher activity: boot intro, catalogue load (cached copy first, then the network), the
 * home screen and its tabs, and the title pages shown in place of them.
 */
public final class NativeApp extends AppCompatActivity implements NativeTitlePage.Actions {
    /** The catalogue on screen, filled by CatalogueRepository and read by the players. */
    static volatile Catalogue catalogue;
    /**
     * Holds the locale, the saved-title set and the progress keys read here: titleProgress:,
     * completed:, lastMedia: and mediaCompleted:, each followed by an id.
     */
    private SharedPreferences prefs;
    /**
     * root holds the stage and the intro above it. The stage holds exactly one screen, swapped
     * with removeAllViews.
     */
    private FrameLayout root, stage;
    private BootIntro intro;
    private CatalogueRepository repository;
    /**
     * tab is one of home, movies, series, saved or search. returnTag is either "hero" or
     * "card:<scope>:<id>" for the view to refocus after a page closes. query keeps the search text
     * across renders.
     */
    private String tab = "home", returnTag = "", query = "";
    /**
     * Non-null while a title page replaces the tab screen. Back, key routing, load and onResume
     * all branch on it.
     */
    private NativeTitlePage page;
    /**
     * Snapshots of the pages left through open(), most recent first. It is emptied whenever a page
     * is opened from the tab screen.
     */
    private final ArrayDeque<NativeTitlePage.Snapshot> history = new ArrayDeque<>();
    /**
     * Every shelf list in build order, hidden ones included. The continue shelf is built first, so
     * it is rows.get(0), which onResume relies on. Grid tabs leave this empty.
     */
    private final List<RecyclerView> rows = new ArrayList<>();
    /**
     * Backs the continue shelf's list. It is refilled in place so that notifying that shelf's
     * adapter shows the new contents.
     */
    private final List<Catalogue.Title> continueTitles = new ArrayList<>();
    private View continueRow;
    private CinemaHero hero;
    private Catalogue.Title heroTitle;
    /**
     * Set only after a network failure with no catalogue at all. status() reads it to choose
     * between the loading text and Retry.
     */
    private boolean failed;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences("native-tv", MODE_PRIVATE);
        root = new FrameLayout(this); root.setId(R.id.native_root); root.setBackgroundColor(TvUi.BG);
        setContentView(root);
        stage = new FrameLayout(this); root.addView(stage, new FrameLayout.LayoutParams(-1, -1));
        // Added after the stage so the intro draws on top of it until intro.ready() is called.
        intro = new BootIntro(this); root.addView(intro, new FrameLayout.LayoutParams(-1, -1));
        // The failure switch is honoured in debuggable builds only, like PlayerActivity's sample.
        boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        repository = new CatalogueRepository(this,
                debuggable && getIntent().getBooleanExtra("test_network_failure", false));
        // Back closes the title page (or pops to the previous one), else returns to the home tab,
        // else finishes.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (page != null) back();
                else if (!"home".equals(tab)) showTab("home");
                else finish();
            }
        });
        load();
    }

    /**
     * Called at start, from Refresh and from Retry. Clearing failed first means a retry shows the
     * loading text again while the request runs.
     */
    private void load() {
        failed = false;
        // Until a catalogue is shown, the screen says that it is loading.
        if (page == null && catalogue == null) render();
        repository.load(new CatalogueRepository.Listener() {
            // The value argument is not kept here; render reads the static catalogue field. With a
            // page open, only its play state is refreshed, so the page and its focus are not torn
            // down.
            @Override public void loaded(Catalogue value, boolean cached) {
                failed = false;
                if (page == null) render(); else page.refreshPlay();
                intro.ready();
            }
            // The intro is dismissed on failure too, so the status screen underneath becomes
            // visible.
            @Override public void failed(boolean cached) {
                intro.ready();
                // A catalogue already on screen stays; with nothing to show, Retry appears.
                if (!cached && catalogue == null) { failed = true; render(); }
            }
        });
    }

    private String t(String key) { return TvUi.label(this, key); }

    /** Rebuilds the current tab: the header, then home, a grid, or the loading status. */
    private void render() {
        // Drops references into the old screen; home() and shelf() fill them again, while grid
        // tabs leave them empty so that row navigation and onResume skip them.
        rows.clear(); continueRow = null; hero = null;
        LinearLayout screen = TvUi.column(this); TvUi.direction(screen);
        screen.addView(header(), new LinearLayout.LayoutParams(-1, TvUi.dp(this, 64)));
        // No catalogue gives the status panel. Otherwise home gets shelves and every other tab
        // gets the filtered grid.
        View body = catalogue == null ? status() : "home".equals(tab) ? home() : grid();
        screen.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        // Also removes a title page view if one is there; callers clear page before rendering.
        stage.removeAllViews(); stage.addView(screen, new FrameLayout.LayoutParams(-1, -1));
        returnFocus();
    }

    /**
     * The brand sits at the start, and a zero-width view with weight 1 pushes the nav buttons to
     * the far edge.
     */
    private View header() {
        LinearLayout header = TvUi.row(this); header.setId(R.id.native_header); TvUi.direction(header);
        header.setPadding(TvUi.dp(this, 28), TvUi.dp(this, 8), TvUi.dp(this, 28), TvUi.dp(this, 8));
        header.addView(TvUi.brand(this));
        header.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        LinearLayout nav = TvUi.row(this); TvUi.direction(nav);
        // ids and keys are parallel arrays; entry i of each describes the same tab button.
        int[] ids = {R.id.native_home, R.id.native_movies, R.id.native_series, R.id.native_saved, R.id.native_search};
        String[] keys = {"home", "movies", "series", "saved", "search"};
        for (int i = 0; i < ids.length; i++) {
            String key = keys[i];
            Button button = TvUi.nav(this, t(key), key, () -> showTab(key));
            // Marks the current tab, since the header is rebuilt on every render.
            button.setId(ids[i]); button.setSelected(key.equals(tab));
            nav.addView(button, new LinearLayout.LayoutParams(-2, TvUi.dp(this, 44)));
        }
        Button language = TvUi.nav(this, TvUi.copy(this, "English", "پښتو", "دری"), "Language", this::switchLanguage);
        language.setId(R.id.native_language);
        nav.addView(language, new LinearLayout.LayoutParams(-2, TvUi.dp(this, 44)));
        Button refresh = TvUi.nav(this, t("refresh"), "Refresh catalogue", this::load);
        refresh.setId(R.id.native_refresh);
        nav.addView(refresh, new LinearLayout.LayoutParams(-2, TvUi.dp(this, 44)));
        // Runs after all buttons, language and refresh included, are in the row, so the whole row
        // is linked.
        TvUi.linkHorizontal(nav);
        header.addView(nav);
        return header;
    }

    private View status() {
        LinearLayout panel = TvUi.column(this); panel.setGravity(Gravity.CENTER);
        // The failure text is shown only after a network failure with no catalogue; any other
        // state shows the loading label.
        TextView status = TvUi.text(this, failed ? TvUi.copy(this,
                "The catalogue could not load. Check your connection and retry.",
                "لړلیک پورته نه شو. انټرنېټ وګورئ او بیا هڅه وکړئ.",
                "فهرست بارگیری نشد. اتصال را بررسی کنید و دوباره تلاش کنید.") : t("loading"), 18, TvUi.MUTED);
        status.setId(R.id.native_status); status.setGravity(Gravity.CENTER);
        panel.addView(status, new LinearLayout.LayoutParams(-1, -2));
        // Retry calls load(), which clears failed and re-renders this panel as loading.
        if (failed) {
            Button retry = TvUi.primary(this, t("retry"), "Retry loading", this::load);
            retry.setId(R.id.native_retry);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, TvUi.dp(this, 46));
            params.topMargin = TvUi.dp(this, 18);
            panel.addView(retry, params);
        }
        return panel;
    }

    private View home() {
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        LinearLayout column = TvUi.column(this); TvUi.direction(column);
        scroll.addView(column, new FrameLayout.LayoutParams(-1, -2));
        List<Catalogue.Title> titles = catalogue.titles;
        heroTitle = null;
        // The hero is the first featured title, else the first title, and none for an empty
        // catalogue. For titles a, b (featured), c (featured), it is b.
        for (Catalogue.Title title : titles) if (title.featured) { heroTitle = title; break; }
        if (heroTitle == null && !titles.isEmpty()) heroTitle = titles.get(0);
        if (heroTitle != null) {
            Catalogue.Title shown = heroTitle;
            hero = new CinemaHero(this, shown, playLabel(shown), "Play title", () -> play(shown),
                    t("details"), "See more", () -> openTitle(shown, "hero"), false);
            hero.setId(R.id.native_hero);
            hero.primary.setId(R.id.native_hero_play); hero.secondary.setId(R.id.native_hero_details);
            // Play stays usable for a title with only a trailer, because play() falls back to the
            // trailer when nothing is available.
            hero.primary.setEnabled(shown.playable() || !Catalogue.text(shown.json, "trailerUrl").isEmpty());
            hero.linkActions();
            column.addView(hero, new LinearLayout.LayoutParams(-1, TvUi.dp(this, CinemaHero.height(this))));
        }
        LinearLayout shelves = TvUi.column(this); shelves.setId(R.id.native_rows);
        column.addView(shelves, new LinearLayout.LayoutParams(-1, -2));
        // Built first so it is rows.get(0), which onResume updates without a re-render.
        continueTitles.clear(); continueTitles.addAll(inProgress());
        continueRow = shelf(shelves, t("continue"), continueTitles, "continue", CardsAdapter.STANDARD, View.NO_ID);
        List<Catalogue.Title> featured = new ArrayList<>(), upcoming = new ArrayList<>();
        Map<String, List<Catalogue.Title>> feed = new LinkedHashMap<>();
        Map<String, String> headings = new LinkedHashMap<>();
        // A featured title appears both in the featured shelf and in its feed row. An upcoming
        // title appears only in the upcoming shelf, because continue skips the row grouping.
        for (Catalogue.Title title : titles) {
            if (title.featured) featured.add(title);
            if (title.upcoming) { upcoming.add(title); continue; }
            // Rows group by rowId, falling back to rowTitle. A title with rowId "" and rowTitle
            // "Drama" joins key "Drama"; a title with both empty gets no feed row.
            String key = title.rowId.isEmpty() ? title.rowTitle : title.rowId;
            if (key.isEmpty()) continue;
            feed.computeIfAbsent(key, ignored -> new ArrayList<>()).add(title);
            // The heading comes from the first title of each key: its rowTitle, else the rowId.
            // LinkedHashMap keeps the rows in order of first appearance.
            headings.putIfAbsent(key, title.rowTitle.isEmpty() ? title.rowId : title.rowTitle);
        }
        shelf(shelves, t("featured"), featured, "featured", CardsAdapter.STANDARD, View.NO_ID);
        shelf(shelves, t("topten"), CatalogueDiscovery.topTen(catalogue), "topten", CardsAdapter.RANKED, R.id.native_topten);
        shelf(shelves, t("upcoming"), upcoming, "upcoming", CardsAdapter.UPCOMING, R.id.native_upcoming);
        // The scope "row:" plus the key keeps return tags distinct when one title sits in several
        // shelves.
        for (Map.Entry<String, List<Catalogue.Title>> row : feed.entrySet())
            shelf(shelves, headings.get(row.getKey()), row.getValue(), "row:" + row.getKey(), CardsAdapter.STANDARD, View.NO_ID);
        return scroll;
    }

    /** Titles with saved progress that are not completed, in catalogue order. */
    private List<Catalogue.Title> inProgress() {
        List<Catalogue.Title> result = new ArrayList<>();
        for (Catalogue.Title title : catalogue.titles)
            if (inProgress(title)) result.add(title);
        return result;
    }

    /**
     * Any positive saved position counts, unless the title is marked completed.
     */
    private boolean inProgress(Catalogue.Title title) {
        return prefs.getLong("titleProgress:" + title.id, 0) > 0 && !prefs.getBoolean("completed:" + title.id, false);
    }

    /** One home row: a heading and a horizontal list of cards; an empty row stays hidden. */
    private View shelf(LinearLayout parent, String heading, List<Catalogue.Title> items, String scope, int style, int id) {
        LinearLayout row = TvUi.column(this);
        TextView label = TvUi.text(this, heading, 21, TvUi.INK);
        label.setPadding(TvUi.dp(this, 32), TvUi.dp(this, 14), TvUi.dp(this, 32), TvUi.dp(this, 6));
        row.addView(label, new LinearLayout.LayoutParams(-1, -2));
        RecyclerView list = new RecyclerView(this); if (id != View.NO_ID) list.setId(id);
        TvUi.direction(list); list.setItemAnimator(null); list.setClipToPadding(false);
        list.setPadding(TvUi.dp(this, 26), 0, TvUi.dp(this, 26), 0);
        list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The item list is handed to the adapter as is, which is why continueTitles can be
        // refilled in place and then notified.
        list.setAdapter(new CardsAdapter(items, false, scope, item -> openTitle((Catalogue.Title) item, scope), null, style));
        // Scrolls before layout so that the card matching returnTag gets a view for returnFocus to
        // find after its post.
        reveal(list, items, scope);
        // Ranked cards get 270 dp rows; every other style gets 250 dp.
        row.addView(list, new LinearLayout.LayoutParams(-1, TvUi.dp(this, style == CardsAdapter.RANKED ? 270 : 250)));
        // A hidden row stays in rows; moveBetweenRows skips it by checking this container's
        // visibility.
        row.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
        rows.add(list);
        return row;
    }

    private View grid() {
        LinearLayout panel = TvUi.column(this); TvUi.direction(panel);
        panel.setPadding(TvUi.dp(this, 24), 0, TvUi.dp(this, 24), 0);
        List<Catalogue.Title> items = new ArrayList<>();
        RecyclerView list = new RecyclerView(this); list.setId(R.id.native_grid); TvUi.direction(list);
        // Column count is the screen width in dp divided by 250, never fewer than 3. For example,
        // 1280 dp gives 5, while 600 dp gives 2, raised to 3.
        list.setLayoutManager(new GridLayoutManager(this, Math.max(3, getResources().getConfiguration().screenWidthDp / 250)));
        CardsAdapter adapter = new CardsAdapter(items, true, item -> openTitle((Catalogue.Title) item, "grid"));
        list.setAdapter(adapter);
        TextView empty = TvUi.text(this, t("empty"), 18, TvUi.MUTED); empty.setGravity(Gravity.CENTER);
        // Read once per render. save() writes a new set, which the grid sees on its next render.
        Set<String> saved = prefs.getStringSet("saved", new HashSet<>());
        // Fills the grid with the tab's titles; on Search, those whose search text holds the query.
        Runnable filter = () -> {
            // The search text is lowercased to match against title.search. An empty query matches
            // every title, because contains("") is true.
            String needle = query.toLowerCase(Locale.ROOT);
            items.clear();
            for (Catalogue.Title title : catalogue.titles) {
                boolean wanted = "movies".equals(tab) ? !title.series() : "series".equals(tab) ? title.series()
                        : "saved".equals(tab) ? saved.contains(title.id) : title.search.contains(needle);
                if (wanted) items.add(title);
            }
            // items is the adapter's own list, so it is cleared and refilled and then the whole
            // adapter is notified.
            adapter.notifyDataSetChanged();
            empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        };
        if ("search".equals(tab)) {
            EditText input = new EditText(this); input.setId(R.id.native_search_input);
            input.setSingleLine(true); input.setTextColor(TvUi.INK); input.setHintTextColor(TvUi.MUTED);
            input.setHint(t("search")); input.setBackground(TvUi.focus(this));
            input.setPadding(TvUi.dp(this, 16), 0, TvUi.dp(this, 16), 0);
            // Restores the text kept in query with the cursor at its end. The watcher is added
            // afterwards, so this setText does not trigger filtering.
            input.setText(query); input.setSelection(query.length());
            input.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
                // Refilters in place without a re-render, so the field keeps focus while typing.
                public void afterTextChanged(Editable s) { query = s.toString(); filter.run(); }
            });
            panel.addView(input, new LinearLayout.LayoutParams(-1, TvUi.dp(this, 50)));
        }
        // Must run before reveal, which searches items for the return card.
        filter.run();
        reveal(list, items, "grid");
        // The empty label sits above the grid and is visible only when the filter matched nothing.
        panel.addView(empty, new LinearLayout.LayoutParams(-1, -2));
        panel.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        return panel;
    }

    /** Scrolls a list to the card that opened the page being left, so it can take focus again. */
    private void reveal(RecyclerView list, List<? extends Catalogue.Media> items, String scope) {
        for (int i = 0; i < items.size(); i++)
            if (returnTag.equals("card:" + scope + ':' + items.get(i).id)) list.scrollToPosition(i);
    }

    private void returnFocus() {
        // Taking and clearing the tag makes a return apply once; later renders fall back to the
        // hero or Retry.
        String tag = returnTag; returnTag = "";
        // Posted so it runs after layout, once scrolled lists have created the card view that
        // carries the tag.
        stage.post(() -> {
            if (page != null) return;
            // A "hero" tag returns to the hero's secondary button, the one that opened the page.
            // Any other tag is looked up by view tag on the stage.
            View target = tag.isEmpty() ? null : "hero".equals(tag) ? (hero == null ? null : hero.secondary) : stage.findViewWithTag(tag);
            if (target != null) target.requestFocus();
            else if (hero != null) hero.preferred().requestFocus();
            else if (stage.findFocus() == null) { View first = stage.findViewById(R.id.native_retry); if (first != null) first.requestFocus(); }
        });
    }

    /**
     * Focuses the button of the newly shown tab after render has rebuilt the header.
     */
    private void showTab(String value) { tab = value; render(); View button = stage.findViewById(tabButton()); if (button != null) button.requestFocus(); }

    /**
     * Any unknown tab maps to the home button, matching render's fallback to the grid.
     */
    private int tabButton() {
        switch (tab) {
            case "movies": return R.id.native_movies;
            case "series": return R.id.native_series;
            case "saved": return R.id.native_saved;
            case "search": return R.id.native_search;
            default: return R.id.native_home;
        }
    }

    /** Pashto (the default), then Dari, then English. */
    private void switchLanguage() {
        // The cycle runs ps, then fa-AF, then en, then back to ps. Any other stored value restarts
        // at ps. apply() updates the in-memory preferences at once, so the render below sees the
        // new locale.
        String locale = prefs.getString("locale", "ps");
        prefs.edit().putString("locale", "ps".equals(locale) ? "fa-AF" : "fa-AF".equals(locale) ? "en" : "ps").apply();
        render();
        View language = stage.findViewById(R.id.native_language); if (language != null) language.requestFocus();
    }

    private void openTitle(Catalogue.Title title, String scope) {
        // Recorded before the stage is replaced, so back() can refocus the hero or the exact card.
        returnTag = "hero".equals(scope) ? "hero" : "card:" + scope + ':' + title.id;
        // A page opened from the tab screen starts a fresh chain; back from it goes straight to
        // the tabs.
        history.clear();
        showPage(title).focusHero();
    }

    /** Shows the title page in place of home; its episode cards play the chosen episode. */
    private NativeTitlePage showPage(Catalogue.Title title) {
        page = new NativeTitlePage(this, catalogue, title, this);
        // Episodes start with the series id as the parent, as play() does.
        page.onEpisode(episode -> start(episode, title.id));
        stage.removeAllViews(); stage.addView(page, new FrameLayout.LayoutParams(-1, -1));
        return page;
    }

    @Override public void play(Catalogue.Title title) {
        Catalogue.Media media = title;
        // For a series, the last played episode is used if it is still available. If it was
        // completed, the next available episode after it is used. Failing both, the first
        // available episode is used. With e1, e2 (no video) and e3, a completed e1 leads to e3; a
        // completed e3 has no next and falls back to e1.
        if (title.series()) {
            String last = prefs.getString("lastMedia:" + title.id, "");
            media = null;
            for (Catalogue.Media episode : title.episodes) if (episode.id.equals(last) && episode.available()) media = episode;
            if (media != null && prefs.getBoolean("mediaCompleted:" + media.id, false)) media = title.nextAvailable(media.id);
            if (media == null) for (Catalogue.Media episode : title.episodes) if (episode.available()) { media = episode; break; }
        }
        // With nothing playable, the trailer starts only when the title has a trailer URL;
        // otherwise the call does nothing.
        if (media == null || !media.available()) { if (!Catalogue.text(title.json, "trailerUrl").isEmpty()) trailer(title); return; }
        start(media, title.id);
    }

    private void start(Catalogue.Media media, String parent) {
        // The media travels as its JSON text, together with the parent title id.
        startActivity(new Intent(this, PlayerActivity.class).putExtra("media", media.json.toString()).putExtra("parent", parent));
    }

    @Override public String playLabel(Catalogue.Title title) {
        return inProgress(title) ? t("resume") : t("play");
    }

    /** The trailer plays as a media of its own, so it never shares the title's progress keys. */
    @Override public void trailer(Catalogue.Title title) {
        try {
            // The "-trailer" suffix gives the trailer its own id. JSONObject.put can throw the
            // checked JSONException; if it does, nothing starts.
            start(new Catalogue.Media(new JSONObject().put("id", title.id + "-trailer").put("title", title.title)
                    .put("videoUrl", Catalogue.text(title.json, "trailerUrl")).put("playbackKind", "trailer")), title.id);
        } catch (Exception ignored) { }
    }

    @Override public void save(Catalogue.Title title) {
        // A copy is edited, since the set returned by getStringSet must not be modified in place.
        Set<String> saved = new HashSet<>(prefs.getStringSet("saved", new HashSet<>()));
        // remove returns false when the id is absent, so one call toggles the title in or out of
        // the set.
        if (!saved.remove(title.id)) saved.add(title.id);
        prefs.edit().putStringSet("saved", saved).apply();
        if (page != null) page.refreshPlay();
    }

    @Override public void open(Catalogue.Title title) {
        // Pushes the current page's state so that back() can restore it, including what restore()
        // reads.
        history.push(page.snapshot());
        showPage(title).focusHero();
    }

    @Override public void back() {
        if (!history.isEmpty()) {
            // Restores the previous page from its snapshot instead of rebuilding it from scratch.
            NativeTitlePage.Snapshot snapshot = history.pop();
            showPage(snapshot.title).restore(snapshot);
            return;
        }
        // Clearing page before render lets returnFocus run its focus logic for the tab screen.
        page = null;
        render();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        boolean vertical = key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN;
        View focused = root.findFocus();
        // Only the key-down of up or down is intercepted, and only while something has focus;
        // everything else uses the default focus search.
        if (vertical && event.getAction() == KeyEvent.ACTION_DOWN && focused != null) {
            boolean up = key == KeyEvent.KEYCODE_DPAD_UP;
            if (page != null) { if (page.routeVertical(focused, up)) return true; }
            else if (moveBetweenRows(focused, up)) return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** Up and down between the hero and the visible rows, landing on the card nearest in x. */
    private boolean moveBetweenRows(View focused, boolean up) {
        List<RecyclerView> visible = new ArrayList<>();
        // Rows are filtered by the visibility of their container, so empty shelves are skipped.
        for (RecyclerView list : rows) if (((View) list.getParent()).getVisibility() == View.VISIBLE) visible.add(list);
        int current = -1;
        for (int i = 0; i < visible.size(); i++) if (NativeTitlePage.inside(focused, visible.get(i))) current = i;
        // Outside every row, the move is handled only when going down from the hero; otherwise
        // default focus search handles it.
        if (current < 0 && (hero == null || !NativeTitlePage.inside(focused, hero) || up)) return false;
        // Row -1 stands for the hero. Going down from -1 gives row 0, going up from row 0 gives
        // -1, and going down from the last row stays on it.
        int target = TvNavigation.vertical(current, up ? -1 : 1, visible.size());
        // Staying on the last row still consumes the key, so focus does not leave the shelves.
        if (target == current) return true;
        // Going up past the first row lands on the hero; without a hero the key is left unhandled.
        if (target < 0) { if (hero != null) hero.preferred().requestFocus(); return hero != null; }
        RecyclerView list = visible.get(target);
        float[] centers = new float[list.getChildCount()];
        for (int i = 0; i < centers.length; i++) centers[i] = NativeTitlePage.centerX(list.getChildAt(i));
        // Only laid-out children are compared. For centres 0, 100 and 200 and a focused centre of
        // 140, child 1 wins; a row with no children gives -1, and the key is still consumed.
        int nearest = TvNavigation.nearest(centers, NativeTitlePage.centerX(focused));
        if (nearest >= 0) list.getChildAt(nearest).requestFocus();
        return true;
    }

    @Override protected void onResume() {
        super.onResume();
        // Progress may have changed while the player was open, so the page or the continue shelf
        // is brought up to date without a full re-render.
        if (page != null) page.refreshPlay();
        else if (catalogue != null && continueRow != null) {
            continueTitles.clear(); continueTitles.addAll(inProgress());
            // Relies on rows.get(0) being the continue list. continueRow is only non-null after
            // home() has built it first.
            rows.get(0).getAdapter().notifyDataSetChanged();
            continueRow.setVisibility(continueTitles.isEmpty() ? View.GONE : View.VISIBLE);
            // The label switches between resume and play, because progress for the hero title may
            // have changed.
            if (hero != null) hero.primary.setText("▶  " + playLabel(heroTitle));
        }
    }

    @Override protected void onDestroy() {
        if (repository != null) repository.close();
        super.onDestroy();
    }
}
