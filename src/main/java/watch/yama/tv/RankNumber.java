/*
 * Draws a rank position as one bold, filled, horizontally centered string in TvUi.GOLD.
 * number(int) stores the text and invalidates, and onDraw works out the size from the current view
 * bounds on every pass.
 */
package watch.yama.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

/** Large filled rank digit, centered and shrunk to fit the view width. */
final class RankNumber extends View {
  private final Paint paint =
      new Paint(Paint.ANTI_ALIAS_FLAG);

  private String number = "1";

  RankNumber(Context c) {
    super(c);

    setImportantForAccessibility(
        View.IMPORTANT_FOR_ACCESSIBILITY_NO);

    paint.setTypeface(
        Typeface.create(
            "sans-serif",
            Typeface.BOLD));

    paint.setTextAlign(
        Paint.Align.CENTER);

    paint.setColor(TvUi.GOLD);

    paint.setStyle(
        Paint.Style.FILL);
  }

  void number(int position) {
    number =
        String.valueOf(position);

    invalidate();
  }

  @Override
  protected void onDraw(Canvas c) {
    super.onDraw(c);

    paint.setTextSize(
        getHeight() * .76f);

    float width =
        Math.max(
            1,
            getWidth()
                - TvUi.dp(
                getContext(),
                10));

    // Measuring "10" rather than the current text gives one- and two-digit ranks the same size.
    // For example, a usable width of 80 and a measured 120 scale the size by 80/120.
    float measured =
        paint.measureText("10");

    if (measured > width) {
      paint.setTextSize(
          paint.getTextSize()
              * width
              / measured);
    }

    Paint.FontMetrics m =
        paint.getFontMetrics();

    // Ascent is negative, so this centers the glyph box vertically: height 100, ascent -70 and
    // descent 20 give a baseline of 75.
    float baseline =
        (getHeight()
            - m.ascent
            - m.descent)
            / 2f;

    c.drawText(
        number,
        getWidth() / 2f,
        baseline,
        paint);
  }
}
