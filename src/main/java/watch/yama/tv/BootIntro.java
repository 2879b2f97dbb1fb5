/*
 * Full-screen startup view showing a logo over a pulsing radial glow with two right-to-left text
 * lines. It removes itself by fading out and detaching from its parent when ready is called or
 * after 6.5 s, whichever comes first, but never less than 950 ms after it was built. Detaching
 * from the window stops all of its pending callbacks and animations.
 */
package watch.yama.tv;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class BootIntro extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ObjectAnimator pulse;
    /**
     * Construction time, used to enforce the minimum display time.
     */
    private final long started = SystemClock.elapsedRealtime();
    /**
     * Guards ready so the timeout and an outside call cannot both start the fade.
     */
    private boolean closing;

    BootIntro(Context context) {
        super(context);
        setId(R.id.native_intro);
        // Fixed left-to-right layout keeps the centred arrangement from mirroring; the text lines
        // set right-to-left direction themselves.
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
        setBackgroundColor(TvUi.BG);
        // Being clickable makes the overlay consume clicks so the views beneath cannot be clicked
        // while it shows.
        setClickable(true);

        FrameLayout stage = new FrameLayout(context);
        addView(stage, new LayoutParams(-1, TvUi.dp(context, 310), Gravity.CENTER));

        View glow = new View(context);
        GradientDrawable paint = new GradientDrawable();
        paint.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        paint.setGradientRadius(TvUi.dp(context, 145));
        paint.setColors(new int[]{0x42B8893C, 0x150B0A0C, 0x000B0A0C});
        glow.setBackground(paint);
        stage.addView(glow, new LayoutParams(
                TvUi.dp(context, 330), TvUi.dp(context, 270), Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        LinearLayout content = TvUi.column(context);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        stage.addView(content, new LayoutParams(-1, -1));

        ImageView logo = new ImageView(context);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        content.addView(logo, new LinearLayout.LayoutParams(TvUi.dp(context, 300), TvUi.dp(context, 235)));
        logo.setImageResource(R.drawable.yama_splash_logo);

        TextView title = TvUi.text(context,
                "یوه شېبه تم شئ…", 23, TvUi.GOLD);
        title.setGravity(Gravity.CENTER);
        title.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        title.setTextDirection(TEXT_DIRECTION_RTL);
        content.addView(title, new LinearLayout.LayoutParams(-1, TvUi.dp(context, 36)));

        TextView wait = TvUi.text(context,
                "یک لحظه صبر کنید…", 18, TvUi.MUTED);
        wait.setGravity(Gravity.CENTER);
        wait.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        wait.setTextDirection(TEXT_DIRECTION_RTL);
        content.addView(wait, new LinearLayout.LayoutParams(-1, TvUi.dp(context, 30)));

        // Alpha runs 0.45 to 1 and back over 1700 ms and repeats forever, so it must be cancelled
        // at the end of the fade or on detach.
        pulse = ObjectAnimator.ofFloat(glow, ALPHA, .45f, 1, .45f);
        pulse.setDuration(1700);
        pulse.setRepeatCount(ObjectAnimator.INFINITE);
        pulse.start();

        // Fallback so the intro closes even if ready is never called.
        handler.postDelayed(this::ready, 6_500);
    }

    void ready() {
        if (closing) return;
        closing = true;
        // Drops the 6.5 s timeout before scheduling the fade.
        handler.removeCallbacksAndMessages(null);
        // E.g. ready at 300 ms delays the fade by 650 ms; at 2000 ms the delay is max(0, -1050) =
        // 0.
        long elapsed = SystemClock.elapsedRealtime() - started;
        // Keep the intro visible for at least 950 ms before fading it out.
        handler.postDelayed(() -> animate().alpha(0).setDuration(260).withEndAction(() -> {
            pulse.cancel();
            // Removal happens only if the parent is still a ViewGroup.
            if (getParent() instanceof ViewGroup)
                ((ViewGroup) getParent()).removeView(this);
        }).start(), Math.max(0, 950 - elapsed));
    }

    @Override protected void onDetachedFromWindow() {
        // Removing handler callbacks stops a queued fade from running after the view has left the
        // window.
        handler.removeCallbacksAndMessages(null);
        animate().cancel();
        pulse.cancel();
        super.onDetachedFromWindow();
    }
}
