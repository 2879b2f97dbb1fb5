/*
 * Plays one catalogue item in a WebView that loads a bundled HTML player asset with a JSON config
 * spliced in, and drives it through page functions such as yamaPlay, yamaSeek and yamaSnapshot.
 * While the activity is started, a 700 ms poll reads a snapshot from the page that updates
 * position, state and errors, refreshes the status line and buttons, and saves progress to
 * SharedPreferences. A generation counter, raised by each load, makes callbacks from an earlier
 * page get ignored. Reaching the per-load completion URL, or a snapshot reporting state 0, opens
 * the next available episode or closes the activity. Remote keys seek or toggle directly while the
 * control bars are hidden, and reveal them otherwise.
 */
package watch.yama.tv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;
import org.json.JSONTokener;

/** Full-screen YouTube playback with TV remote controls. */
public final class YouTubePlayerActivity extends AppCompatActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Button> buttons = new ArrayList<>();
    private SharedPreferences prefs;
    private FrameLayout root, page;
    private LinearLayout top, bottom;
    private Button back, play, retry, external, previous, next;
    private TextView heading, status;
    private WebView web;
    private View custom;
    private WebChromeClient.CustomViewCallback customCallback;
    private Catalogue.Media media;
    private Catalogue.Title parent;
    private String parentId, origin;
    private long position, duration, lastSaved, loadStarted;
    /**
     * state -1 means unknown, 1 is treated as playing and 0 as ended; error 0 means none, -1 a
     * load failure or timeout, -2 no WebView, and other values come from the page. lastError
     * starts at MIN_VALUE so the first updateStatus always refreshes the error buttons.
     */
    private int generation, state = -1, error, lastError = Integer.MIN_VALUE;
    private boolean ready, fullScreen, completionHandled, active, disposed, menuOpen;
    /**
     * Replaced on every load with a URL carrying a random token, so only the page from that load
     * can signal completion.
     */
    private String completionUrl = "";
    /**
     * Re-checks at run time, so controls stay visible if playback paused or a dialog opened during
     * the delay.
     */
    private final Runnable hideChrome = () -> { if (state == 1 && !menuOpen) setFullScreen(true); };
    /**
     * Reposts itself every 700 ms; once onStop removes it and clears active, the guard returns
     * without reposting, which ends the loop.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (!active || disposed || web == null) return;
            // Captured so that a result arriving after load() has started a new page is dropped
            // instead of overwriting the new state.
            int request = generation;
            // Yields null until the player script defines yamaSnapshot; snapshot() then fails to
            // parse it and leaves the fields as load() reset them.
            web.evaluateJavascript(
                "typeof yamaSnapshot==='function'?yamaSnapshot():null",
                result -> { if (request == generation) snapshot(result); });
            handler.postDelayed(this, 700);
        }
    };

    private int dp(int value) { return TvUi.dp(this, value); }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        prefs = getSharedPreferences("native-tv", MODE_PRIVATE);
        // Reads media from the intent on first start and from the saved bundle after recreation;
        // JSON that cannot be parsed closes the activity.
        try {
            media = new Catalogue.Media(new JSONObject(
                saved == null ? getIntent().getStringExtra("media") : saved.getString("media")));
        } catch (Exception ignored) { finish(); return; }
        parentId = saved == null ? getIntent().getStringExtra("parent") : saved.getString("parent");
        // parent stays null when there is no catalogue or no match, which disables episode
        // navigation and the episodes button.
        parent = NativeApp.catalogue == null ? null : NativeApp.catalogue.find(parentId);
        // Serves as both the base URL for the injected page and the prefix used to recognise
        // navigations the page may make.
        origin = "https://" + getPackageName();

        root = new FrameLayout(this); root.setId(R.id.youtube_root);
        root.setBackgroundColor(TvUi.BG); setContentView(root);
        page = new FrameLayout(this); root.addView(page, new FrameLayout.LayoutParams(-1, -1));
        FrameLayout viewport = new FrameLayout(this);
        viewport.setBackgroundColor(Color.BLACK);
        page.addView(viewport, new FrameLayout.LayoutParams(-1, -1));

        top = TvUi.row(this);
        top.setPadding(dp(24), dp(6), dp(24), dp(6));
        top.setBackground(TvUi.gradient(GradientDrawable.Orientation.TOP_BOTTOM, 0xee090b10, 0x00090b10));
        back = TvUi.nav(this, "‹  " + TvUi.label(this, "back"), "Back to title", this::finish);
        back.setId(R.id.youtube_back); top.addView(back, new LinearLayout.LayoutParams(-2, dp(42))); TvUi.margin(back,16);
        heading = TvUi.text(this, media.title, 18, TvUi.INK); TvUi.single(heading);
        top.addView(heading, new LinearLayout.LayoutParams(0, -1, 1));
        top.addView(TvUi.brand(this)); page.addView(top, new FrameLayout.LayoutParams(-1, dp(56), Gravity.TOP));

        // Constructing a WebView can throw when the system WebView is missing; the rest of the UI
        // is still built and error -2 is shown.
        try {
            web = new WebView(this); web.setId(R.id.youtube_web); web.setBackgroundColor(Color.BLACK);
            web.setFocusable(false); viewport.addView(web, new FrameLayout.LayoutParams(-1, -1));
            WebSettings settings = web.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
            settings.setMediaPlaybackRequiresUserGesture(false); settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setSafeBrowsingEnabled(true); settings.setSupportMultipleWindows(false);
            web.setWebViewClient(new WebViewClient() {
                // Subframe loads proceed. In the main frame, the completion URL is intercepted and
                // handled on the main thread with the current generation; returning true cancels
                // every other main-frame navigation except the player base URL itself.
                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    if (!request.isForMainFrame()) return false;
                    String target = request.getUrl().toString();
                    if (target.equals(completionUrl)) {
                        int requestGeneration = generation;
                        handler.post(() -> finishPlayback(requestGeneration));
                        return true;
                    }
                    return !target.equals(origin + "/player/");
                }
                @Override public void onReceivedError(WebView view, WebResourceRequest request,
                        WebResourceError webError) {
                    // Only main-frame failures count; failed subresources leave the error
                    // untouched.
                    if (request.isForMainFrame()) { error = -1; updateStatus(); }
                }
            });
            web.setWebChromeClient(new WebChromeClient() {
                @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                    // Only one custom view is held at a time; a second request is dismissed at
                    // once.
                    if (custom != null) { callback.onCustomViewHidden(); return; }
                    // Hiding the page lets the custom view cover the whole screen; hideCustom
                    // reverses both steps.
                    custom = view; customCallback = callback; page.setVisibility(View.GONE);
                    root.addView(view, new FrameLayout.LayoutParams(-1, -1));
                }
                @Override public void onHideCustomView() { hideCustom(); }
            });
        } catch (RuntimeException ignored) { web = null; error = -2; }

        bottom = TvUi.column(this);
        bottom.setPadding(dp(24), dp(3), dp(24), dp(10));
        bottom.setBackground(TvUi.gradient(GradientDrawable.Orientation.TOP_BOTTOM, 0x00090b10, 0xee090b10));
        status = TvUi.text(this, "", 12, TvUi.MUTED); status.setId(R.id.youtube_status);
        bottom.addView(status, new LinearLayout.LayoutParams(-1, dp(25)));
        LinearLayout row = TvUi.row(this);
        bottom.addView(row, new LinearLayout.LayoutParams(-1, dp(44)));
        add(row, "↶ 10", "Seek back 10 seconds", R.id.youtube_rewind, () -> seek(-10_000));
        play = add(row, "▶", "Play or pause", R.id.youtube_play, this::toggle);
        add(row, "10 ↷", "Seek forward 10 seconds", R.id.youtube_forward, () -> seek(10_000));
        previous = add(row, "|◀", "Previous episode", View.generateViewId(),
            () -> changeEpisode(-1));
        next = add(row, "▶|", "Next episode", View.generateViewId(),
            () -> changeEpisode(1));
        // Weighted spacer that pushes the remaining buttons to the right end of the row.
        row.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        // Shown only when the parent title is a series.
        add(row, TvUi.label(this, "episodes"), "Choose episode", R.id.youtube_episodes, this::chooseEpisode)
            .setVisibility(parent != null && parent.series() ? View.VISIBLE : View.GONE);
        add(row, "1×", "Playback speed", R.id.youtube_speed, this::chooseSpeed);
        add(row, "⛶", "Hide playback controls", View.generateViewId(),
            () -> setFullScreen(true));
        // Retry runs load() again, which raises the generation and discards results from the
        // failed page.
        retry = add(row, TvUi.label(this, "retry"), "Retry playback", R.id.youtube_retry, this::load);
        external = add(row, TvUi.copy(this,"Open externally","بهر پرانیزئ","باز کردن بیرونی"),
            "Open externally after playback failure", R.id.youtube_external, () -> {
            // Does nothing when no video id can be extracted; if no activity can handle the
            // intent, the message lands in the status line until the next updateStatus replaces
            // it.
            String id = YouTubeSource.videoId(media.embed); if (id.isEmpty()) return;
            try { startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.youtube.com/watch?v=" + id))); }
            catch (Exception ignored) { status.setText(TvUi.copy(this,
                "No compatible app is installed","مناسب اپ نصب نه دی",
                "برنامهٔ سازگار نصب نیست")); }
        });
        page.addView(bottom, new FrameLayout.LayoutParams(-1, dp(86), Gravity.BOTTOM));
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // A custom view is closed first and the controls are then hidden; when the controls
            // are already hidden, back leaves the activity; otherwise back only hides the
            // controls.
            @Override public void handleOnBackPressed() {
                if (custom != null) { hideCustom(); }
                else if (fullScreen) { finish(); return; }
                setFullScreen(true);
            }
        });
        // Starts with controls hidden; updateStatus reveals them if loading fails.
        setFullScreen(true); load();
    }

    /**
     * Every button's action also re-arms the auto-hide timer, and the button is registered so
     * link() can wire D-pad focus.
     */
    private Button add(LinearLayout row, String text, String description, int id, Runnable action) {
        Button button = TvUi.button(this, text, description, () -> { action.run(); scheduleHide(); });
        button.setId(id); button.setMinWidth(0); button.setMinimumWidth(0);
        button.setTextSize(13); button.setSingleLine(true);
        button.setPadding(dp(10), dp(5), dp(10), dp(5)); row.addView(button,
            new LinearLayout.LayoutParams(-2, dp(42))); TvUi.margin(button,4); buttons.add(button);
        return button;
    }
    /**
     * Chains visible buttons left and right with the ends clamped to themselves, so focus stops at
     * the edges; with A, B, C visible, A's left is A and C's right is C. Up always goes to back
     * and down stays put, and back's only exit is down to play.
     */
    private void link() {
        List<Button> visible=new ArrayList<>();
        for(Button b:buttons)if(b.getVisibility()==View.VISIBLE)visible.add(b);
        for(int i=0;i<visible.size();i++){ Button b=visible.get(i);
            b.setNextFocusLeftId(visible.get(Math.max(0,i-1)).getId());
            b.setNextFocusRightId(visible.get(Math.min(visible.size()-1,i+1)).getId());
            b.setNextFocusUpId(back.getId()); b.setNextFocusDownId(b.getId());
        }
        back.setNextFocusDownId(play.getId()); back.setNextFocusLeftId(back.getId()); back.setNextFocusRightId(back.getId()); back.setNextFocusUpId(back.getId());
    }

    /**
     * Resets all per-page state before injecting a new page; the raised generation invalidates
     * pending poll results and completion posts from the previous page.
     */
    private void load() {
        generation++; completionHandled = false;
        completionUrl = origin + "/player/complete?token=" + UUID.randomUUID();
        ready=false; state=-1; error = web == null ? -2 : 0; lastError=Integer.MIN_VALUE;
        loadStarted=SystemClock.elapsedRealtime();
        // The start offset comes from saved progress, sent in whole seconds: 95 500 ms becomes
        // start 95.
        position=prefs.getLong("progress:"+media.id+":youtube",0); duration=0;
        heading.setText(media.title);
        // Previous and next are hidden when no available episode lies in that direction.
        previous.setVisibility(adjacent(-1) == null ? View.GONE : View.VISIBLE);
        next.setVisibility(adjacent(1) == null ? View.GONE : View.VISIBLE);
        updateStatus(); if (web == null) return;
        // Reads the whole asset, replaces the placeholder with the config JSON and loads it under
        // origin + "/player/", the one main-frame URL the client lets through.
        try (InputStream in = getAssets().open("youtube-player.html")) {
            ByteArrayOutputStream output=new ByteArrayOutputStream(); byte[] buffer=new byte[4*1024];
            for(int read;(read=in.read(buffer))!=-1;) output.write(buffer,0,read);
            JSONObject config=new JSONObject();
            config.put("id",YouTubeSource.videoId(media.embed)); config.put("origin",origin);
            config.put("completion",completionUrl);
            // Any locale other than "en", including the default, sends "fa".
            config.put("language",prefs.getString("locale","ps").equals("en")?"en":"fa");
            config.put("start",position/1000);
            web.loadDataWithBaseURL(origin+"/player/",output.toString("UTF-8")
                .replace("__YAMA_CONFIG__", config.toString()),
                "text/html","UTF-8",null);
        } catch (Exception ignored) { error=-1; updateStatus(); }
    }
    /**
     * evaluateJavascript returns a JSON-encoded value, so the snapshot is decoded twice: first as
     * a JS string literal, then as the JSON object inside it. null or any non-string result throws
     * and leaves the fields unchanged.
     */
    private void snapshot(String raw) {
        if(disposed||!active)return;
        int oldState=state;
        try{Object value=new JSONTokener(raw).nextValue();
            if(!(value instanceof String))throw new IllegalStateException();
            JSONObject json=new JSONObject((String)value);
            ready=json.optBoolean("ready");error=json.optInt("error",0);
            state=json.optInt("state",-1);
            // Seconds become clamped milliseconds, between 0 and 604 800 000 (seven days); 12.3456
            // s becomes 12 345 ms.
            if(ready){position=Math.max(0,Math.min(604_800_000,(long)(json.optDouble("position",0)*1000)));
                duration=Math.max(0,Math.min(604_800_000,(long)(json.optDouble("duration",0)*1000)));
            }}catch(Exception ignored){}
        // Flags a load failure when the page has not reported ready within 25 s of load().
        if(!ready&&error==0&&SystemClock.elapsedRealtime()-loadStarted>25000)error=-1;
        // An ended state ends the episode here, so the status update is skipped.
        if (ready && error == 0 && state == 0) { finishPlayback(generation); return; }
        updateStatus();
        // A state change re-arms auto-hide; pausing cancels the pending hide because scheduleHide
        // only posts while playing.
        if(oldState!=state)scheduleHide();
        // Throttles progress writes to at most one every 4 s.
        if(SystemClock.elapsedRealtime()-lastSaved>4000){save();lastSaved=SystemClock.elapsedRealtime();}
    }
    private void updateStatus() {
        if(status==null)return;
        // Error-dependent visibility is only recomputed when the error changes. Retry shows for
        // any error, the external button only for positive page-reported codes, and any error
        // reveals the controls so these can be reached.
        if(error!=lastError){lastError=error;retry.setVisibility(error!=0?View.VISIBLE:View.GONE);
            external.setVisibility(error>0&&error!=-2?View.VISIBLE:View.GONE);link();
            if(error!=0)setFullScreen(false);}
        String text;
        // Message priority: page codes 101 or 150, then the missing WebView, then any other error
        // with its code appended, then loading, and finally elapsed and total time.
        if(error==101||error==150)text=TvUi.copy(this,"This video cannot play here. See the player’s message.",
                "دلته دا ویډیو نه شي پخشېدای. د پلیر پیغام وګورئ.",
                "این ویدیو اینجا قابل پخش نیست. پیام پخش‌کننده را ببینید.");
        else if(error==-2)text=TvUi.copy(this,"Android System WebView is unavailable on this TV.",
                "په دې تلویزیون کې Android System WebView نشته.",
                "Android System WebView در این تلویزیون در دسترس نیست.");
        else if(error!=0)text=TvUi.copy(this,"Video could not load. Check your connection and retry.",
                "ویډیو پورته نه شوه. انټرنېټ وګورئ او بیا هڅه وکړئ.",
                "ویدیو بارگیری نشد. اتصال را بررسی کنید و دوباره تلاش کنید.") + " (" + error + ")";
        else if(!ready)text=TvUi.copy(this,"Loading video…","ویډیو پورته کېږي…",
                "در حال بارگیری ویدیو…");
        else text=time(position)+" / "+time(duration);
        status.setText(text);play.setText(state==1?"Ⅱ":"▶");
        String label=error!=0?"Playback error: "+error:(state==1?"Playing: ":ready?"Paused: ":"Loading: ")+media.title;
        // The screen is kept awake only while playing and started.
        root.setContentDescription(label);root.setKeepScreenOn(state==1&&active);
    }
    /**
     * Always cancels the previous timer; a new one is posted only while controls are visible,
     * playback is running and no dialog is open.
     */
    private void scheduleHide() { handler.removeCallbacks(hideChrome);
        if(!fullScreen&&state==1&&!menuOpen)handler.postDelayed(hideChrome,5000);
    }
    /**
     * Showing the controls moves focus to play so the D-pad starts from a known button.
     */
    private void setFullScreen(boolean value) { fullScreen=value; top.setVisibility(value?View.GONE:View.VISIBLE);
        bottom.setVisibility(value?View.GONE:View.VISIBLE); if(!value)play.requestFocus(); scheduleHide(); }
    /**
     * Hours appear only from an hour up: 3 725 000 ms gives "1:02:05", 125 000 ms gives "2:05".
     */
    private String time(long value) { long s=value/1000; return s>=3600?String.format(Locale.ROOT,"%d:%02d:%02d",s/3600,s/60%60,s%60):String.format(Locale.ROOT,"%d:%02d",s/60,s%60); }
    private void js(String command) { if(web!=null&&!disposed) web.evaluateJavascript(command,null); }
    private void toggle() { js(state==1?"yamaPause()":"yamaPlay()"); }
    /**
     * Works from the last polled position, clamps at zero and sends seconds: position 4000 with
     * -10 000 sends yamaSeek(0.0).
     */
    private void seek(long deltaMillis) { js("yamaSeek("+(Math.max(0,position+deltaMillis)/1000.0)+")"); }
    /**
     * menuOpen blocks auto-hide while the dialog is open; labels and values are matched by index.
     */
    private void chooseSpeed() { menuOpen=true; handler.removeCallbacks(hideChrome);
        String[] labels={"0.5×","0.75×","1×","1.25×","1.5×","1.75×","2×"}; float[] values={.5f,.75f,1f,1.25f,1.5f,1.75f,2f};
        AlertDialog dialog=TvUi.showDialog(new AlertDialog.Builder(this)
            .setTitle(TvUi.copy(this,"Playback speed","د ویډیو چټکتیا","سرعت پخش"))
            .setItems(labels,(d,which)->js("yamaSpeed("+values[which]+")")));
        // Dismissal reveals the controls and returns focus to the speed button.
        dialog.setOnDismissListener(d->{menuOpen=false;setFullScreen(false);findViewById(R.id.youtube_speed).requestFocus();});
    }
    /**
     * Locates the current episode in the parent list, then walks in the given direction skipping
     * unavailable ones; with [A, B unavailable, C] and A playing, +1 returns C. Returns null with
     * no parent, when the current item is not listed, or at the end.
     */
    private Catalogue.Media adjacent(int direction) { if(parent==null)return null;
        int current=-1;for(int i=0;i<parent.episodes.size();i++)if(parent.episodes.get(i).id.equals(media.id)){current=i;break;}
        if(current<0)return null;for(int i=current+direction;i>=0&&i<parent.episodes.size();i+=direction)if(parent.episodes.get(i).available())return parent.episodes.get(i);return null;
    }
    private void changeEpisode(int direction) { Catalogue.Media target=adjacent(direction); if(target!=null)open(target); }
    /**
     * Lists only available episodes, so selected is the current item's index in that filtered
     * list; it stays 0 when the current item is not among them.
     */
    private void chooseEpisode() { if(parent==null)return; List<Catalogue.Media> items=new ArrayList<>(); List<String> labels=new ArrayList<>(); int selected=0; menuOpen=true; handler.removeCallbacks(hideChrome);
        for(Catalogue.Media item:parent.episodes)if(item.available()){if(item.id.equals(media.id))selected=items.size();items.add(item);labels.add(item.season+" · "+item.episode+"  "+item.title);}
        AlertDialog dialog=TvUi.showDialog(new AlertDialog.Builder(this).setTitle(TvUi.label(this,"episodes"))
            .setSingleChoiceItems(labels.toArray(new String[0]),selected,(d,which)->{open(items.get(which));d.dismiss();}));
        dialog.setOnDismissListener(d->{menuOpen=false;setFullScreen(false);View b=findViewById(R.id.youtube_episodes);if(b!=null)b.requestFocus();});
    }
    /**
     * Saves and pauses first. Embedded targets reload in this activity; any other target is handed
     * to PlayerActivity with the same parent and this activity closes.
     */
    private void open(Catalogue.Media target) { save(); js("yamaPause()"); if(YouTubeSource.embedded(target)){media=target;load();play.requestFocus();}
        else{startActivity(new Intent(this,PlayerActivity.class).putExtra("media",target.json.toString()).putExtra("parent",parentId));finish();} }
    private void finishPlayback(int requestGeneration) {
        // Both the completion URL and a state-0 snapshot can arrive for one page; the generation
        // and completionHandled checks let only the first one for the current load act.
        if (disposed || isFinishing() || !active || requestGeneration != generation
                || completionHandled) return;
        completionHandled = true; state = 0; save(true);
        // Trailers never continue into an episode.
        Catalogue.Media target = media.trailer ? null : adjacent(1);
        if (target != null) open(target);
        else finish();
    }
    private void save(){save(false);}
    private void save(boolean explicitComplete){
        // Routine saves need a known positive duration and position; an explicit completion always
        // writes.
        if(media==null||(!explicitComplete&&(duration<=0||position<=0)))return;
        // A completed item stores progress 0 so it restarts next time.
        boolean complete=explicitComplete||state==0||PlaybackProgress.completed(position,duration);
        SharedPreferences.Editor editor=prefs.edit().putLong("progress:"+media.id+":youtube",complete?0:position)
            .putBoolean("mediaCompleted:"+media.id,complete);
        // The title counts as completed only when this item is complete and no later available
        // episode exists.
        if(!media.trailer)editor.putString("lastMedia:"+parentId,media.id)
            .putLong("titleProgress:"+parentId,complete?0:position)
            .putBoolean("completed:"+parentId,complete&&adjacent(1)==null);
        if(!media.trailer&&duration>0)editor.putLong("titleDuration:"+parentId,duration);
        editor.apply();
    }
    private void hideCustom() { if(custom==null)return; root.removeView(custom); custom=null; page.setVisibility(View.VISIBLE);
        if(customCallback!=null){customCallback.onCustomViewHidden();customCallback=null;} if(!fullScreen)play.requestFocus(); }
    /**
     * Only key-down events are handled; any non-back key while controls are visible re-arms
     * auto-hide.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event){ if(event.getAction()==KeyEvent.ACTION_DOWN){if(!fullScreen&&event.getKeyCode()!=KeyEvent.KEYCODE_BACK)scheduleHide();
        // With controls hidden and no custom view, the D-pad drives playback directly, and up or
        // down brings the controls back.
        if(fullScreen&&custom==null){int key=event.getKeyCode();
            if(key==KeyEvent.KEYCODE_DPAD_UP||key==KeyEvent.KEYCODE_DPAD_DOWN){setFullScreen(false);return true;}
            if(key==KeyEvent.KEYCODE_DPAD_LEFT){seek(-10_000);return true;}
            if(key==KeyEvent.KEYCODE_DPAD_RIGHT){seek(10_000);return true;}
            if(key==KeyEvent.KEYCODE_DPAD_CENTER||key==KeyEvent.KEYCODE_ENTER){toggle();return true;}
        }
        // Media keys act whether or not the controls are visible; play/pause and pause/stop also
        // reveal the controls.
        switch(event.getKeyCode()){ case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:toggle();setFullScreen(false);return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:js("yamaPlay()");return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:case KeyEvent.KEYCODE_MEDIA_STOP:js("yamaPause()");setFullScreen(false);return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:seek(-10_000);return true;case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:seek(10_000);return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:changeEpisode(-1);return true;case KeyEvent.KEYCODE_MEDIA_NEXT:changeEpisode(1);return true;}}
        return super.dispatchKeyEvent(event); }
    /**
     * Removing before posting prevents two poll loops if onStart runs while one is still queued.
     */
    @Override protected void onStart(){super.onStart();active=true;if(web!=null)web.onResume();handler.removeCallbacks(poll);handler.post(poll);}
    /**
     * Saves progress and pauses the page whenever the activity loses the foreground.
     */
    @Override protected void onPause(){ if(root!=null)root.setKeepScreenOn(false);save();js("yamaPause()");super.onPause();}
    /**
     * Clearing active makes later snapshot results and completion posts return without acting.
     */
    @Override protected void onStop(){active=false;handler.removeCallbacks(poll);if(web!=null)web.onPause();super.onStop();}
    /**
     * Stores the same two keys onCreate reads back on recreation.
     */
    @Override protected void onSaveInstanceState(Bundle state){save();state.putString("media",media.json.toString());state.putString("parent",parentId);super.onSaveInstanceState(state);}
    /**
     * disposed is set first so in-flight callbacks and js() calls do nothing; the WebView is
     * detached from its parent before being destroyed.
     */
    @Override protected void onDestroy(){disposed=true;handler.removeCallbacksAndMessages(null);if(web!=null){web.stopLoading();((ViewGroup)web.getParent()).removeView(web);web.destroy();web=null;}super.onDestroy();}
}
