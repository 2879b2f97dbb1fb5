/*
 * Builds a playback overlay with a top bar (back button and title) and a bottom panel (clock,
 * DefaultTimeBar and a button row), and drives it from a bound ExoPlayer. bind starts a 500 ms
 * tick that calls refresh, which syncs the play label, speed, timeline and clock. show makes the
 * overlay visible and schedules an auto-hide after 5 s, but only while playing with no menu open
 * and no scrub in progress. Button presses and button focus both re-show the overlay, and the
 * buttons for episodes, sources, quality, subtitles and speed call into Actions. Focus is wired
 * explicitly: buttons chain left and right, up goes to the timeline, up from the timeline goes to
 * the skip target or back, and down from it goes to the last focused button.
 */
package watch.yama.tv;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.TimeBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** RTL-independent player controls overlay. */
final class TvPlayerControls extends FrameLayout {
  interface Actions {
    void back();

    void previous();

    void next();

    void episodes();

    void sources();

    void quality();

    void speed();

    void subtitles();
  }

  final DefaultTimeBar timeline;
  final Button back;
  final Button play;
  final Button previous;
  final Button next;
  final Button episodes;

  private final TextView heading;

  private final TextView speed;

  private final TextView clock;

  private final Handler
      handler =
      new Handler(
          Looper.getMainLooper());

  private final List<Button>
      buttons =
      new ArrayList<>();

  private ExoPlayer player;

  /**
   * While true, show schedules no auto-hide, hide does nothing, and refresh won't pull focus to
   * play.
   */
  private boolean menuOpen;

  /**
   * Set during a timeline drag so refresh leaves the position and clock alone and show schedules
   * no auto-hide.
   */
  private boolean scrubbing;

  /**
   * Set by hideForBack and cleared only by show; while set, refresh returns early, so pausing
   * won't bring the overlay back.
   */
  private boolean backHidden;

  /**
   * While true, show returns at once and refresh does nothing, keeping the overlay GONE.
   */
  private boolean suspended;
  // Most recently focused control; it becomes DPAD_DOWN's explicit target.
  private Button last;
  /**
   * Optional view that DPAD_UP from the timeline prefers over back while it is visible.
   */
  private View skipTarget;

  private final Runnable
      hide =
      () -> {
        // The conditions are checked again when the runnable fires, because playback or the menu
        // may change during the 5 s delay.
        if (player != null
            && player.isPlaying()
            && !menuOpen) {

          setVisibility(GONE);
        }
      };

  private final Runnable tick =
      new Runnable() {
        @Override
        public void run() {
          if (player == null) return;

          refresh();

          // Reschedules itself until the player is null; bind and dispose remove it, so only one
          // loop runs at a time.
          handler.postDelayed(
              this,
              500);
        }
      };

  TvPlayerControls(
      Context c,
      String title,
      Actions actions) {

    super(c);

    setId(R.id.native_player_controls);

    // Forced left-to-right so the button order and arrow glyphs don't mirror in RTL locales.
    setLayoutDirection(
        View.LAYOUT_DIRECTION_LTR);

    LinearLayout top =
        TvUi.row(c);

    top.setPadding(
        dp(28),
        dp(14),
        dp(28),
        dp(14));

    top.setBackground(
        TvUi.gradient(
            GradientDrawable.Orientation
                .TOP_BOTTOM,
            0xf0090b10,
            0x00090b10));

    addView(
        top,
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams
                .MATCH_PARENT,
            dp(82),
            Gravity.TOP));

    back =
        TvUi.nav(
            c,
            "‹  "
                + TvUi.label(
                c,
                "back"),
            "Back to title",
            actions::back);

    back.setId(
        R.id.native_player_back);

    top.addView(
        back,
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams
                .WRAP_CONTENT,
            dp(44)));

    TvUi.margin(
        back,
        18);

    heading =
        TvUi.text(
            c,
            title,
            19,
            TvUi.INK);

    TvUi.single(heading);

    heading.setTypeface(
        null,
        Typeface.BOLD);

    top.addView(
        heading,
        new LinearLayout.LayoutParams(
            0,
            dp(44),
            1f));

    LinearLayout bottom =
        TvUi.column(c);

    bottom.setPadding(
        dp(30),
        dp(24),
        dp(30),
        dp(18));

    bottom.setBackground(
        TvUi.gradient(
            GradientDrawable.Orientation
                .TOP_BOTTOM,
            0x00090b10,
            0xe6090b10,
            0xff090b10));

    addView(
        bottom,
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams
                .MATCH_PARENT,
            dp(152),
            Gravity.BOTTOM));

    clock =
        TvUi.text(
            c,
            "0:00 / 0:00",
            12,
            TvUi.MUTED);

    clock.setGravity(
        Gravity.RIGHT);

    bottom.addView(
        clock,
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams
                .MATCH_PARENT,
            dp(20)));

    timeline =
        new DefaultTimeBar(c);

    timeline.setId(
        R.id.native_timeline);

    timeline.setFocusable(true);

    // Each left or right key on the focused timeline moves 10 000 ms.
    timeline.setKeyTimeIncrement(
        10_000);

    timeline.setPlayedColor(
        TvUi.GOLD);

    timeline.setScrubberColor(
        TvUi.INK);

    timeline.setBufferedColor(
        0x77ffffff);

    timeline.setUnplayedColor(
        0x44ffffff);

    timeline.setContentDescription(
        "Playback timeline");

    bottom.addView(
        timeline,
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams
                .MATCH_PARENT,
            dp(36)));

    LinearLayout controls =
        TvUi.row(c);

    bottom.addView(
        controls,
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams
                .MATCH_PARENT,
            dp(46)));
    // The null check is needed because buttons can be pressed before bind supplies a player.
    add(
        controls,
        "↶ 10",
        "Seek back 10 seconds",
        R.id.native_player_rewind,
        () -> {
          if (player != null) {
            player.seekBack();
          }
        });

    play =
        add(
            controls,
            "Ⅱ",
            "Pause",
            R.id.native_player_play,
            () -> {
              if (player != null) {
                // Toggles on playWhenReady rather than isPlaying, so a player that is buffering
                // but meant to play gets paused. The refresh call then updates the label at once
                // instead of waiting for the next tick.
                if (player.getPlayWhenReady()) {
                  player.pause();
                } else {
                  player.play();
                }
              }
              refresh();
            });

    play.setTextSize(20);

    play.setMinWidth(dp(54));

    play.setMinimumWidth(
        dp(54));

    add(
        controls,
        "10 ↷",
        "Seek forward 10 seconds",
        R.id.native_player_forward,
        () -> {
          if (player != null) {
            player.seekForward();
          }
        });

    previous =
        add(
            controls,
            "|◀",
            "Previous episode",
            View.generateViewId(),
            actions::previous);

    next =
        add(
            controls,
            "▶|",
            "Next episode",
            View.generateViewId(),
            actions::next);

    // The weighted spacer takes the free width, pushing the buttons added after it to the right
    // end.
    View spacer =
        new View(c);

    controls.addView(
        spacer,
        new LinearLayout.LayoutParams(
            0,
            1,
            1f));

    episodes =
        add(
            controls,
            TvUi.label(
                c,
                "episodes"),
            "Choose episode",
            R.id.native_player_episodes,
            actions::episodes);

    add(
        controls,
        TvUi.label(
            c,
            "sources"),
            "Choose audio or source",
            R.id.native_player_audio,
            actions::sources);

    add(
        controls,
        TvUi.label(
            c,
            "quality"),
            "Choose video quality",
            R.id.native_player_quality,
            actions::quality);

    add(
        controls,
        "CC",
        "Choose subtitles",
        R.id.native_player_subtitles,
        actions::subtitles);

    speed =
        add(
            controls,
            "1×",
            "Choose playback speed",
            R.id.native_player_speed,
            actions::speed);

    // last starts at play so DPAD_DOWN from the timeline has a target before any button has been
    // focused; linkButtons must run after every button is added.
    last = play;
    linkButtons();

    // Back only lets focus move down to the timeline.
    back.setNextFocusLeftId(back.getId());
    back.setNextFocusRightId(back.getId());
    back.setNextFocusUpId(back.getId());
    back.setNextFocusDownId(timeline.getId());
    // Up and down are consumed here; other keys return false so DefaultTimeBar still handles left
    // and right seeking.
    timeline.setOnKeyListener((view, key, event) -> {
      if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
      if (key == KeyEvent.KEYCODE_DPAD_UP) {
        if (skipTarget != null && skipTarget.getVisibility() == VISIBLE) {
          skipTarget.requestFocus();
        } else {
          back.requestFocus();
        }
        return true;
      }
      // Falls back to play when the last focused button has been made GONE.
      if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
        (last != null && last.getVisibility() == VISIBLE ? last : play).requestFocus();
        return true;
      }
      return false;
    });

    timeline.addListener(
        new TimeBar.OnScrubListener() {
          @Override
          public void onScrubStart(
              TimeBar bar,
              long pos) {

            // Cancelling the pending hide keeps the overlay up while the user drags.
            scrubbing = true;

            handler.removeCallbacks(
                hide);
          }

          @Override
          public void onScrubMove(
              TimeBar bar,
              long pos) {

            updateClock(pos);
          }

          @Override
          public void onScrubStop(
              TimeBar bar,
              long pos,
              boolean cancelled) {

            scrubbing = false;

            // A cancelled scrub leaves the player where it was, and the next refresh puts the bar
            // back at the real position.
            if (!cancelled
                && player != null) {

              player.seekTo(pos);
            }

            // Restarts the auto-hide timer without moving focus.
            show(false);
          }
        });
  }

  private int dp(int v) {
    return TvUi.dp(getContext(), v);
  }

  private Button add(
      LinearLayout parent,
      String title,
      String description,
      int id,
      Runnable action) {

    // The wrapper calls show(false) after every action, so any press keeps the overlay up and
    // restarts the timer.
    Button b =
        TvUi.button(
            getContext(),
            title,
            description,
            () -> {
              action.run();

              show(false);
            });

    b.setId(id);

    b.setTextSize(13);
    b.setMinWidth(0);
    b.setMinimumWidth(0);
    b.setSingleLine(true);
    b.setPadding(dp(10), dp(5), dp(10), dp(5));

    // Recording the focused button here makes it the target of DPAD_DOWN from the timeline.
    b.setOnFocusChangeListener(
        (v, focus) -> {
          if (focus) {
            last = b;
            show(false);
          }
        });

    parent.addView(
        b,
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams
                .WRAP_CONTENT,
            dp(42)));

    TvUi.margin(
        b,
        4);

    // Creation order in this list is the left-to-right focus order used by linkButtons.
    buttons.add(b);

    return b;
  }
  private void linkButtons() {
    List<Button> visible = new ArrayList<>();
    // Only visible buttons are chained, so GONE episode buttons are skipped. Each end points to
    // itself and down points to itself, so focus can leave the row only by going up.
    for (Button b : buttons) if (b.getVisibility() == VISIBLE) visible.add(b);
    for (int i = 0; i < visible.size(); i++) {
      Button b = visible.get(i);
      b.setNextFocusLeftId(visible.get(Math.max(0, i - 1)).getId());
      b.setNextFocusRightId(visible.get(Math.min(visible.size() - 1, i + 1)).getId());
      b.setNextFocusUpId(timeline.getId());
      b.setNextFocusDownId(b.getId());
    }
  }
  void setEpisodes(
      boolean previous,
      boolean next,
      boolean list) {

    this.previous.setVisibility(
        previous
            ? VISIBLE
            : GONE);

    this.next.setVisibility(
        next
            ? VISIBLE
            : GONE);

    episodes.setVisibility(
        list
            ? VISIBLE
            : GONE);
    // Relinking is required after visibility changes; otherwise neighbours would still point at
    // GONE buttons.
    linkButtons();
  }

  void setTitle(String title) {
    heading.setText(title);
  }
  /**
   * v must be non-null. This places it between back and the timeline in the vertical chain and
   * blocks sideways moves away from it.
   */
  void setSkipTarget(View v) {
    skipTarget = v;
    v.setNextFocusDownId(timeline.getId());
    v.setNextFocusUpId(back.getId());
    v.setNextFocusLeftId(v.getId());
    v.setNextFocusRightId(v.getId());
  }
  void setSuspended(boolean suspend) {
    suspended = suspend;
    if (suspend) {
      handler.removeCallbacks(hide);
      setVisibility(GONE);
    } else {
      // Leaving suspension shows the overlay and moves focus to play.
      show(true);
    }
  }


  void bind(ExoPlayer value) {
    player = value;

    // Removing tick first prevents a rebind from starting a second loop; binding null also cancels
    // the pending hide.
    handler.removeCallbacks(tick);

    if (value != null) {
      handler.post(tick);
      show(true);
    } else {
      handler.removeCallbacks(hide);
    }
  }

  void setMenuOpen(boolean open) {
    menuOpen = open;

    if (open) {
      handler.removeCallbacks(
          hide);
    } else {
      show(false);
    }
  }

  void show(boolean focus) {
    // Clearing backHidden here is the only way refresh resumes after hideForBack.
    if (suspended) return;
    backHidden = false;

    setVisibility(VISIBLE);

    handler.removeCallbacks(
        hide);

    if (focus) {
      // Focus is requested before the hide check, so focusing play never blocks the timer from
      // being scheduled.
      play.requestFocus();
    }

    if (player != null
        && player.isPlaying()
        && !menuOpen
        && !scrubbing) {

      handler.postDelayed(
          hide,
          5_000);
    }
  }

  void hideForBack() {
    // Unlike the timed hide, this flag keeps the overlay GONE even while paused, until show is
    // called.
    backHidden = true;

    handler.removeCallbacks(
        hide);

    setVisibility(GONE);
  }

  boolean backHidden() {
    return backHidden;
  }

  boolean visible() {
    return getVisibility() == VISIBLE;
  }

  void refresh() {
    if (player == null) return;
    // Returns early for the same reason as backHidden: refresh would otherwise make a paused
    // overlay visible again.
    if (suspended || backHidden) return;

    boolean playing =
        player.getPlayWhenReady();

    // Paused while hidden: reveal the controls and focus play.
    boolean show =
        !playing
            && getVisibility()
            != VISIBLE;

    play.setText(
        playing
            ? "Ⅱ"
            : "▶");

    play.setContentDescription(
        playing
            ? "Pause"
            : "Play");

    // Trailing zeros and then a bare dot are stripped: 1.0 becomes "1.00", then "1.", then "1×",
    // and 1.5 becomes "1.5×", while 0.25 stays "0.25×".
    speed.setText(
        String.format(
            Locale.ROOT,
            "%.2f",
            player.getPlaybackParameters()
                .speed
        )
            .replaceAll(
                "0+$",
                "")
            .replaceAll(
                "\\.$",
                "")
            + "×");

    long duration =
        player.getDuration();

    // A non-positive duration, such as C.TIME_UNSET before media is prepared, is passed to the bar
    // as unknown.
    timeline.setDuration(
        duration > 0
            ? duration
            : C.TIME_UNSET);

    if (!scrubbing) {
      timeline.setPosition(
          player
              .getCurrentPosition());

      updateClock(
          player
              .getCurrentPosition());
    }

    timeline.setBufferedPosition(
        player
            .getBufferedPosition());

    // While paused the overlay stays visible with no pending hide, but focus moves to play only if
    // the overlay was hidden before this pass.
    if (!playing) {
      handler.removeCallbacks(hide);
      setVisibility(VISIBLE);
      if (show && !menuOpen) play.requestFocus();
    }
  }

  private void updateClock(
      long position) {

    // With no player or a negative duration, the total shows as 0:00.
    long duration =
        player == null
            ? 0
            : player.getDuration();

    clock.setText(
        time(position)
            + "  /  "
            + time(
            Math.max(
                0,
                duration)));
  }

  /**
   * Hours appear only from 3600 s: 3 725 000 ms gives "1:02:05", 65 000 ms gives "1:05", and
   * negative input gives "0:00".
   */
  private String time(long ms) {
    long total =
        Math.max(
            0,
            ms / 1000);

    return total >= 3_600
        ? String.format(
        Locale.ROOT,
        "%d:%02d:%02d",
        total / 3_600,
        total / 60 % 60,
        total % 60)
        : String.format(
        Locale.ROOT,
        "%d:%02d",
        total / 60,
        total % 60);
  }

  void dispose() {
    // Removes both the tick loop and any pending hide; with player set to null, a stray tick would
    // also stop at once.
    handler.removeCallbacksAndMessages(
        null);

    player = null;
  }
}
