/*
 * Builds the TV interface in code: colour constants, rounded and focus-aware backgrounds, text
 * views, buttons, rows, artwork loaders and dialogs that put D-pad focus on a control. Pixel sizes
 * are given in dp and converted through dp. The right-to-left choice and the translated strings
 * both read the "locale" entry of the "native-tv" preferences, which defaults to "ps", so that one
 * value changes layout direction and wording together. The button variants start from button and
 * then replace its background and text colours, so the state order in each variant decides what a
 * focused, selected or disabled button shows.
 */
package watch.yama.tv;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;

final class TvUi {
    /**
     * ARGB colours shared by the builders; BG is also the text colour of primary buttons, so it
     * has to contrast with both GOLD and INK.
     */
    static final int BG = 0xff0b0a0c, PANEL = 0xff191619, GOLD = 0xffdfbf7f;
    static final int INK = 0xfff7f2e8, MUTED = 0xffb7b0a4;

    /**
     * Multiplies by the screen density and rounds to the nearest pixel; at density 1.5, dp(c, 10)
     * gives 15 and dp(c, 44) gives 66.
     */
    static int dp(Context c, int value) {
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    /**
     * Draws a rectangle with 10dp corners. A stroke of 0 means no 2dp border, and a fill of 0 is
     * fully transparent, which nav uses for its resting state.
     */
    static GradientDrawable shape(Context c, int fill, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(c, 10));
        if (stroke != 0) d.setStroke(dp(c, 2), stroke);
        return d;
    }

    /**
     * A state list uses the first entry whose states all match, so focused wins over selected, and
     * the empty set, which matches any state, has to stay last.
     */
    static StateListDrawable focus(Context c) {
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[]{android.R.attr.state_focused}, shape(c, 0xff302c23, GOLD));
        s.addState(new int[]{android.R.attr.state_selected}, shape(c, 0xff27251f, 0));
        s.addState(new int[]{}, shape(c, 0x8c20242d, 0));
        return s;
    }

    /**
     * sp is a scaled-pixel text size. Gravity follows the stored locale, and
     * TEXT_ALIGNMENT_GRAVITY makes alignment obey that gravity rather than each string's own
     * direction, so mixed-script text still lines up with the layout side.
     */
    static TextView text(Context c, String value, int sp, int color) {
        TextView v = new TextView(c);
        v.setText(value);
        v.setTextSize(sp);
        v.setTextColor(color);
        v.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        v.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        v.setGravity((rtl(c) ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
        v.setIncludeFontPadding(false);
        return v;
    }

    /**
     * speech becomes the content description, which accessibility services read in place of the
     * visible text.
     */
    static Button button(Context c, String value, String speech, Runnable run) {
        Button b = new Button(c);
        b.setText(value);
        b.setTextSize(15);
        b.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_focused}, {}},
                new int[]{GOLD, INK}));
        b.setAllCaps(false);
        b.setBackground(focus(c));
        // View and TextView keep separate minimum heights, so both are set to 44dp to keep the
        // button at least that tall.
        b.setMinimumHeight(dp(c, 44));
        b.setMinHeight(dp(c, 44));
        b.setPadding(dp(c, 16), dp(c, 8), dp(c, 16), dp(c, 8));
        b.setContentDescription(speech);
        b.setOnClickListener(v -> run.run());
        return b;
    }

    /**
     * Disabled is listed first so that a disabled button which still has focus shows the grey fill
     * and MUTED text rather than the focused look. Enabled buttons put dark BG text on a GOLD
     * fill, or on an INK fill when focused.
     */
    static Button primary(Context c, String value, String speech, Runnable run) {
        Button b = button(c, value, speech, run);
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[]{-android.R.attr.state_enabled}, shape(c, 0xff30343c, 0));
        s.addState(new int[]{android.R.attr.state_focused}, shape(c, INK, GOLD));
        s.addState(new int[]{}, shape(c, GOLD, 0));
        b.setBackground(s);
        b.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{MUTED, BG}));
        b.setTypeface(null, Typeface.BOLD);
        return b;
    }

    /**
     * Tab-style button: at rest it is transparent with MUTED text, selected marks the current
     * section in GOLD, and focus adds a GOLD outline. Both minimum widths are cleared so short
     * labels are not stretched to the default button width.
     */
    static Button nav(Context c, String value, String speech, Runnable run) {
        Button b = button(c, value, speech, run);
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[]{android.R.attr.state_focused}, shape(c, 0xff353027, GOLD));
        s.addState(new int[]{android.R.attr.state_selected}, shape(c, 0x333f3829, 0));
        s.addState(new int[]{}, shape(c, 0, 0));
        b.setBackground(s);
        b.setTextColor(new ColorStateList(new int[][]{
                {android.R.attr.state_focused}, {android.R.attr.state_selected}, {}},
                new int[]{INK, GOLD, MUTED}));
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(dp(c, 14), dp(c, 6), dp(c, 14), dp(c, 6));
        return b;
    }

    static GradientDrawable gradient(GradientDrawable.Orientation orientation, int... colors) {
        return new GradientDrawable(orientation, colors);
    }

    static AlertDialog showDialog(AlertDialog.Builder builder) { return showDialog(builder.create()); }

    /**
     * Focus is placed in the show listener because the dialog's views exist only once it is shown.
     * A dialog with a list focuses the list; otherwise the first visible button in the order
     * positive, negative, neutral gets focus, so the D-pad starts on a control. The returned
     * dialog is already showing.
     */
    static AlertDialog showDialog(AlertDialog dialog) {
        dialog.setOnShowListener(shown -> {
            if (dialog.getListView() != null) {
                dialog.getListView().requestFocus();
                return;
            }
            for (int id : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                    DialogInterface.BUTTON_NEUTRAL}) {
                Button b = dialog.getButton(id);
                if (b != null && b.getVisibility() == View.VISIBLE) {
                    b.requestFocus();
                    break;
                }
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Any stored locale other than "en" counts as right-to-left, including "fa-AF" and the "ps"
     * default used when nothing is stored.
     */
    static boolean rtl(Context context) {
        return !"en".equals(context.getSharedPreferences("native-tv", Context.MODE_PRIVATE)
                .getString("locale", "ps"));
    }

    /**
     * Applies the same locale rule to a view; children that keep the inherit setting follow it,
     * while brand forces its own row back to left-to-right.
     */
    static void direction(View view) {
        view.setLayoutDirection(rtl(view.getContext())
                ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    }

    // Chains D-pad left/right focus between neighbouring children, mirrored for RTL.
    static void linkHorizontal(ViewGroup group) {
        // IDs are assigned in a first pass because the second pass points each child at its
        // neighbours' IDs, which must already exist.
        boolean rtl = rtl(group.getContext());
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);
            if (view.getId() == View.NO_ID) view.setId(View.generateViewId());
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);
            int step = rtl ? 1 : -1;
            // Indexes are clamped at both ends, so the first and last children point to themselves
            // and focus stops there. With three children in LTR, child 0 goes left to 0 and right
            // to 1, and child 2 goes left to 1 and right to 2. In RTL the left step is +1, so left
            // moves to the next child.
            view.setNextFocusLeftId(group.getChildAt(Math.max(0, Math.min(
                    group.getChildCount() - 1, i + step))).getId());
            view.setNextFocusRightId(group.getChildAt(Math.max(0, Math.min(
                    group.getChildCount() - 1, i + (rtl ? -1 : 1)))).getId());
        }
    }

    static LinearLayout brand(Context c) {
        LinearLayout row = row(c);
        // Forced left-to-right so the logo stays before the wordmark in every locale.
        row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        FrameLayout crop = new FrameLayout(c);
        crop.setClipChildren(true);
        ImageView logo = new ImageView(c);
        // The logo is drawn larger and offset so that the 34dp frame crops it to the mark.
        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(dp(c, 63), dp(c, 63));
        logoParams.leftMargin = -dp(c, 14);
        logoParams.topMargin = -dp(c, 11);
        crop.addView(logo, logoParams);
        row.addView(crop, new LinearLayout.LayoutParams(dp(c, 34), dp(c, 34)));
        // Decodes at the logo view's own 63dp size; fitCenter keeps the whole image inside that
        // view, and dontAnimate shows it without a fade.
        Glide.with(logo).load(R.drawable.yama_brand_logo)
                .override(dp(c, 63), dp(c, 63)).fitCenter().dontAnimate().into(logo);
        TextView wordmark = text(c, "YAMA  WATCH", 17, INK);
        wordmark.setTypeface(Typeface.create("serif", Typeface.BOLD));
        wordmark.setLetterSpacing(0.08f);
        // A left padding is safe here because the row is always left-to-right, so the 8dp gap
        // always falls between logo and text.
        wordmark.setPadding(dp(c, 8), 0, 0, 0);
        row.addView(wordmark);
        // The row is decoration, so accessibility services skip it and its children.
        row.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return row;
    }

    static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /**
     * The image fills the view and overflow is cropped. width and height are in dp and become the
     * decode size. The PANEL background shows while the image loads or when nothing is drawn.
     */
    static void artwork(ImageView image, String url, int width, int height) {
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackgroundColor(PANEL);
        Glide.with(image).load(url).override(dp(image.getContext(), width), dp(image.getContext(), height))
                .centerCrop().dontAnimate().into(image);
    }

    /**
     * Keeps the whole image visible with transparent space around it instead of cropping, and
     * hides it from accessibility because it carries no description.
     */
    static void heroArtwork(ImageView image, String url, int width, int height) {
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackgroundColor(Color.TRANSPARENT);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        Glide.with(image).load(url).override(dp(image.getContext(), width),
                        dp(image.getContext(), height)).fitCenter().dontAnimate().into(image);
    }

    /**
     * Only views whose layout params are already LinearLayout params are changed, so call this
     * after adding the view to a LinearLayout; otherwise it does nothing. end is in dp and sets
     * the end margin, which is on the left in RTL.
     */
    static void margin(View v, int end) {
        if (v.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) v.getLayoutParams();
            p.setMarginEnd(dp(v.getContext(), end));
            v.setLayoutParams(p);
        }
    }

    static void single(TextView view) {
        view.setMaxLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Reads the same preference as rtl: "en" picks en, "fa-AF" picks fa, and any other value,
     * including a missing one, falls back to ps.
     */
    static String copy(Context c, String en, String ps, String fa) {
        String locale = c.getSharedPreferences("native-tv", Context.MODE_PRIVATE)
                .getString("locale", "ps");
        return "en".equals(locale) ? en : "fa-AF".equals(locale) ? fa : ps;
    }

    /**
     * Maps UI keys to text in the current locale. An unknown key is returned unchanged, so a
     * missing entry shows the raw key on screen instead of failing.
     */
    static String label(Context c, String key) {
        switch (key) {
            case "home": return copy(c, "Home", "کور", "خانه");
            case "movies": return copy(c, "Movies", "فلمونه", "فیلم‌ها");
            case "series": return copy(c, "Series", "لړۍ", "سریال‌ها");
            case "saved": return copy(c, "My list", "زما لېست", "فهرست من");
            case "search": return copy(c, "Search", "لټون", "جستجو");
            case "play": return copy(c, "Play", "پیل", "پخش");
            case "resume": return copy(c, "Resume", "ادامه", "ادامه");
            case "details": return copy(c, "See more", "نور وګورئ", "بیشتر ببینید");
            case "about": return copy(c, "About this title", "د دې اثر په اړه", "دربارهٔ این اثر");
            case "related": return copy(c, "More like this", "ورته اثرونه", "آثار مشابه");
            case "topten": return copy(c, "Yama Watch Top 10", "د یاما واچ ۱۰ غوره اثرونه", "۱۰ اثر برتر یاما واچ");
            case "back": return copy(c, "Back", "شاته", "بازگشت");
            case "retry": return copy(c, "Retry", "بیا هڅه", "تلاش دوباره");
            case "loading": return copy(c, "Opening your cinema…", "یاما واچ پرانیستل کېږي…", "در حال باز کردن یاما واچ…");
            case "episodes": return copy(c, "Episodes", "برخې", "قسمت‌ها");
            case "season": return copy(c, "Season", "پړاو", "فصل");
            case "trailer": return copy(c, "Trailer", "ټریلر", "تریلر");
            case "sources": return copy(c, "Audio / source", "غږ / سرچینه", "صدا / منبع");
            case "quality": return copy(c, "Quality", "کیفیت", "کیفیت");
            case "continue": return copy(c, "Continue watching", "کتلو ته دوام ورکړئ", "ادامهٔ تماشا");
            case "featured": return copy(c, "Featured", "غوره انتخابونه", "پیشنهادها");
            case "upcoming": return copy(c, "Coming soon", "ډېر ژر", "به‌زودی");
            case "empty": return copy(c, "No titles here yet", "دلته لا اثرونه نشته", "هنوز اثری در این بخش نیست");
            case "refresh": return copy(c, "Refresh", "تازه کول", "تازه‌سازی");
            default: return key;
        }
    }
}
