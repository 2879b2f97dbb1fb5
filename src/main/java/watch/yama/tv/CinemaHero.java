/*
 * Builds the large banner at the top of a screen for one title. A faint full-bleed copy of the
 * hero art sits under a dark gradient; over them a row splits 43 to 57 between a text column
 * (brand, title, facts, summary, actions) and a 16:9 poster. Text alignment follows the layout
 * direction, and linkActions wires D-pad focus between the two buttons. Callers choose the labels
 * and actions and use preferred to pick the button that should take focus.
 */
package watch.yama.tv;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

final class CinemaHero extends FrameLayout {
    final Button primary, secondary; private final LinearLayout actions;
    /**
     * Height in dp is 70% of the screen height, clamped to 330..500, so 540 dp gives 378 and 720
     * dp is capped at 500.
     */
    static int height(Context context) { return Math.max(330, Math.min(500, Math.round(context.getResources().getConfiguration().screenHeightDp * 0.70f))); }
    /**
     * The compact flag only shrinks the title text from 32 to 30.
     */
    CinemaHero(Context context, Catalogue.Title title, String primaryLabel, String primaryDescription, Runnable play, String secondaryLabel, String secondaryDescription, Runnable moreInfo, boolean compact) {
        super(context); TvUi.direction(this); setBackgroundColor(TvUi.BG);
        ImageView ambient = new ImageView(context); ambient.setAlpha(0.18f); addView(ambient, new FrameLayout.LayoutParams(-1, -1)); TvUi.artwork(ambient, title.hero, 960, 500);
        View scrim = new View(context); scrim.setBackground(TvUi.gradient(GradientDrawable.Orientation.TOP_BOTTOM, 0x660B0A0C, 0xAA0B0A0C, 0xFF0B0A0C)); addView(scrim, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout cinema = TvUi.row(context); TvUi.direction(cinema); cinema.setPadding(TvUi.dp(context, 32), TvUi.dp(context, 20), TvUi.dp(context, 32), TvUi.dp(context, 24)); addView(cinema, new FrameLayout.LayoutParams(-1, -1));
        // Gravity is chosen explicitly from the RTL check so text hugs the reading edge in both
        // directions.
        int side = TvUi.rtl(context) ? Gravity.RIGHT : Gravity.LEFT;
        LinearLayout left = TvUi.column(context); left.setGravity(side | Gravity.CENTER_VERTICAL); left.setPaddingRelative(0, 0, TvUi.dp(context, 26), 0); cinema.addView(left, new LinearLayout.LayoutParams(0, -1, 0.43f));
        TextView brand = TvUi.text(context, "NORTHLIGHT", 11, TvUi.GOLD); brand.setId(R.id.native_hero_brand); brand.setLetterSpacing(0.12f); brand.setTypeface(null, Typeface.BOLD); brand.setGravity(side); left.addView(brand, new LinearLayout.LayoutParams(-2, TvUi.dp(context, 24)));
        TextView heroTitle = TvUi.text(context, title.title, compact ? 30 : 32, TvUi.INK); heroTitle.setId(R.id.native_hero_title); heroTitle.setTypeface(null, Typeface.BOLD); heroTitle.setMaxLines(2); heroTitle.setEllipsize(TextUtils.TruncateAt.END); heroTitle.setGravity(side); left.addView(heroTitle, new LinearLayout.LayoutParams(-1, -2));
        // Facts are the year, then either the upcoming label, the series label or the genre, then
        // the duration, with empty entries dropped, so only a year of "2021" yields just "2021".
        ArrayList<String> meta = new ArrayList<>(); if (!title.year.isEmpty()) meta.add(title.year); meta.add(title.upcoming ? TvUi.label(context, "upcoming") : title.series() ? TvUi.label(context, "series") : title.genre); if (!title.duration.isEmpty()) meta.add(title.duration); meta.removeIf(String::isEmpty);
        TextView facts = TvUi.text(context, String.join("  ·  ", meta), 13, TvUi.GOLD); facts.setGravity(side | Gravity.CENTER_VERTICAL); LinearLayout.LayoutParams factsParams = new LinearLayout.LayoutParams(-1, TvUi.dp(context, 32)); factsParams.topMargin = TvUi.dp(context, 5); left.addView(facts, factsParams);
        // The tagline is preferred over the description, and the view is hidden when both are
        // empty so it takes no space.
        String tagline = Catalogue.text(title.json, "tagline"); TextView body = TvUi.text(context, tagline.isEmpty() ? title.description : tagline, 15, TvUi.INK); body.setId(R.id.native_hero_summary); body.setMaxLines(2); body.setEllipsize(TextUtils.TruncateAt.END); body.setGravity(side); LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, -2); bodyParams.topMargin = TvUi.dp(context, 4); bodyParams.bottomMargin = TvUi.dp(context, 18); left.addView(body, bodyParams); if (body.getText().length() == 0) body.setVisibility(GONE);
        actions = TvUi.row(context); TvUi.direction(actions); actions.setGravity(Gravity.START); primary = TvUi.primary(context, "▶  " + primaryLabel, primaryDescription, play); secondary = TvUi.button(context, secondaryLabel, secondaryDescription, moreInfo); actions.addView(primary, new LinearLayout.LayoutParams(-2, TvUi.dp(context, 46))); TvUi.margin(primary, 10); actions.addView(secondary, new LinearLayout.LayoutParams(-2, TvUi.dp(context, 46))); left.addView(actions);
        ImageView poster = new ImageView(context); poster.setId(R.id.native_hero_art); poster.setContentDescription("Full title artwork"); cinema.addView(poster, new LinearLayout.LayoutParams(0, -1, 0.57f));
        // Poster width subtracts the 32 dp side paddings on each side before taking the 57% share;
        // on a 960 dp screen that is 896 × 0.57 ≈ 511 wide and 287 high.
        int width = Math.round((getResources().getConfiguration().screenWidthDp - 64) * 0.57f); TvUi.heroArtwork(poster, title.hero, width, Math.round(width * 9f / 16f)); poster.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        linkActions();
    }
    /**
     * When primary is disabled, secondary's left and right focus point at itself, so sideways
     * D-pad presses stay on it.
     */
    void linkActions() { TvUi.linkHorizontal(actions); if (!primary.isEnabled()) { secondary.setNextFocusLeftId(secondary.getId()); secondary.setNextFocusRightId(secondary.getId()); } }
    /**
     * Returns whichever button can actually receive focus.
     */
    Button preferred() { return primary.isEnabled() ? primary : secondary; }
}
