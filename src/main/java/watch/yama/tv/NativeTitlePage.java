/*
 * Builds a TV detail screen for one catalogue title as a single vertical RecyclerView. A
 * ConcatAdapter stacks a hero, a synopsis panel, an optional options row, a grid of the current
 * season's episodes and a related-titles shelf. The constructor picks the starting season,
 * preferring the one holding the saved last media id, and the Section adapter builds the other
 * views when the RecyclerView first asks for them. Up and down keys go through routeVertical,
 * which calls focus helpers that scroll the grid to an adapter position and retry focusing on
 * later animation frames. A serial counter drops attempts that a newer request has replaced, and
 * snapshot and restore carry scroll, focus, season and shelf positions across a rebuild.
 */
package watch.yama.tv;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/**
 * The layout is a fixed top bar above the scrolling page, which takes all the remaining height
 * through its weight of 1.
 */
final class NativeTitlePage extends LinearLayout {
    private final Catalogue.Title title;
    private final Actions actions;
    private final RecyclerView page;
    private final GridLayoutManager layout;
    private final CardsAdapter episodes;
    /**
     * The episodes adapter holds this same list, so a season change clears and refills it in place
     * and must then call notifyDataSetChanged; the span lookup also reads its size.
     */
    private final List<Catalogue.Media> seasonEpisodes = new ArrayList<>();
    /**
     * Holds distinct season numbers in the order they first appear among the episodes.
     */
    private final List<Integer> seasons;
    private final List<Catalogue.Title> related;
    private final int columns;
    /**
     * Decides whether Section 2 has an item, which moves every later adapter position by one.
     */
    private final boolean hasOptions;
    private int season;
    /**
     * Each focus or restore request increments this, and pending posted attempts whose epoch no
     * longer matches return without doing anything.
     */
    private int focusSerial;
    /**
     * The last non-negative positions reported by the episode and related adapters, kept for
     * snapshot and for restoring the shelf.
     */
    private int lastEpisode;
    private int lastRelated;
    /**
     * Stays null until onEpisode is called, and while it is null, clicks on episode cards do
     * nothing.
     */
    private EpisodeSelection episodesSelection;
    /**
     * These stay null until the Section adapter creates the matching view, so every user checks
     * for null first.
     */
    private CinemaHero hero;
    private LinearLayout optionsRow;
    private RecyclerView relatedShelf;

    /**
     * Play, save, trailer, navigation and the play label are all handled by the caller, and the
     * page only wires them to buttons.
     */
    interface Actions {
        void play(Catalogue.Title title);
        String playLabel(Catalogue.Title title);
        void trailer(Catalogue.Title title);
        void save(Catalogue.Title title);
        void open(Catalogue.Title title);
        void back();
    }

    interface EpisodeSelection { void open(Catalogue.Media episode); }

    NativeTitlePage(Context c, Catalogue catalogue, Catalogue.Title title, Actions actions) {
        super(c);
        this.title = title;
        this.actions = actions;
        setOrientation(VERTICAL);
        TvUi.direction(this);
        setBackgroundColor(TvUi.BG);

        LinearLayout top = TvUi.row(c);
        TvUi.direction(top);
        top.setPadding(dp(28), dp(4), dp(28), dp(4));
        // The arrow points the other way in right-to-left layouts so it still points toward the
        // start edge.
        Button back = TvUi.nav(c, (TvUi.rtl(c) ? "›  " : "‹  ") + t("back"),
                "Back to catalogue", actions::back);
        back.setId(R.id.native_detail_back);
        top.addView(back, new LinearLayout.LayoutParams(-2, dp(44)));
        // A zero-width spacer with weight 1 pushes the brand view to the far end of the bar.
        top.addView(new View(c), new LinearLayout.LayoutParams(0, 1, 1));
        top.addView(TvUi.brand(c));
        addView(top, new LayoutParams(-1, dp(54)));

        // One column per 250dp of screen width, but never fewer than 3: 1280dp gives 5, while
        // 600dp gives 2, which is raised to 3.
        columns = Math.max(3, getResources().getConfiguration().screenWidthDp / 250);
        // A LinkedHashSet drops duplicates but keeps first-seen order, so episodes in seasons 1,
        // 1, 2, 1 give [1, 2].
        LinkedHashSet<Integer> numbers = new LinkedHashSet<>();
        for (Catalogue.Media item : title.episodes) numbers.add(item.season);
        seasons = new ArrayList<>(numbers);
        // This mirrors the two conditions in makeOptions, so the options section exists only when
        // it would hold at least one button.
        hasOptions = (title.series() && !seasons.isEmpty())
                || !Catalogue.text(title.json, "trailerUrl").isEmpty();
        // Falls back to season 1 when the title has no episodes.
        season = seasons.isEmpty() ? 1 : seasons.get(0);
        String saved = c.getSharedPreferences("native-tv", Context.MODE_PRIVATE)
                .getString("lastMedia:" + title.id, "");
        // When an episode's id matches the saved last media id, its season is chosen; if none
        // matches, the first season stays.
        for (Catalogue.Media item : title.episodes) {
            if (item.id.equals(saved)) { season = item.season; break; }
        }
        seasonEpisodes.addAll(title.season(season));
        related = CatalogueDiscovery.related(catalogue, title);

        page = new RecyclerView(c);
        page.setId(R.id.native_detail_content);
        TvUi.direction(page);
        // With no item animator, swapping a season's cards redraws at once instead of animating.
        page.setItemAnimator(null);
        page.setClipToPadding(false);
        page.setPadding(0, 0, 0, dp(24));
        // The page itself never takes focus, so focus always lands on a child row.
        page.setFocusable(false);
        page.setPreserveFocusAfterLayout(true);
        // Returning true for the synopsis skips RecyclerView's default scroll-into-view, because
        // the panel can be taller than the page; routeVertical and attemptFocus scroll it by hand
        // instead.
        layout = new GridLayoutManager(c, columns) {
            @Override public boolean onRequestChildFocus(
                    RecyclerView parent, RecyclerView.State state,
                    View child, View focused) {
                if (focused.getId() == R.id.native_synopsis) return true;
                return super.onRequestChildFocus(parent, state, child, focused);
            }
        };
        page.setLayoutManager(layout);
        addView(page, new LayoutParams(-1, 0, 1));

        // Clicks go to episodesSelection, and the second callback stores only non-negative
        // positions in lastEpisode.
        episodes = new CardsAdapter(seasonEpisodes, true, "episodes:" + title.id,
                item -> {
                    if (episodesSelection != null) episodesSelection.open(item);
                },
                (item, position) -> { if (position >= 0) lastEpisode = position; });
        // Adapter positions run: hero 0, synopsis 1, options 2 when present, then the episodes
        // starting at episodeStart(), then related last.
        ConcatAdapter adapter = new ConcatAdapter(new Section(0), new Section(1),
                new Section(2), episodes, new Section(3));
        // Episode cards take one span each and every other row spans all columns; for example,
        // with 4 columns, options present and 6 episodes, positions 3 to 8 are single cells and
        // position 9 is full width.
        layout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            public int getSpanSize(int position) {
                return position >= episodeStart()
                        && position < episodeStart() + seasonEpisodes.size()
                        ? 1 : columns;
            }
        });
        page.setAdapter(adapter);
    }

    void onEpisode(EpisodeSelection value) { episodesSelection = value; }
    private int dp(int value) { return TvUi.dp(getContext(), value); }
    private String t(String key) { return TvUi.label(getContext(), key); }
    /**
     * Section 2 reports 0 items when there are no options, so the episodes start at 2 instead of
     * 3.
     */
    private int episodeStart() { return hasOptions ? 3 : 2; }
    private int relatedPosition() { return episodeStart() + seasonEpisodes.size(); }

    /**
     * Called once when the hero holder is created; the save mark comes from the "saved" string set
     * in the "native-tv" preferences.
     */
    private View makeHero() {
        Set<String> saved = getContext().getSharedPreferences("native-tv", Context.MODE_PRIVATE)
                .getStringSet("saved", new HashSet<>());
        hero = new CinemaHero(getContext(), title, actions.playLabel(title), "Play title",
                () -> actions.play(title),
                (saved.contains(title.id) ? "✓ " : "+ ") + t("saved"), "Save title",
                () -> actions.save(title), true);
        // These ids and the "save" tag let the focus helpers, routeVertical and restoreFocus find
        // the two hero buttons.
        hero.primary.setId(R.id.native_play);
        hero.secondary.setId(R.id.native_save);
        hero.secondary.setTag("save");
        hero.linkActions();
        refreshPlay();
        return hero;
    }

    /**
     * Does nothing before the hero exists; after that it resets the enabled state, play label and
     * save mark, and re-links the hero's buttons.
     */
    void refreshPlay() {
        if (hero == null) return;
        // Play stays enabled when a trailer exists even if the title itself is not playable.
        boolean available = title.playable() || !Catalogue.text(title.json, "trailerUrl").isEmpty();
        hero.primary.setEnabled(available);
        hero.primary.setText("▶  " + actions.playLabel(title));
        boolean saved = getContext().getSharedPreferences("native-tv", Context.MODE_PRIVATE)
                .getStringSet("saved", new HashSet<>()).contains(title.id);
        hero.secondary.setText((saved ? "✓ " : "+ ") + t("saved"));
        hero.linkActions();
    }

    /**
     * Builds one focusable panel. The tagline, description and facts block are each added only
     * when they have content.
     */
    private View makeSynopsis() {
        LinearLayout panel = TvUi.column(getContext());
        panel.setId(R.id.native_synopsis);
        // The tag lets snapshot and restoreFocus find the panel again by tag.
        panel.setTag("detail:synopsis");
        panel.setFocusable(true);
        panel.setContentDescription("Title information");
        panel.setPadding(dp(34), dp(18), dp(34), dp(22));
        panel.setBackground(TvUi.focus(getContext()));

        TextView heading = TvUi.text(getContext(), t("about"), 21, TvUi.INK);
        heading.setTypeface(null, Typeface.BOLD);
        panel.addView(heading, new LayoutParams(-1, -2));

        String tagline = Catalogue.text(title.json, "tagline");
        if (!tagline.isEmpty()) {
            TextView value = TvUi.text(getContext(), tagline, 18, TvUi.GOLD);
            value.setTypeface(null, Typeface.ITALIC);
            value.setPadding(0, dp(14), 0, dp(4));
            panel.addView(value, new LayoutParams(-1, -2));
        }
        if (!title.description.isEmpty()) {
            TextView value = TvUi.text(getContext(), title.description, 17, TvUi.INK);
            value.setId(R.id.native_full_description);
            value.setPadding(0, dp(14), 0, dp(14));
            value.setLineSpacing(dp(4), 1);
            panel.addView(value, new LayoutParams(-1, -2));
        }
        // Each fact gets its label from TvUi.copy and is kept only when its value is not blank;
        // one line per fact appears in the order added.
        List<String> facts = new ArrayList<>();
        addFact(facts, TvUi.copy(getContext(), "Genre", "\u0698\u0627\u0646\u0631", "\u0698\u0627\u0646\u0631"),
                title.genre);
        addFact(facts, TvUi.copy(getContext(), "Year", "\u06a9\u0627\u0644", "\u0633\u0627\u0644"), title.year);
        addFact(facts, TvUi.copy(getContext(), "Duration", "\u0645\u0648\u062f\u0647", "\u0645\u062f\u062a"),
                title.duration);
        addFact(facts, TvUi.copy(getContext(), "Age rating", "\u0639\u0645\u0631",
                "\u0631\u062f\u0647\u0654 \u0633\u0646\u06cc"),
                Catalogue.text(title.json, "ageRating"));
        addFact(facts, TvUi.copy(getContext(), "Director", "\u0644\u0627\u0631\u069a\u0648\u062f",
                "\u06a9\u0627\u0631\u06af\u0631\u062f\u0627\u0646"),
                Catalogue.text(title.json, "director"));
        addFact(facts, TvUi.copy(getContext(), "Cast", "\u0644\u0648\u0628\u063a\u0627\u0693\u064a",
                "\u0628\u0627\u0632\u06cc\u06af\u0631\u0627\u0646"),
                factText("cast"));
        addFact(facts, TvUi.copy(getContext(), "Country", "\u0647\u06d0\u0648\u0627\u062f",
                "\u06a9\u0634\u0648\u0631"),
                Catalogue.text(title.json, "country"));
        // Series with episodes get a count line, such as 12 for twelve episodes across all
        // seasons.
        if (title.series() && !title.episodes.isEmpty()) {
            facts.add(t("episodes") + "  ·  " + title.episodes.size());
        }
        if (!facts.isEmpty()) {
            TextView details = TvUi.text(getContext(), String.join("\n", facts), 14, TvUi.MUTED);
            details.setLineSpacing(dp(7), 1);
            panel.addView(details, new LayoutParams(-1, -2));
        }
        return panel;
    }

    /**
     * A JSON array is joined with " · " after dropping empty entries, so ["A", "", "B"] becomes "A
     * · B"; a value that is not an array is read through Catalogue.text.
     */
    private String factText(String key) {
        JSONArray values = title.json.optJSONArray(key);
        if (values == null) return Catalogue.text(title.json, key);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) {
            String item = values.optString(i, "");
            if (!item.isEmpty()) items.add(item);
        }
        return String.join(" · ", items);
    }
    private static void addFact(List<String> facts, String label, String value) {
        // The trim is used only for the blank check; the value is stored untrimmed.
        if (!value.trim().isEmpty()) facts.add(label + "  ·  " + value);
    }

    /**
     * Adds the season button and the trailer button under the same conditions that set hasOptions,
     * so the row has one or two buttons.
     */
    private View makeOptions() {
        optionsRow = TvUi.row(getContext());
        TvUi.direction(optionsRow);
        optionsRow.setPadding(dp(32), dp(12), dp(32), dp(12));
        if (title.series() && !seasons.isEmpty()) {
            Button choose = TvUi.button(getContext(), t("season") + " " + season
                    + "  ⌄", "Choose season", this::chooseSeason);
            choose.setId(R.id.native_season);
            choose.setTag("season");
            optionsRow.addView(choose, new LinearLayout.LayoutParams(-2, dp(44)));
            TvUi.margin(choose, 10);
        }
        if (!Catalogue.text(title.json, "trailerUrl").isEmpty()) {
            Button trailer = TvUi.button(getContext(), t("trailer"),
                    "Play trailer", () -> actions.trailer(title));
            trailer.setId(R.id.native_trailer);
            optionsRow.addView(trailer, new LinearLayout.LayoutParams(-2, dp(44)));
            TvUi.margin(trailer, 10);
        }
        TvUi.linkHorizontal(optionsRow);
        return optionsRow;
    }

    /**
     * Lists the seasons in the same order as the seasons field, so the picked index maps straight
     * back to a season number.
     */
    private void chooseSeason() {
        String[] labels = new String[seasons.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = t("season") + " " + seasons.get(i);
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(t("season"))
                .setItems(labels, (picker, position) -> {
                    season = seasons.get(position);
                    seasonEpisodes.clear();
                    seasonEpisodes.addAll(title.season(season));
                    // Resets to the first card, because the old index may be past the end of the
                    // new season's list.
                    lastEpisode = 0;
                    // Required because the list shared with the adapter changed in place; it also
                    // lets the span lookup see the new size.
                    episodes.notifyDataSetChanged();
                    Button choose = findViewById(R.id.native_season);
                    if (choose != null) choose.setText(t("season") + " " + season + "  ⌄");
                }).create();
        // The dismiss listener runs after both a pick and a cancel, so focus goes back to the
        // season button either way.
        dialog.setOnDismissListener(ignored -> focusOptions(R.id.native_season));
        TvUi.showDialog(dialog);
    }

    /**
     * Builds the related heading and a horizontal card shelf; a recreated shelf starts scrolled to
     * the last reported card.
     */
    private View makeRelated() {
        LinearLayout panel = TvUi.column(getContext());
        panel.setPadding(dp(26), dp(18), dp(26), dp(8));
        panel.setClipChildren(false);
        TextView heading = TvUi.text(getContext(), t("related"), 23, TvUi.INK);
        heading.setTypeface(null, Typeface.BOLD);
        heading.setPadding(dp(6), 0, dp(6), dp(12));
        panel.addView(heading, new LayoutParams(-1, -2));
        relatedShelf = new RecyclerView(getContext());
        relatedShelf.setId(R.id.native_related);
        TvUi.direction(relatedShelf);
        relatedShelf.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false));
        relatedShelf.setItemAnimator(null);
        relatedShelf.setHasFixedSize(true);
        relatedShelf.setClipToPadding(false);
        relatedShelf.setFocusable(false);
        // The related list holds Title objects, so the cast passes the clicked card back to
        // actions.open as a Title.
        relatedShelf.setAdapter(new CardsAdapter(related, false,
                "related:" + title.id, item -> actions.open((Catalogue.Title) item),
                (item, position) -> { if (position >= 0) lastRelated = position; }));
        ((LinearLayoutManager) relatedShelf.getLayoutManager())
                .scrollToPositionWithOffset(lastRelated, 0);
        panel.addView(relatedShelf, new LayoutParams(-1, dp(224)));
        return panel;
    }

    /**
     * Scrolls to position 0 and focuses Play when it is focusable and enabled; otherwise the hero
     * picks its own preferred button.
     */
    void focusHero() { focus(0, R.id.native_play, () -> {
        if (hero != null) hero.preferred().requestFocus();
    }); }
    private void focusSynopsis() { focus(1, R.id.native_synopsis, () -> {}); }
    /**
     * Redirects to the synopsis when there is no options row; a tag of -1 skips the id lookup and
     * focuses the row's first button.
     */
    private void focusOptions(int tag) { if (!hasOptions) { focusSynopsis(); return; }
        focus(2, tag, () -> { if (optionsRow != null && optionsRow.getChildCount() > 0) optionsRow.getChildAt(0).requestFocus(); }); }

    /**
     * Clamps the index into the list, so with 5 episodes an index of 7 becomes 4; an empty season
     * sends focus to the related shelf.
     */
    private void focusEpisode(int index) {
        if (seasonEpisodes.isEmpty()) { focusRelated(-1); return; }
        int safe = Math.max(0, Math.min(index, seasonEpisodes.size() - 1));
        focus(episodeStart() + safe, -1,
                () -> { RecyclerView.ViewHolder holder = page.findViewHolderForAdapterPosition(episodeStart() + safe);
                    if (holder != null) holder.itemView.requestFocus(); });
    }

    /**
     * Gives the on-screen x coordinate of the view's horizontal center.
     */
    static float centerX(View view) {
        int[] position = new int[2];
        view.getLocationOnScreen(position);
        return position[0] + view.getWidth() / 2f;
    }

    /**
     * Maps a screen x to a grid column. For example, with the page at x 0, width 1200 and 4
     * columns, x 700 gives 700*4/1200 = 2; in right-to-left this becomes 4-1-2 = 1, and row start
     * 8 targets index 9, clamped to the last episode.
     */
    private void focusEpisodeRow(int rowStart, float anchorX) {
        int[] pageLocation = new int[2];
        page.getLocationOnScreen(pageLocation);
        int physicalColumn = Math.max(0, Math.min(columns - 1,
                (int) ((anchorX - pageLocation[0]) * columns / Math.max(1, page.getWidth()))));
        int logicalColumn = TvUi.rtl(getContext()) ? columns - 1 - physicalColumn : physicalColumn;
        focusEpisode(Math.min(seasonEpisodes.size() - 1, rowStart + logicalColumn));
    }

    /**
     * A negative anchorX means there is no anchor. Otherwise the visible card whose center is
     * closest to the anchor gets focus; failing that, lastRelated is focused, or the shelf is
     * scrolled so a later retry can find it.
     */
    private void focusRelated(float anchorX) {
        if (related.isEmpty()) return;
        focus(relatedPosition(), R.id.native_related, () -> {
            if (relatedShelf == null) return;
            if (anchorX >= 0 && relatedShelf.getChildCount() > 0) {
                View nearest = null; float distance = Float.MAX_VALUE;
                for (int i = 0; i < relatedShelf.getChildCount(); i++) {
                    View child = relatedShelf.getChildAt(i);
                    // Skips cards lying fully outside the shelf's bounds.
                    if (child.getRight() <= 0 || child.getLeft() >= relatedShelf.getWidth()) continue;
                    float delta = Math.abs(centerX(child) - anchorX);
                    if (delta < distance) { nearest = child; distance = delta; }
                }
                if (nearest != null) { nearest.requestFocus(); return; }
            }
            int position = Math.max(0, Math.min(lastRelated, related.size() - 1));
            RecyclerView.ViewHolder holder = relatedShelf.findViewHolderForAdapterPosition(position);
            if (holder != null) holder.itemView.requestFocus();
            else ((LinearLayoutManager) relatedShelf.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        });
    }

    /**
     * Stops any fling and brings the target position to the top so its view is laid out, then
     * allows one attempt plus up to 5 retries.
     */
    private void focus(int position, int tag, Runnable fallback) {
        int epoch = ++focusSerial;
        page.stopScroll();
        layout.scrollToPositionWithOffset(position, 0);
        attemptFocus(epoch, tag, fallback, 5);
    }

    /**
     * Each try waits for the next animation frame so the scroll has laid out. A view found by tag
     * must be focusable and enabled, so a disabled Play button falls through to the fallback.
     */
    private void attemptFocus(int epoch, int tag, Runnable fallback, int tries) {
        page.postOnAnimation(() -> {
            if (epoch != focusSerial || !isAttachedToWindow()) return;
            View child = tag == -1 ? null : page.findViewById(tag);
            if (child != null && child.isFocusable() && child.isEnabled()) {
                child.requestFocus();
                // The layout manager override skips automatic scrolling for the synopsis, so its
                // top is aligned here instead.
                if (tag == R.id.native_synopsis) layout.scrollToPositionWithOffset(1, 0);
                return;
            }
            View focused = page.findFocus();
            fallback.run();
            // Retries only while the fallback left no focus in the page or left it where it was.
            if ((page.findFocus() == null || page.findFocus() == focused) && tries > 0)
                attemptFocus(epoch, tag, fallback, tries - 1);
        });
    }

    /**
     * Returns true when the key is consumed and false to leave it to default handling. The checks
     * run in order: back button, hero, synopsis, options, related shelf, episode grid.
     */
    boolean routeVertical(View focused, boolean up) {
        if (focused.getId() == R.id.native_detail_back) {
            if (!up) focusHero();
            return true;
        }
        if (hero != null && inside(focused, hero)) {
            if (up) findViewById(R.id.native_detail_back).requestFocus(); else focusSynopsis();
            return true;
        }
        View synopsis = findViewById(R.id.native_synopsis);
        if (focused == synopsis) {
            int[] pageTop = new int[2];
            int[] synopsisTop = new int[2];
            page.getLocationOnScreen(pageTop);
            synopsis.getLocationOnScreen(synopsisTop);
            // Measures how far the synopsis reaches past the page top when going up, or past the
            // visible bottom above the padding when going down.
            int available = up
                    ? pageTop[1] - synopsisTop[1]
                    : synopsisTop[1] + synopsis.getHeight() - (pageTop[1] + page.getHeight()
                            - page.getPaddingBottom());
            // While more than 4dp is hidden, the key scrolls by at most half the page height
            // instead of moving focus; for example, 1000px hidden with an 800px page scrolls
            // 400px.
            if (available > dp(4)) {
                page.scrollBy(0, (up ? -1 : 1) * Math.min(available,
                        page.getHeight() / 2));
            } else if (!up) {
                if (hasOptions) focusOptions(-1);
                else if (!seasonEpisodes.isEmpty()) focusEpisode(0);
                else focusRelated(-1);
            } else focusHero();
            return true;
        }
        if (optionsRow != null && inside(focused, optionsRow)) {
            // Down from the options row picks the first episode row in the column under the
            // focused button.
            if (!up) { if (!seasonEpisodes.isEmpty()) focusEpisodeRow(0, centerX(focused)); else focusRelated(-1); }
            else focusSynopsis();
            return true;
        }
        if (relatedShelf != null && inside(focused, relatedShelf)) {
            if (up) {
                // Up from the shelf goes to the start of the last grid row: 10 episodes in 4
                // columns give (9/4)*4 = 8. Down from the shelf is consumed and focus stays where
                // it is.
                if (seasonEpisodes.isEmpty()) focusOptions(-1); else focusEpisodeRow(((seasonEpisodes.size() - 1) / columns) * columns, centerX(focused));
            }
            return true;
        }
        RecyclerView.ViewHolder holder = page.findContainingViewHolder(focused);
        // The position is inside the episodes adapter, not the page, and that is the form the
        // TvNavigation helpers receive.
        if (holder != null && holder.getBindingAdapter() == episodes) {
            int position = holder.getBindingAdapterPosition();
            if (up && TvNavigation.firstGridRow(position, columns)) { focusOptions(-1); return true; }
            if (!up && TvNavigation.lastGridRow(position, columns, seasonEpisodes.size())) { focusRelated(centerX(focused)); return true; }
            int target = TvNavigation.gridVertical(position, up ? -1 : 1,
                    columns, seasonEpisodes.size());
            // When TvNavigation returns -1 or the same position, focus does not move but the key
            // is still consumed.
            if (target >= 0 && target != position) focusEpisode(target);
            return true;
        }
        return false;
    }

    /**
     * Walks up the parent chain, and also counts the parent itself as inside.
     */
    static boolean inside(View view, ViewGroup parent) {
        for (ViewParent cursor = view.getParent(); cursor != null;
             cursor = cursor.getParent()) if (cursor == parent) return true;
        return view == parent;
    }

    static final class Snapshot {
        final Catalogue.Title title; final Parcelable scroll; final String tag;
        final int focus; final int season; final int episode; final int related;
        Snapshot(Catalogue.Title title, Parcelable scroll, String tag, int focus,
                 int season, int episode, int related) {
            this.title = title; this.scroll = scroll; this.tag = tag; this.focus = focus;
            this.season = season; this.episode = episode; this.related = related;
        }
    }

    /**
     * Records the focused view's String tag when it has one, otherwise its id, or -1 when nothing
     * is focused.
     */
    Snapshot snapshot() {
        View focused = findFocus();
        return new Snapshot(title, layout.onSaveInstanceState(), focused != null
                && focused.getTag() instanceof String ? (String) focused.getTag() : "",
                focused == null ? -1 : focused.getId(), season, lastEpisode, lastRelated);
    }

    /**
     * Looks the view up by tag when one was recorded, otherwise by id. It retries on up to 8 later
     * frames, then falls back to the hero.
     */
    private void restoreFocus(Snapshot state, int epoch, int tries) {
        page.postOnAnimation(() -> {
            if (epoch != focusSerial || !isAttachedToWindow()) return;
            View child = state.tag.isEmpty() ? findViewById(state.focus) : findViewWithTag(state.tag);
            if (child != null) child.requestFocus();
            else if (tries > 0) restoreFocus(state, epoch, tries - 1); else focusHero();
        });
    }

    /**
     * Reloads the season's episodes and notifies the adapter before restoring the layout state, so
     * the saved scroll positions exist; the new serial cancels any focus attempts still pending.
     */
    void restore(Snapshot state) {
        season = state.season; lastEpisode = state.episode; lastRelated = state.related;
        seasonEpisodes.clear(); seasonEpisodes.addAll(title.season(season));
        episodes.notifyDataSetChanged(); layout.onRestoreInstanceState(state.scroll);
        restoreFocus(state, ++focusSerial, 8);
    }

    /**
     * Each instance is a single-item section: kind 0 is the hero, 1 the synopsis, 2 the options
     * row, 3 the related shelf.
     */
    private final class Section extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int kind;
        Section(int kind) { this.kind = kind; }
        /**
         * The options section is empty without options, and the related section is empty when
         * there are no related titles; every other section has one item.
         */
        public int getItemCount() {
            return kind == 2 && !hasOptions ? 0
                    : kind == 3 && related.isEmpty() ? 0 : 1;
        }
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            View child;
            if (kind == 0) child = makeHero();
            else if (kind == 1) child = makeSynopsis();
            else if (kind == 2) child = makeOptions();
            else child = makeRelated();
            // The hero gets a fixed height from CinemaHero.height converted to pixels, and the
            // other sections wrap their content.
            child.setLayoutParams(new RecyclerView.LayoutParams(-1,
                    kind == 0 ? dp(CinemaHero.height(getContext())) : -2));
            return new RecyclerView.ViewHolder(child) {};
        }
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Rebinding the hero refreshes its play and save labels; the other sections are not
            // updated after creation.
            if (kind == 0) refreshPlay();
        }
    }
}
