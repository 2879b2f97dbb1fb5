/*
 * RecyclerView adapter that turns a list of catalogue items into focusable cards with artwork, an
 * optional rank number, an episode badge, a title and a meta line. The view type combines the card
 * style with whether the item is a title, and onCreateViewHolder sizes each card from the screen
 * width in dp. Binding wires clicks to Selected, focus to a small scale-up and the Focused
 * callback, and left/right keys to TvNavigation.horizontal so focus stops at the row or grid edge.
 * Recycling resets the scale and clears the image load.
 */
package watch.yama.tv;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

final class CardsAdapter extends RecyclerView.Adapter<CardsAdapter.Card> {
    static final int STANDARD = 0;
    static final int RANKED = 1;
    static final int UPCOMING = 2;

    interface Selected { void open(Catalogue.Media item); }
    interface Focused { void focus(Catalogue.Media item, int position); }

    static final class Card extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView label;
        final TextView badge;
        final TextView meta;
        final RankNumber rank;
        Card(View root, ImageView image, TextView label, TextView badge, TextView meta, RankNumber rank) {
            super(root);
            this.image = image;
            this.label = label;
            this.badge = badge;
            this.meta = meta;
            this.rank = rank;
        }
    }

    final List<? extends Catalogue.Media> data;
    private final boolean grid;
    private final String scope;
    private final Selected listener;
    private final Focused focused;
    private final int style;

    CardsAdapter(List<? extends Catalogue.Media> data, boolean grid, Selected listener) {
        // Short form: scope "grid", no focus callback, STANDARD style.
        this(data, grid, "grid", listener, null);
    }

    CardsAdapter(List<? extends Catalogue.Media> data, boolean grid, String scope, Selected listener, Focused focused) {
        this(data, grid, scope, listener, focused, STANDARD);
    }

    CardsAdapter(List<? extends Catalogue.Media> data, boolean grid, String scope,
                 Selected listener, Focused focused, int style) {
        this.data = data;
        this.grid = grid;
        this.scope = scope;
        this.listener = listener;
        this.focused = focused;
        this.style = style;
        // Item ids mapped by TvNavigation.stableId become RecyclerView stable ids.
        setHasStableIds(true);
    }

    @Override public long getItemId(int position) { return TvNavigation.stableId(data.get(position).id); }
    @Override public int getItemCount() { return data.size(); }

    @Override public int getItemViewType(int position) {
        // E.g. a RANKED episode gives 1*10+1 = 11; type % 10 then recovers the title/episode split
        // when the view is created.
        return style * 10 + (data.get(position) instanceof Catalogue.Title ? 0 : 1);
    }

    @NonNull @Override public Card onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        Context context = parent.getContext();
        LinearLayout root = TvUi.column(context);
        root.setFocusable(true);
        root.setClickable(true);
        root.setBackground(TvUi.focus(context));
        TvUi.direction(root);
        int pad = TvUi.dp(context, 4);
        root.setPadding(pad, pad, pad, pad);

        // At least 3 columns, one per 250 dp, e.g. 960 dp gives 3 and 1280 dp gives 5.
        int columns = Math.max(3, parent.getResources().getConfiguration().screenWidthDp / 250);
        int screen = parent.getResources().getConfiguration().screenWidthDp;
        int naturalWidth = style == RANKED ? 306 : 248;
        // E.g. grid at 960 dp: (960-68)/3-12 = 285 dp wide, image 277 dp, height 277*9/16 = 155
        // dp; a RANKED row card: 306-8-76 = 222 dp image, 124 dp high.
        int baseWidth = grid ? ((screen - 68) / columns) - 12 : naturalWidth;
        int imageWidth = baseWidth - 8 - (style == RANKED ? 76 : 0);
        // Image height never goes below 85 dp.
        int imageHeight = Math.max(85, imageWidth * 9 / 16);
        // Grid cards fill their column and row cards use a fixed width; title cards add 76 dp
        // below the image for a two-line label and the meta line, episode cards 42 dp.
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                grid ? -1 : TvUi.dp(context, baseWidth),
                TvUi.dp(context, imageHeight + (type % 10 == 0 ? 76 : 42)));
        params.setMargins(TvUi.dp(context, 5), TvUi.dp(context, 5),
                TvUi.dp(context, 5), TvUi.dp(context, 5));
        root.setLayoutParams(params);

        FrameLayout media = new FrameLayout(context);
        root.addView(media, new LinearLayout.LayoutParams(-1, TvUi.dp(context, imageHeight)));
        media.setBackground(TvUi.shape(context, TvUi.PANEL, 0));
        media.setClipToOutline(true);

        ImageView image = new ImageView(context);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(-1, -1);
        // Ranked cards shift the image 76 dp inward, leaving a strip for the rank number overlaid
        // at bottom-start.
        if (style == RANKED) imageParams.setMarginStart(TvUi.dp(context, 76));
        media.addView(image, imageParams);
        RankNumber rankNumber = new RankNumber(context);
        FrameLayout.LayoutParams rankParams = new FrameLayout.LayoutParams(
                TvUi.dp(context, 76), TvUi.dp(context, imageHeight), Gravity.START | Gravity.BOTTOM);
        media.addView(rankNumber, rankParams);
        // The rank view is built for every style so all holders share one structure; it shows only
        // for RANKED.
        rankNumber.setVisibility(style == RANKED ? View.VISIBLE : View.GONE);

        TextView badge = TvUi.text(context, "", 11, TvUi.INK);
        badge.setBackground(TvUi.shape(context, 0xCC10131A, 0));
        badge.setPadding(pad, pad, pad, pad);
        // Uses RIGHT, not END, so the badge stays top-right in both layout directions.
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT);
        badgeParams.setMargins(pad, pad, pad, pad);
        media.addView(badge, badgeParams);

        TextView label = TvUi.text(context, "", type % 10 == 0 ? 17 : 15, TvUi.INK);
        label.setMaxLines(type % 10 == 0 ? 2 : 1);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setTypeface(null, Typeface.BOLD);
        label.setGravity((TvUi.rtl(context) ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
        label.setPadding(TvUi.dp(context, 7), TvUi.dp(context, 5), TvUi.dp(context, 7), 0);
        // Zero height with weight 1 lets the label take whatever height is left.
        root.addView(label, new LinearLayout.LayoutParams(-1, 0, 1));

        TextView meta = TvUi.text(context, "", 11, TvUi.GOLD);
        TvUi.single(meta);
        meta.setGravity((TvUi.rtl(context) ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
        meta.setPadding(TvUi.dp(context, 7), 0, TvUi.dp(context, 7), TvUi.dp(context, 3));
        meta.setVisibility(type % 10 == 0 ? View.VISIBLE : View.GONE);
        root.addView(meta, new LinearLayout.LayoutParams(-1, TvUi.dp(context, 20)));
        return new Card(root, image, label, badge, meta, rankNumber);
    }

    @Override public void onBindViewHolder(@NonNull Card holder, int position) {
        Catalogue.Media item = data.get(position);
        // Rank is the 1-based adapter position.
        holder.rank.number(position + 1);
        // Prefixing the id with scope gives the same item distinct tags in different adapters.
        holder.itemView.setTag("card:" + scope + ':' + item.id);
        holder.label.setText(item.title);
        holder.badge.setText(item.season + " · " + item.episode);
        if (item instanceof Catalogue.Title) {
            Catalogue.Title title = (Catalogue.Title) item;
            // The separator appears only when both year and genre are non-empty, e.g. year "2020"
            // with no genre gives just "2020".
            holder.meta.setText((style == UPCOMING
                            ? TvUi.label(holder.meta.getContext(), "upcoming") + "  ·  " : "")
                    + title.year + (title.year.isEmpty() || title.genre.isEmpty()
                    ? "" : "  ·  ") + title.genre);
        }
        holder.badge.setVisibility(item instanceof Catalogue.Title ? View.GONE : View.VISIBLE);
        // The ternary covers the whole prefix: titles read "Title: " plus the title, episodes get
        // "Episode: " with season, episode and the title.
        holder.itemView.setContentDescription((item instanceof Catalogue.Title ? "Title: " : "Episode: "
                + item.season + " · " + item.episode + "  ") + item.title);
        // Artwork is requested at 290 by 164 whatever the card size.
        TvUi.artwork(holder.image, item.image, 290, 164);
        holder.itemView.setOnClickListener(v -> listener.open(item));
        holder.itemView.setOnFocusChangeListener((v, focus) -> {
            v.animate().cancel();
            v.animate().scaleX(focus ? 1.025f : 1).scaleY(focus ? 1.025f : 1).setDuration(110).start();
            v.setElevation(TvUi.dp(v.getContext(), focus ? 6 : 0));
            // Reads the current adapter position at focus time rather than the one captured at
            // bind, so it stays right after items move.
            if (focus && focused != null) focused.focus(item, holder.getBindingAdapterPosition());
        });
        holder.itemView.setOnKeyListener((v, key, event) -> {
            // Only key-down events are handled; key-up passes through.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            int current = holder.getBindingAdapterPosition();
            if (key != KeyEvent.KEYCODE_DPAD_RIGHT && key != KeyEvent.KEYCODE_DPAD_LEFT) return false;
            // Must match the column formula in onCreateViewHolder or the edge checks will not
            // match the laid-out grid.
            int columnCount = Math.max(3, v.getResources().getConfiguration().screenWidthDp / 250);
            // Left is always -1; TvNavigation.horizontal gets the layout direction separately, and
            // returning false when the target differs lets normal focus search move.
            int direction = key == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1;
            // Consume the key when there is no card to move to in that direction.
            return TvNavigation.horizontal(current, direction, columnCount, grid, TvUi.rtl(v.getContext()),
                    getItemCount()) == current;
        });
    }

    @Override public void onViewRecycled(@NonNull Card holder) {
        // A recycled card may still be scaled from focus; resetting stops a reused card from
        // showing enlarged.
        holder.itemView.animate().cancel();
        holder.itemView.setScaleX(1);
        holder.itemView.setScaleY(1);
        // Clearing cancels any pending load so a late image cannot land in the reused holder.
        Glide.with(holder.image).clear(holder.image);
    }
}
