/*
 * Plays one catalogue media item full-screen on a TV with ExoPlayer and resumes from its saved
 * source and position; embedded YouTube items go to YouTubePlayerActivity, and items with no
 * sources get a dialog that opens the provider instead. onCreate reads the media JSON and settings
 * from the intent or the saved state. onStart builds the player through createPlayer, which calls
 * playSource. playSource either resolves an AparatSource.dynamic source through loadAparat or goes
 * straight to playUri. Playback errors pass through recoverAparat before the error panel appears.
 * Progress goes to SharedPreferences from a five-second checkpoint and on pause, release, and
 * source or episode changes, and the player exists only between onStart and onStop.
 */
package watch.yama.tv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.session.MediaSession;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public final class PlayerActivity extends AppCompatActivity {
    /**
     * Current item; playEpisode replaces it, and the loadAparat callbacks compare it by identity
     * to drop results for an item no longer shown.
     */
    private Catalogue.Media media;
    private Catalogue.Title parent;
    /**
     * Suffix for the title-level preference keys and the extra passed on to YouTubePlayerActivity;
     * it can be null if the intent carried no parent.
     */
    private String parentId;
    /**
     * Index into media.sources, clamped to the valid range; with an empty list it clamps to 0, so
     * users check sources.isEmpty() before indexing.
     */
    private int sourceIndex;
    /**
     * Resume point used while no media item is loaded; playSource, onPause and releasePlayer keep
     * it current, so a rebuilt player starts where the last one stopped.
     */
    private long startPosition;
    /**
     * Wanted play-when-ready state kept across pause, stop and recreation; playUri only applies it
     * while the activity is in the foreground.
     */
    private boolean startPlaying = true;
    private boolean qaSample;
    private ExoPlayer player;
    private MediaSession session;
    /**
     * Resolver and recovery policy for dynamic sources; playSource resets both for each new
     * source.
     */
    private final AparatResolver aparatResolver = new AparatResolver();
    private final AparatRecovery aparatRecovery = new AparatRecovery();
    /**
     * MP4 URL from the last resolved dynamic stream, empty when none is known; loadAparat and
     * recoverAparat use it as the fallback.
     */
    private String aparatFallback = "";
    /**
     * True while the current dynamic source plays its MP4 stream rather than HLS.
     */
    private boolean aparatMp4;
    private PlayerView video;
    private ProgressBar buffering;
    private FrameLayout root;
    private Button next, previous, skip;
    private TvPlayerControls controls;
    private LinearLayout errorPanel;
    private SharedPreferences prefs;
    /**
     * Set by onRenderedFirstFrame and cleared by playUri, so the accessibility description reads
     * "Paused" until video has actually rendered.
     */
    private boolean firstFrame;
    /**
     * True only between onResume and onPause.
     */
    private boolean foreground;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Saves progress and refreshes the skip button every 5000 ms on the main looper; it stops
     * rescheduling once player is null, and releasePlayer also removes it.
     */
    private final Runnable checkpoint = new Runnable() {
        @Override
        public void run() {
            if (player == null) return;
            saveProgress();
            updateSkip();
            handler.postDelayed(this, 5000);
        }
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Holds per-media source choice and progress, playback speed, locale, and per-title
        // progress and last-played entries.
        prefs = getSharedPreferences("native-tv", MODE_PRIVATE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // Saved state takes precedence over the intent when the activity is recreated; if reading
        // the media fails, the activity closes before any view is built.
        try {
            media = new Catalogue.Media(new JSONObject(
                state == null
                    ? getIntent().getStringExtra("media")
                    : state.getString("media")));
        }
        catch (Exception ignored) {
            finish();
            return;
        }
        parentId = state == null
            ? getIntent().getStringExtra("parent")
            : state.getString("parent");
        // Parent comes from the shared catalogue; when that catalogue is null or the id is
        // unknown, episode navigation is disabled and the audio language falls back to the stored
        // locale.
        parent = NativeApp.catalogue == null ? null : NativeApp.catalogue.find(parentId);
        // Embedded YouTube media is handed off before any view or player exists.
        if (YouTubeSource.embedded(media)) {
            startActivity(new Intent(this, YouTubePlayerActivity.class)
                .putExtra("media", media.json.toString())
                .putExtra("parent", parentId));
            finish();
            return;
        }
        // The bundled sample is only honoured in debuggable builds.
        qaSample = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
            && getIntent().getBooleanExtra("qa_sample", false);
        // Clamp example: 3 sources and a stored index of 5 give min(2, 5) = 2; an empty list gives
        // min(-1, x) = -1, then max(0, -1) = 0.
        sourceIndex = Math.max(0, Math.min(media.sources.size() - 1,
            state == null ? prefs.getInt("source:" + media.id, 0)
                : state.getInt("source", 0)));
        // A fresh launch resumes from the saved progress of the chosen source; a recreation uses
        // the position it saved itself.
        startPosition = state == null
            ? (media.sources.isEmpty() ? 0
                : prefs.getLong(media.progressKey(media.sources.get(sourceIndex)), 0))
            : state.getLong("position", 0);
        // Playback starts by default unless saved state recorded a pause.
        startPlaying = state == null || state.getBoolean("playing", true);
        root = new FrameLayout(this);
        root.setId(R.id.native_player);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);
        video = new PlayerView(this);
        video.setUseController(false);
        video.setFocusable(false);
        video.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
        // Keeps the last frame on screen while a source or episode switch resets the player.
        video.setKeepContentOnPlayerReset(true);
        root.addView(video, new FrameLayout.LayoutParams(-1, -1));
        buffering = new ProgressBar(this);
        root.addView(buffering, new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.CENTER));
        buildToolbar();
        // The first Back press only hides visible controls and the skip button; with the error
        // panel up or the controls hidden, Back closes the player.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (errorPanel == null && controls != null && controls.visible()) {
                    controls.hideForBack();
                    skip.setVisibility(View.GONE);
                } else {
                    finish();
                }
            }
        });
        // With no sources, onStart never builds a player and the provider dialog is the only
        // content.
        if (media.sources.isEmpty()) {
            buffering.setVisibility(View.GONE);
            showProvider();
        }
    }

    private void buildToolbar() {
        // Each control action routes to a method of this activity, so the controls view needs no
        // access to the player logic.
        controls = new TvPlayerControls(this, media.title, new TvPlayerControls.Actions() {
            public void back() { finish(); }
            public void next() { changeEpisode(1); }
            public void previous() { changeEpisode(-1); }
            public void quality() { chooseQuality(); }
            public void sources() { chooseSource(); }
            public void speed() { chooseSpeed(); }
            public void episodes() { chooseEpisode(); }
            public void subtitles() { chooseSubtitles(); }
        });
        root.addView(controls, new FrameLayout.LayoutParams(-1, -1));
        next = controls.next;
        previous = controls.previous;
        // Skip jumps straight to media.introEnd and reveals the controls.
        skip = TvUi.primary(this, TvUi.copy(this, "Skip intro", "\u067e\u06cc\u0644 \u067e\u0631\u06d0\u0696\u062f\u0626", "رد کردن تیتراژ"), "Skip intro", new Runnable() {
            public void run() {
                if (player != null) {
                    player.seekTo(media.introEnd);
                    controls.show(true);
                }
            }
        });
        skip.setId(R.id.native_player_skip);
        FrameLayout.LayoutParams skipParams = new FrameLayout.LayoutParams(-2, dp(44), Gravity.BOTTOM | Gravity.RIGHT);
        skipParams.setMargins(0, 0, dp(32), dp(164));
        root.addView(skip, skipParams);
        skip.setVisibility(View.GONE);
        controls.setSkipTarget(skip);
        // Sets the initial episode button state; playEpisode calls it again after each switch.
        updateEpisodeButtons();
    }

    private void updateEpisodeButtons() {
        // Previous and next are enabled only when adjacent finds an available episode in that
        // direction; the third flag marks the title as a series.
        controls.setEpisodes(adjacent(-1) != null, adjacent(1) != null,
            parent != null && parent.series());
    }

    private String t(String key) {
        return TvUi.label(this, key);
    }

    /**
     * Remembers the focused view and marks the controls' menu as open; on dismiss, focus goes back
     * there only if that view is still attached and visible.
     */
    private void present(AlertDialog.Builder builder) {
        View origin = getCurrentFocus();
        controls.setMenuOpen(true);
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(value -> {
            controls.setMenuOpen(false);
            if (origin != null && origin.isAttachedToWindow() && origin.getVisibility() == View.VISIBLE)
                origin.requestFocus();
        });
        TvUi.showDialog(dialog);
    }

    private void chooseSpeed() {
        if (player == null) return;
        // rates and labels are parallel arrays, so index i of one matches index i of the other.
        final float[] rates = {.5f, .75f, 1f, 1.25f, 1.5f, 1.75f, 2f};
        String[] labels = {"0.5×", "0.75×", "1×", "1.25×", "1.5×", "1.75×", "2×"};
        // Falls back to 1× (index 2) when the current speed matches no entry; floats are matched
        // within 0.01, so 1.25 selects index 3.
        int selected = 2;
        for (int i = 0; i < rates.length; i++) {
            if (Math.abs(player.getPlaybackParameters().speed - rates[i]) < .01f)
                selected = i;
        }
        present(new AlertDialog.Builder(this)
            .setTitle(TvUi.copy(this, "Playback speed", "د ویډیو چټکتیا", "سرعت پخش"))
            .setSingleChoiceItems(labels, selected, (dialog, which) -> {
                player.setPlaybackSpeed(rates[which]);
                // The stored speed is applied to every new player in createPlayer.
                prefs.edit().putFloat("speed", rates[which]).apply();
                controls.refresh();
                dialog.dismiss();
            }));
    }

    private void chooseEpisode() {
        if (parent == null || !parent.series()) return;
        List<Catalogue.Media> episodes = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        int selected = 0;
        // Only available episodes are listed, and selected is the position in that filtered list;
        // if the current item is not among them, the first entry stays selected.
        for (Catalogue.Media episode : parent.episodes) {
            if (!episode.available()) continue;
            if (episode.id.equals(media.id)) selected = episodes.size();
            episodes.add(episode);
            labels.add(episode.season + " · " + episode.episode + "  " + episode.title);
        }
        present(new AlertDialog.Builder(this)
            .setTitle(t("episodes"))
            .setSingleChoiceItems(labels.toArray(new String[0]), selected, (dialog, which) -> {
                playEpisode(episodes.get(which));
                dialog.dismiss();
            }));
    }

    private void chooseSubtitles() {
        if (player == null) return;
        List<String> labels = new ArrayList<>();
        List<TrackSelectionOverride> options = new ArrayList<>();
        // Index 0 is "Off" with a null override, so options and labels share the same indexes.
        labels.add(TvUi.copy(this, "Off", "بند", "خاموش"));
        options.add(null);
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_TEXT) continue;
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSupported(i)) continue;
                Format format = group.getTrackFormat(i);
                // Label order is track label, then language, then "CC n" with n 1-based within its
                // group, so the fallback names can repeat across groups.
                labels.add(format.label != null ? format.label
                    : format.language != null ? format.language : "CC " + (i + 1));
                options.add(new TrackSelectionOverride(group.getMediaTrackGroup(), i));
            }
        }
        // Only "Off" in the list means the current tracks contain no supported text track.
        if (labels.size() == 1) {
            present(new AlertDialog.Builder(this)
                .setMessage(TvUi.copy(this, "This source has no subtitle tracks.",
                    "دا سرچینه فرعي لیکنې نه لري.", "این منبع زیرنویس ندارد."))
                .setPositiveButton(t("back"), null));
            return;
        }
        present(new AlertDialog.Builder(this)
            .setTitle(TvUi.copy(this, "Subtitles", "فرعي لیکنې", "زیرنویس"))
            .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                // Existing text overrides are cleared first; choice 0 disables text entirely, and
                // any other choice re-enables text and forces that one track.
                TrackSelectionParameters.Builder parameters =
                    player.getTrackSelectionParameters().buildUpon()
                        .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, which == 0);
                if (which > 0) parameters.setOverrideForType(options.get(which));
                player.setTrackSelectionParameters(parameters.build());
            }));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every return from the background because onStop releases the player; nothing is
        // built without sources or when a player already exists.
        if (media == null || media.sources.isEmpty() || player != null) return;
        createPlayer();
    }

    private void createPlayer() {
        // HTTP requests time out after 10 s to connect and 15 s to read.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
            .setUserAgent("Mozilla/5.0 YamaWatchTVNative/0.3.4")
            .setConnectTimeoutMs(10_000)
            .setReadTimeoutMs(15_000);
        DefaultMediaSourceFactory sources = new DefaultMediaSourceFactory(
            new DefaultDataSource.Factory(this, http));
        // Buffers keep 10–40 s of media, start after 1.2 s, resume after a rebuffer at 2.5 s, and
        // stop at 24 MiB because time is not prioritised over size.
        DefaultLoadControl buffers =
            new DefaultLoadControl.Builder()
                .setBufferDurationsMs(10_000, 40_000, 1_200, 2_500)
                .setTargetBufferBytes(24 * 1024 * 1024)
                .setPrioritizeTimeOverSizeThresholds(false)
                .build();
        player = new ExoPlayer.Builder(this)
            .setRenderersFactory(new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true))
            .setMediaSourceFactory(sources)
            .setLoadControl(buffers)
            .setSeekBackIncrementMs(10_000)
            .setSeekForwardIncrementMs(10_000)
            .build();
        // The second argument lets the player handle audio focus itself.
        player.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
        // Pauses when the audio output becomes noisy, for example when headphones are unplugged.
        player.setHandleAudioBecomingNoisy(true);
        // Preferred audio language is the parent's audio, or the stored locale with "ps" as
        // default when there is no parent.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
            .setPreferredAudioLanguage(parent == null ? prefs.getString("locale", "ps")
                : parent.audio).build());
        player.setPlaybackSpeed(prefs.getFloat("speed", 1));
        video.setPlayer(player);
        controls.bind(player);
        // The session exposes the player to system media controls; releasePlayer releases it
        // before the player.
        session = new MediaSession.Builder(this, player).build();
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int playbackState) {
                buffering.setVisibility(playbackState == Player.STATE_BUFFERING
                    ? View.VISIBLE : View.GONE);
                // Ready playback clears any error panel left from a retry and rechecks the skip
                // button.
                if (playbackState == Player.STATE_READY) {
                    hideError();
                    updateSkip();
                }
                // At the end, progress is saved, which resets it to 0 if it counts as complete,
                // and focus moves to Next when a next episode exists.
                if (playbackState == Player.STATE_ENDED) {
                    saveProgress();
                    controls.show(false);
                    if (adjacent(1) != null) next.requestFocus();
                }
            }
            @Override public void onRenderedFirstFrame() {
                firstFrame = true;
                updatePlaybackDescription();
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // The screen stays on only while media is actually playing.
                root.setKeepScreenOn(isPlaying);
                controls.refresh();
                if (!controls.backHidden()) controls.show(false);
                updatePlaybackDescription();
            }
            @Override public void onPlayerError(PlaybackException error) {
                buffering.setVisibility(View.GONE);
                root.setContentDescription("Playback error");
                // Dynamic sources get a recovery attempt first; the error panel appears only when
                // recoverAparat declines.
                if (!recoverAparat()) showError();
            }
        });
        playSource(startPosition);
        // Removing before posting keeps exactly one checkpoint loop running, even after
        // playEpisode rebuilds the player.
        handler.removeCallbacks(checkpoint);
        handler.post(checkpoint);
    }

    private long currentPosition() {
        // Before any item is loaded, or after release, this returns the pending resume point
        // instead of the player's 0.
        return player == null || player.getMediaItemCount() == 0
            ? startPosition : player.getCurrentPosition();
    }

    private void updatePlaybackDescription() {
        if (player != null) root.setContentDescription((firstFrame && player.isPlaying() ? "Playing: " : "Paused: ")
            + media.title);
    }

    /**
     * The debug sample never goes through the resolver, whatever the source says.
     */
    private boolean isAparat() {
        return !qaSample && !media.sources.isEmpty()
            && AparatSource.dynamic(media.sources.get(sourceIndex));
    }

    private void playSource(long position) {
        if (player == null || media.sources.isEmpty()) return;
        startPosition = position;
        // Cancels any pending resolution and clears the fallback and recovery state, so a previous
        // source's MP4 or retry count is never reused.
        aparatResolver.cancel();
        aparatRecovery.reset();
        aparatFallback = "";
        aparatMp4 = false;
        if (isAparat()) {
            loadAparat(position, false);
            return;
        }
        Catalogue.Source source = media.sources.get(sourceIndex);
        playUri(source.url, source.format, position);
    }

    private void loadAparat(long position, boolean preferMp4) {
        if (player == null) return;
        hideError();
        buffering.setVisibility(View.VISIBLE);
        root.setContentDescription("Loading: " + media.title);
        // Captured so the callbacks can tell whether the user changed episode or source while
        // resolution was pending; the identity checks then discard the stale result.
        Catalogue.Media requestedMedia = media;
        Catalogue.Source source = media.sources.get(sourceIndex);
        aparatResolver.resolve(source.url, new AparatResolver.Result() {
            @Override
            public void loaded(AparatSource.Stream stream) {
                if (player == null || media != requestedMedia
                    || media.sources.get(sourceIndex) != source) return;
                // HLS wins unless MP4 was requested or no HLS URL came back; if both URLs are
                // empty, the error panel is shown.
                aparatFallback = stream.mp4;
                aparatMp4 = preferMp4 || stream.hls.isEmpty();
                String url = aparatMp4 ? stream.mp4 : stream.hls;
                if (url.isEmpty()) showError();
                else playUri(url, aparatMp4 ? "mp4" : "hls", position);
            }
            @Override
            public void failed() {
                if (player == null || media != requestedMedia
                    || media.sources.get(sourceIndex) != source) return;
                buffering.setVisibility(View.GONE);
                // playSource cleared aparatFallback, so a first resolution that fails goes
                // straight to the error; the MP4 fallback applies only to a refresh started by
                // recoverAparat after an earlier success.
                if (!preferMp4 && !aparatFallback.isEmpty()) {
                    aparatMp4 = true;
                    playUri(aparatFallback, "mp4", position);
                } else {
                    root.setContentDescription("Playback unavailable");
                    showError();
                }
            }
        });
    }

    private boolean recoverAparat() {
        if (!isAparat() || player == null) return false;
        long position = player.getCurrentPosition();
        // AparatRecovery decides from whether MP4 is already in use and whether a fallback exists;
        // REFRESH re-resolves at the current position with the same stream preference, and
        // FALLBACK switches to the stored MP4.
        int recovery = aparatRecovery.next(aparatMp4, !aparatFallback.isEmpty());
        if (recovery == AparatRecovery.REFRESH) {
            loadAparat(position, aparatMp4);
            return true;
        }
        if (recovery == AparatRecovery.FALLBACK) {
            aparatMp4 = true;
            playUri(aparatFallback, "mp4", position);
            return true;
        }
        return false;
    }

    private void playUri(String url, String format, long position) {
        if (player == null) return;
        firstFrame = false;
        hideError();
        buffering.setVisibility(View.VISIBLE);
        Uri uri = Uri.parse(url);
        // In the debug sample, the bundled raw resource replaces the URL and loops; if the
        // resource is missing, the real URL plays.
        if (qaSample) {
            int raw = getResources().getIdentifier("native_sample", "raw", getPackageName());
            if (raw != 0) {
                uri = Uri.parse("android.resource://" + getPackageName() + "/" + raw);
                player.setRepeatMode(Player.REPEAT_MODE_ONE);
            }
        }
        MediaItem.Builder item = new MediaItem.Builder().setUri(uri).setMediaId(media.id)
            .setMediaMetadata(new MediaMetadata.Builder().setTitle(media.title).build());
        if (qaSample || "mp4".equals(format)) item.setMimeType(MimeTypes.VIDEO_MP4);
        else if ("hls".equals(format)) item.setMimeType(MimeTypes.APPLICATION_M3U8);
        else if (url.toLowerCase(Locale.ROOT).split("\\?")[0].endsWith(".mpd"))
            item.setMimeType(MimeTypes.APPLICATION_MPD);
        // Negative start positions are clamped to 0.
        player.setMediaItem(item.build(), Math.max(0, position));
        player.prepare();
        // When called from onStart, foreground is still false, so onResume is what starts
        // playback.
        player.setPlayWhenReady(startPlaying && foreground);
        if (!controls.backHidden()) {
            controls.show(true);
            controls.show(false);
        }
        // Stores the chosen source for this media; trailers never become the title's last-played
        // item.
        SharedPreferences.Editor editor = prefs.edit().putInt("source:" + media.id, sourceIndex);
        if (!media.trailer) editor.putString("lastMedia:" + parentId, media.id);
        editor.apply();
    }

    private void chooseSource() {
        if (player == null) return;
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        // Source entries appear only when there are two or more sources; "Automatic audio" and the
        // individual audio tracks of the current stream always follow.
        for (int i = 0; i < media.sources.size(); i++) {
            final int index = i;
            if (media.sources.size() > 1) {
                labels.add(media.sources.get(i).label() + (i == sourceIndex ? "  ✓" : ""));
                actions.add(() -> {
                    // Picking the current source does nothing.
                    if (index == sourceIndex) return;
                    Catalogue.Source current = media.sources.get(sourceIndex);
                    Catalogue.Source selected = media.sources.get(index);
                    long position = player.getCurrentPosition();
                    // Progress is saved before sourceIndex changes, because saveProgress keys on
                    // the current source.
                    saveProgress();
                    sourceIndex = index;
                    // With the same language, playback continues at the same moment; otherwise it
                    // resumes from the new source's own saved progress.
                    boolean sameLanguage = sourceLanguage(current).equals(sourceLanguage(selected));
                    // The new source keeps the current play or pause state.
                    startPlaying = player.getPlayWhenReady();
                    playSource(sameLanguage ? position
                        : prefs.getLong(media.progressKey(selected), 0));
                });
            }
        }
        labels.add(TvUi.copy(this, "Automatic audio", "اتومات غږ", "صدای خودکار"));
        actions.add(() -> player.setTrackSelectionParameters(
            player.getTrackSelectionParameters().buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO).build()));
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_AUDIO) continue;
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSupported(i)) continue;
                Format format = group.getTrackFormat(i);
                TrackSelectionOverride option = new TrackSelectionOverride(
                    group.getMediaTrackGroup(), i);
                labels.add(format.label != null ? format.label
                    : format.language != null ? format.language : "Audio " + (i + 1));
                actions.add(() -> player.setTrackSelectionParameters(
                    player.getTrackSelectionParameters().buildUpon()
                        .setOverrideForType(option).build()));
            }
        }
        present(new AlertDialog.Builder(this)
            .setTitle(t("sources"))
            .setItems(labels.toArray(new String[0]), (dialog, which) -> actions.get(which).run()));
    }

    private String sourceLanguage(Catalogue.Source source) {
        // A source without its own language uses the parent's audio, and both pass through
        // Catalogue.language before comparison.
        return Catalogue.language(source.language.isEmpty() && parent != null
            ? parent.audio : source.language);
    }

    private void chooseQuality() {
        if (player == null) return;
        List<String> labels = new ArrayList<>();
        labels.add(TvUi.copy(this, "Auto", "اتومات", "خودکار"));
        List<TrackSelectionOverride> overrides = new ArrayList<>();
        overrides.add(null);
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSupported(i)) continue;
                Format format = group.getTrackFormat(i);
                // Tracks without a known height are not offered; a 720-high track at 2,500,000
                // bit/s reads "720p · 2500 kb/s".
                if (format.height <= 0) continue;
                labels.add(format.height + "p"
                    + (format.bitrate > 0 ? " · " + (format.bitrate / 1000) + " kb/s" : ""));
                overrides.add(new TrackSelectionOverride(group.getMediaTrackGroup(), i));
            }
        }
        // Only "Auto" in the list means there is no selectable video track.
        if (labels.size() == 1) {
            present(new AlertDialog.Builder(this)
                .setMessage(TvUi.copy(this,
                    "This source offers one video quality. Other versions may be available under Audio / source.",
                    "\u062f\u0627 \u0633\u0631\u0686\u06cc\u0646\u0647 \u06cc\u0648 \u06a9\u06cc\u0641\u06cc\u062a \u0644\u0631\u064a. \u0646\u0648\u0631\u06d0 \u0646\u0633\u062e\u06d0 \u062f \u063a\u0696 / \u0633\u0631\u0686\u06cc\u0646\u06d0 \u0644\u0647 \u0628\u0631\u062e\u06d0 \u0648\u06ab\u0648\u0631\u0626.",
                    "این منبع یک کیفیت دارد. نسخه‌های دیگر را در صدا / منبع بررسی کنید."))
                .setPositiveButton(t("back"), null));
            return;
        }
        present(new AlertDialog.Builder(this)
            .setTitle(t("quality"))
            .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                TrackSelectionParameters.Builder parameters =
                    player.getTrackSelectionParameters().buildUpon()
                        .clearOverridesOfType(C.TRACK_TYPE_VIDEO);
                // "Auto" only clears the video overrides, which returns the choice to the track
                // selector.
                if (which > 0) parameters.setOverrideForType(overrides.get(which));
                player.setTrackSelectionParameters(parameters.build());
            }));
    }

    /**
     * Finds the current item by id in parent.episodes, then steps in the given direction past
     * unavailable entries; with [A, B unavailable, C] and current A, direction 1 returns C.
     */
    private Catalogue.Media adjacent(int direction) {
        if (parent == null || !parent.series()) return null;
        int index = -1;
        for (int i = 0; i < parent.episodes.size(); i++)
            if (parent.episodes.get(i).id.equals(media.id)) {
                index = i;
                break;
            }
        // Returns null when the current item is not among the parent's episodes.
        if (index < 0) return null;
        for (int i = index + direction; i >= 0 && i < parent.episodes.size(); i += direction)
            if (parent.episodes.get(i).available()) return parent.episodes.get(i);
        return null;
    }

    private void changeEpisode(int direction) {
        Catalogue.Media episode = adjacent(direction);
        if (episode != null) playEpisode(episode);
    }

    private void playEpisode(Catalogue.Media episode) {
        // A YouTube episode saves progress, releases the player, and is handed to
        // YouTubePlayerActivity.
        if (YouTubeSource.embedded(episode)) {
            saveProgress(); releasePlayer();
            startActivity(new Intent(this, YouTubePlayerActivity.class)
                .putExtra("media", episode.json.toString()).putExtra("parent", parentId));
            finish();
            return;
        }
        // Progress is saved before media changes, because the progress keys derive from media.
        saveProgress();
        media = episode;
        sourceIndex = Math.max(0, Math.min(media.sources.size() - 1,
            prefs.getInt("source:" + media.id, 0)));
        controls.setTitle(media.title);
        updateEpisodeButtons();
        startPlaying = true;
        // An episode without sources releases the player and shows the provider dialog; if the
        // player was released earlier, a new one is built.
        if (media.sources.isEmpty()) {
            releasePlayer();
            showProvider();
        } else if (player == null) {
            createPlayer();
        }
        else playSource(prefs.getLong(media.progressKey(media.sources.get(sourceIndex)), 0));
    }

    /**
     * The skip button shows only with no error panel, controls not hidden by Back, a positive
     * introEnd, and a position before it; introEnd 90000 and position 30000 shows it.
     */
    private void updateSkip() {
        if (player == null || skip == null) return;
        boolean show = errorPanel == null && !controls.backHidden() && media.introEnd > 0
            && player.getCurrentPosition() < media.introEnd;
        // Before hiding a focused skip button, showing the controls gives focus somewhere visible.
        if (!show && skip.hasFocus()) controls.show(true);
        skip.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void saveProgress() {
        // Nothing is saved until a timeline exists, so a stalled load never overwrites stored
        // progress with 0.
        if (player == null || media.sources.isEmpty() || player.getCurrentTimeline().isEmpty())
            return;
        long position = player.getCurrentPosition();
        long duration = player.getDuration();
        // A completed item stores position 0, so the next play starts from the beginning.
        boolean complete = PlaybackProgress.completed(position, duration);
        SharedPreferences.Editor editor = prefs.edit()
            .putLong(media.progressKey(media.sources.get(sourceIndex)), complete ? 0 : position)
            .putBoolean("mediaCompleted:" + media.id, complete)
            .putFloat("speed", player.getPlaybackParameters().speed);
        // getDuration is negative while unknown, so it is clamped to 0; the title counts as
        // completed only when this item is complete and no later available episode exists.
        if (!media.trailer) editor.putLong("titleDuration:" + parentId, Math.max(0, duration))
            .putLong("titleProgress:" + parentId, position)
            .putBoolean("completed:" + parentId, complete && adjacent(1) == null)
            .putString("lastMedia:" + parentId, media.id);
        editor.apply();
    }

    private void showError() {
        buffering.setVisibility(View.GONE);
        // Removes any existing panel first, so at most one error panel is attached at a time.
        hideError();
        skip.setVisibility(View.GONE);
        controls.setSuspended(true);
        errorPanel = TvUi.column(this);
        errorPanel.setGravity(Gravity.CENTER);
        errorPanel.setPadding(dp(30), dp(24), dp(30), dp(24));
        errorPanel.setBackground(TvUi.shape(this, TvUi.PANEL, 0));
        TextView text = TvUi.text(this, TvUi.copy(this,
            "This video could not load. Retry or choose another source.",
            "\u0648\u06cc\u0689\u06cc\u0648 \u067e\u0648\u0631\u062a\u0647 \u0646\u0647 \u0634\u0648\u0647. \u0628\u06cc\u0627 \u0647\u0685\u0647 \u0648\u06a9\u0693\u0626 \u06cc\u0627 \u0628\u0644\u0647 \u0633\u0631\u0686\u06cc\u0646\u0647 \u0648\u067c\u0627\u06a9\u0626.",
            "ویدیو بارگیری نشد. دوباره تلاش کنید یا منبع دیگری انتخاب کنید."),
            20, TvUi.INK);
        text.setGravity(Gravity.CENTER);
        errorPanel.addView(text);
        Button retry = TvUi.button(this, t("retry"), "Retry playback", () -> {
            if (player != null) {
                startPlaying = true;
                // Dynamic sources re-run playSource, which resolves the stream again at the
                // current or pending position; other sources re-prepare the same item.
                if (isAparat()) {
                    playSource(player.getMediaItemCount() > 0
                        ? player.getCurrentPosition() : startPosition);
                } else {
                    player.prepare();
                    player.play();
                    hideError();
                }
            }
        });
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(-2, dp(46));
        retryParams.topMargin = dp(18);
        errorPanel.addView(retry, retryParams);
        // The source picker button appears only when there is another source to switch to.
        if (media.sources.size() > 1)
            errorPanel.addView(TvUi.button(this, t("sources"), "Choose another source",
                this::chooseSource), new LinearLayout.LayoutParams(-2, dp(46)));
        errorPanel.addView(TvUi.button(this, t("back"), "Back to title", this::finish),
            new LinearLayout.LayoutParams(-2, dp(46)));
        root.addView(errorPanel, new FrameLayout.LayoutParams(dp(560), -2, Gravity.CENTER));
        // Focus goes to Retry so the D-pad lands on the panel.
        retry.requestFocus();
    }

    private void hideError() {
        // Does nothing when no panel is shown; otherwise it removes the panel and unsuspends the
        // controls.
        if (errorPanel == null) return;
        root.removeView(errorPanel);
        errorPanel = null;
        if (controls != null) controls.setSuspended(false);
    }

    private void showProvider() {
        // Every path out of this dialog finishes the activity: open, back, or cancel.
        String name = "youtube".equals(media.provider) ? "YouTube"
            : TvUi.copy(this, "provider", "خپرونکی", "ارائه‌دهنده");
        TvUi.showDialog(new AlertDialog.Builder(this)
            .setTitle(media.title)
            .setMessage(TvUi.copy(this, "This title is available through " + name
                    + ". Open its app to watch.",
                "دا اثر د " + name + " له لارې شته. د کتلو لپاره یې اپ پرانیزئ.",
                "این اثر از طریق " + name + " در دسترس است. برای تماشا \u0628\u0631\u0646\u0627\u0645\u0647\u0654 آن را باز کنید."))
            .setPositiveButton(TvUi.copy(this, "Open " + name, name + " \u067e\u0631\u0627\u0646\u06cc\u0632\u0626",
                    "باز کردن " + name), (dialog, which) -> {
                try {
                    Uri uri = Uri.parse(media.embed);
                    if ("youtube".equals(media.provider)) {
                        String path = uri.getPath();
                        // A YouTube embed path such as "/embed/abc123" becomes a watch URL with id
                        // "abc123"; other URLs open unchanged.
                        String id = path != null && path.startsWith("/embed/")
                            ? path.substring(7).split("/")[0] : null;
                        if (id != null) uri = Uri.parse("https://www.youtube.com/watch?v=" + id);
                    }
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                catch (Exception ignored) {
                    Toast.makeText(this, TvUi.copy(this,
                        "No compatible provider app is installed",
                        "مناسب اپ نصب نه دی", "\u0628\u0631\u0646\u0627\u0645\u0647\u0654 سازگار نصب نیست"), Toast.LENGTH_LONG).show();
                }
                finally { finish(); }
            }).setNegativeButton(t("back"), (dialog, which) -> finish())
            .setOnCancelListener(dialog -> finish()));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys get default handling while no player exists.
        if (player == null) return super.dispatchKeyEvent(event);
        int key = event.getKeyCode();
        // Media keys are always consumed, both down and up, and act only on key down.
        boolean remote = key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
            || key == KeyEvent.KEYCODE_MEDIA_PLAY
            || key == KeyEvent.KEYCODE_MEDIA_PAUSE
            || key == KeyEvent.KEYCODE_MEDIA_STOP
            || key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
            || key == KeyEvent.KEYCODE_MEDIA_REWIND
            || key == KeyEvent.KEYCODE_MEDIA_NEXT
            || key == KeyEvent.KEYCODE_MEDIA_PREVIOUS;
        if (remote) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) switch (key) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    if (player.getPlayWhenReady()) player.pause(); else player.play();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    player.play();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    player.pause();
                    break;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    player.seekForward();
                    break;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    player.seekBack();
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    changeEpisode(1);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    changeEpisode(-1);
                    break;
            }
            return true;
        }
        // With controls hidden and no error, the D-pad drives playback: left and right seek 10 s,
        // up opens the controls on the timeline, down shows them, and center toggles play.
        if (errorPanel == null && !controls.visible() && event.getAction() == KeyEvent.ACTION_DOWN) {
            // A focused, visible skip button gets the center press before the play toggle.
            if (skip.getVisibility() == View.VISIBLE && skip.hasFocus()
                && (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER)) {
                skip.performClick();
                return true;
            }
            if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
                player.seekBack();
                return true;
            }
            if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                player.seekForward();
                return true;
            }
            if (key == KeyEvent.KEYCODE_DPAD_UP) {
                controls.show(false);
                controls.timeline.requestFocus();
                return true;
            }
            if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
                controls.show(true);
                return true;
            }
            if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) {
                if (player.getPlayWhenReady()) player.pause(); else player.play();
                controls.show(true);
                return true;
            }
        }
        // Any other key down while the controls are visible calls show(false) before normal
        // dispatch; Back is left to the back callback.
        if (errorPanel == null && controls.visible() && event.getAction() == KeyEvent.ACTION_DOWN
            && key != KeyEvent.KEYCODE_BACK) {
            controls.show(false);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override protected void onResume() {
        super.onResume();
        foreground = true;
        // Reapplies the stored play state for a player that survived in the paused state.
        if (player != null) player.setPlayWhenReady(startPlaying);
    }

    @Override protected void onPause() {
        foreground = false;
        if (player != null) {
            // The play state is read only when an item is loaded, so a pending start is not lost
            // to a player that has not begun.
            if (player.getMediaItemCount() > 0)
                startPlaying = player.getPlayWhenReady();
            startPosition = currentPosition();
            saveProgress();
            // Paused here so onSaveInstanceState and onStop see the state recorded above, not a
            // playing player.
            player.pause();
        }
        super.onPause();
    }

    @Override protected void onStop() {
        // The player exists only while the activity is started; onStart rebuilds it from
        // startPosition and sourceIndex.
        releasePlayer();
        super.onStop();
    }

    private void releasePlayer() {
        // The resolver and checkpoint are stopped before the player goes null, so no callback runs
        // against a released player.
        aparatResolver.cancel();
        handler.removeCallbacks(checkpoint);
        if (player != null) {
            // Progress and the resume point are read before release, while the player still has a
            // position.
            saveProgress();
            startPosition = currentPosition();
            // Views and the session are detached before the player is released; the method is a
            // no-op once player is null, so repeated calls are harmless.
            video.setPlayer(null);
            controls.bind(null);
            if (session != null) {
                session.release();
                session = null;
            }
            player.release();
            player = null;
        }
        if (root != null) root.setKeepScreenOn(false);
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        state.putString("media", media.json.toString());
        state.putString("parent", parentId);
        state.putInt("source", sourceIndex);
        state.putLong("position", currentPosition());
        // When the player is gone or the activity is in the background, onPause has already paused
        // it, so startPlaying holds the real intent.
        state.putBoolean("playing", player == null || !foreground ? startPlaying : player.getPlayWhenReady());
        super.onSaveInstanceState(state);
    }

    @Override protected void onDestroy() {
        // Closes the resolver for good, then releases the player and controls and clears every
        // pending handler message.
        aparatResolver.close();
        releasePlayer();
        if (controls != null) controls.dispose();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Converts density-independent pixels through TvUi.
     */
    private int dp(int value) {
        return TvUi.dp(this, value);
    }
}
