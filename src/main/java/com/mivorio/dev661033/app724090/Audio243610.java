/*
 * Drives the playlist player screen: it lists audio tracks, binds to the playback and cache
 * services, and mirrors their state in the transport buttons, seek bar, title and list rows. The
 * playlist is either built at once from resource arrays or, when expandable, loaded, expanded and
 * saved by a playlist manager service; lists pass to and from that manager through its static
 * shared slot, and results come back as local broadcasts. When the playback service connects or a
 * new list arrives, the activity tries to make itself and the service use one playlist object, and
 * a background task then brings cache entries in line with that list. Services and receivers are
 * bound and registered in onStart and released in onStop. Row context menus set system sounds
 * through a permission and write-settings flow, share tracks, drive downloads, and open a
 * track-info dialog whose fetch survives recreation.
 */
package com.mivorio.dev661033.app724090;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev661033.app724090.AudioService.PlayerState;
import com.mivorio.dev661033.app724090.Playlist.AdvanceReason;
import com.mivorio.dev661033.app724090.Playlist.PlaylistSource;
import com.mivorio.dev661033.app724090.Playlist.RepeatMode;
import com.mivorio.dev661033.app724090.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport and mode buttons and as the row click and row menu
 * listener for its PlaylistAdapter, so taps, long-press menus and toolbar actions all arrive here
 * and are turned into service intents or direct service calls.
 */
public class Audio243610 extends MivorioActivity implements View.OnClickListener,  PlaylistAdapter.RowClickListener, PlaylistAdapter.RowMenuListener {

    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the "material" key.
     */
    private static MivorioActivity.ParentHelper sharedMenuHelper = new MivorioActivity.ParentHelper();
    /**
     * Passed to AppInfo.getName when the share text falls back to the app name.
     */
    int currentThemeIndex = -1;
    
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and row position of a sound-setting
     * request that waits on a rationale dialog, the write-settings screen or a permission result;
     * -1 in both means nothing is pending.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private StreamType playerType = StreamType.STREAM;
    
    private Toast toast = null;
    /**
     * Tint for the play, pause, prev and next buttons, the title and time labels, and for the
     * shuffle and repeat indicators while their mode is on; applyThemeColors replaces it.
     */
    private int highlightColor = -536870913; 
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; applyThemeColors derives
     * it from the toolbar theme, with highlightColor as the fallback.
     */
    private int defaultColor = -536870913;
    private int toolbarSwatchColor;
    /**
     * Last text passed to setTrackTitle; it is saved across recreation, and compared with the
     * no_track string to decide whether a new title may replace it.
     */
    private String statusText;
    
    // ==== Audio Service ==================
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBinding marks a bindService
     * call still waiting for it, so onStart does not bind twice and onStop unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;

    // ======== AudioCache Service =================================
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value in onStart, so it is true once the bind is accepted,
     * before cacheConnection has delivered the service object.
     */
    private boolean cacheServiceBound;
    /**
     * At most one sync runs: startCacheSync only starts a task while this is null, and only onStop
     * and the cache LOADED broadcast clear it, so a finished task still blocks a new start until
     * one of those happens.
     */
    private PlaylistCacheTask cacheTask;
        
    /**
     * Decide which entries onCreateTrackContextMenu adds and whether onContextItemSelected acts on
     * them; ringtone, notification and alarm start false, share starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action instead of pinning it to the
     * toolbar.
     */
    private boolean shareMenuVisible = true;

    // ======= Set Ringtone Service ================================
    private SetRingtoneReceiver setRingtoneReceiver;
    
    // ========= Info Dialog/View ================================
    private View trackInfoView;
    /**
     * These fields back the track-info dialog: applyTrackInfo writes them, onSaveInstanceState
     * saves them and updateTrackInfoViews shows them, so a recreated dialog shows the same text
     * and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up; it is parcelled into the
     * saved state so the restored progress dialog can start the same fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared once the result is shown.
     */
    TrackInfoTask infoTask;
    /**
     * A live stream whose url equals this value is shown with StreamStats.none() instead of being
     * queried again; it is restored from the saved state under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    
    // ====== Playlist Manager Service =================
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the resource arrays describe a playlist that the manager service has to load,
     * expand and save; it decides whether onStop saves the list and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit track was requested, track 0 starts as soon as both the service
     * and the playlist are ready.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance while the activity is torn down for
     * recreation, and cleared again in the next onPause.
     */
    private boolean configChanging;
    
    // ======== Playlist ===============================
    protected  RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh spinner requested before the options menu existed; onCreateOptionsMenu
     * starts it once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; saved and restored with the instance state.
     */
    private boolean needRefresh;
    /**
     * True while the info dialog is up; its OK button and its cancel clear it, and saving it lets
     * onCreate pick a shorter reload age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    
    private CacheSession trackInfoLoader;

    // ========= Player UI Pieces ==========================
    private SeekBar progressBar;
    private TextView currentTimeView;    
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Blink phase: when true the next blink step shows the time label, when false it hides it.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from the metadata
     * callbacks run there.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation read in onCreate; stays -1 when no default display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; onServiceConnected or
     * refreshPlaylistView consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    
    // ===== Life Cycle Interface Implementation =========================

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio243610_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return sharedMenuHelper.isReachable(this, "material");
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * A swatch of -1 means there is none, and the control bar keeps its color. The tints are
     * reapplied with the second argument either way, and -1 there selects the theme default in
     * applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarSwatchColor) {

        if(swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        applyThemeColors(toolbarSwatchColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    /**
     * Builds the controls and the list, restores the saved dialog and menu state, and then either
     * builds the playlist at once or leaves it to the manager service; the services are bound
     * later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio243610_activity_title);

        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // View.NO_ID: the inflated root keeps the id from its own layout.
            // onToolbarSwatchReady later finds it again with R.id.music_controls and casts it to
            // LinearLayout.
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) vs.setVisibility(View.GONE);
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility; the other buttons only need this activity as their click listener.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when track info was showing or still being fetched before the restart
        boolean trackInfoPending;
        // Restores what onSaveInstanceState wrote; a parcelled pendingItem means the progress
        // dialog was up, which also counts as track info pending.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back on screen at once, before the playback service connects
            // and refreshPlayerUi runs.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Audio243610_PlaylistManager.isLoading(this)) {
            // There is no static playlist in memory, so build it from the resources.

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio243610_track_types, R.array.Audio243610_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // With the info dialog up or being fetched the maximum age is 0, otherwise one day
                // (86400000 ms); the list itself arrives later through PLAYLIST_LOADED, and
                // PLAYLIST_NOT_LOADED starts an expansion instead.
                long refreshIntervalMs = showingTrackInfo || trackInfoPending ? 0 : 86400000;
                loadPlaylist(refreshIntervalMs);
            }
            else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the saved shuffle and repeat modes and shown right away; the service receives it
                // when it connects.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistName = "Audio243610/playlist_14";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio243610_track_files, R.array.Audio243610_track_titles, R.array.Audio243610_track_descriptions, R.array.Audio243610_track_types);
                resourceExpander.source = PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start while the manager is busy both flags come from the resources; after
            // recreation the restored values are kept.
            if (savedInstanceState == null) playlistExpandable = needRefresh = Playlist.isExpandable(this, R.array.Audio243610_track_types, R.array.Audio243610_track_files);

            if (Audio243610_PlaylistManager.isExpanding(this)) {
                // Playlist is being expanded - resume refreshing it
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));   
        
        // Compute screen rotation
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Starts from the theme default; onToolbarSwatchReady may later replace the tint with a
        // swatch color.
        applyThemeColors(-1);
    }

    /**
     * -1 selects the toolbar theme's text color as highlight, leaving the previous value when the
     * theme attribute does not resolve; any other value is used directly. defaultColor then
     * becomes the theme's secondary color, or the highlight itself when no theme resolves, and the
     * views are tinted with one or the other.
     */
    private void applyThemeColors(int toolbarSwatchColor) {
        if (toolbarSwatchColor == -1) {
            // Use the default toolbar color
            int defaultToolBarSwatchColor = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (defaultToolBarSwatchColor != 0)
                highlightColor = ThemeAttrs.getTextColor(ThemeAttrs.getStyledContext(this, defaultToolBarSwatchColor));
        } else {
            // Use the color provided
            highlightColor = toolbarSwatchColor;
        }

        defaultColor = highlightColor;
        int toolbarSwatch = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarSwatch != 0)
            defaultColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getStyledContext(this, toolbarSwatch), highlightColor);

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) play.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(highlightColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(highlightColor);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) next.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) indicatorShuffle.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) indicatorRepeat.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setTextColor(highlightColor);
    }
    
    private static String getEventName() {
        return "audio_event";
    }

    /**
     * Binds both services and registers the four local receivers; each step is guarded, so a
     * repeated onStart without onStop does nothing twice. refreshPlayerUi runs at once, so the
     * controls show the idle state until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getStreamType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The playback service is bound with the START action and player type 0;
            // playbackConnection then delivers the service object and reconciles the playlists.
            Intent intent = new Intent("com.mivorio.dev661033.app724090.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app724090.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {

            final IntentFilter audioServiceFilters = new IntentFilter("com.mivorio.dev661033.app724090.broadcast.STATE_CHANGED");
            audioServiceFilters.addAction("com.mivorio.dev661033.app724090.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilters.addAction("com.mivorio.dev661033.app724090.broadcast.POSITION_CHANGED");
            audioServiceFilters.addAction("com.mivorio.dev661033.app724090.broadcast.TRACK_CHANGED");
            audioServiceFilters.addAction("com.mivorio.dev661033.app724090.broadcast.ERROR");
            audioServiceFilters.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilters);
        }

        if (audioCacheServiceReceiver == null) {
            final IntentFilter audioCacheFilters = new IntentFilter("com.mivorio.dev661033.app724090.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilters.addAction("com.mivorio.dev661033.app724090.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilters.addAction("com.mivorio.dev661033.app724090.AudioCache.broadcast.DELETED");
            audioCacheFilters.addAction("com.mivorio.dev661033.app724090.AudioCache.broadcast.LOADED");
            audioCacheFilters.addAction("com.mivorio.dev661033.app724090.AudioCache.broadcast.ERROR");
            audioCacheFilters.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheFilters);
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filters = new IntentFilter("com.mivorio.dev661033.app724090.SetRingtoneService.RINGTONE_SET");
            filters.addAction("com.mivorio.dev661033.app724090.SetRingtoneService.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filters);
        }

        if (playlistManagerReceiver == null) {

            final IntentFilter filters = new IntentFilter("com.mivorio.dev661033.app724090.Audio243610.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filters.addAction("com.mivorio.dev661033.app724090.Audio243610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filters.addAction("com.mivorio.dev661033.app724090.Audio243610.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filters.addAction("com.mivorio.dev661033.app724090.Audio243610.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filters.addAction("com.mivorio.dev661033.app724090.Audio243610.PlaylistManager.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filters);
        }

        refreshPlayerUi();
    }

    /**
     * Only expandable lists react here: the manager's status tells whether an expanded list must
     * be expanded again or a saved file reloaded with a one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {

            AdLoader.resume();

            PlaylistStatus status = Audio243610_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpansion();
            }
            else if (status == PlaylistStatus.SAVED) {
                long refreshIntervalMs = 86400000;
                loadPlaylist(refreshIntervalMs);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
       
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Saves the list scroll position and the playlist's state and current track each time the
     * screen leaves the front.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync, and
     * unbinds and unregisters everything onStart set up.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio243610_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes refreshPlayerUi and setTrackTitle look them up again after a
        // restart; a null progressBar also ends the progressUpdater chain at its next tick.
        titleView = null;
        progressBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running metadata task and drops the pending item and the service reference before
     * the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every value onCreate restores. The scroll offset is read from the live dialog only
     * while it is showing; otherwise the key is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Playback connection: it stores the service object, redraws the controls, reconciles the
     * playlists and then handles any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.reference.get();
            serviceBound = true;

            refreshPlayerUi();

            // A paused track from this list makes the time label blink, as a Paused broadcast
            // would.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == PlayerState.Paused) {
                    startBlink();
                }
            }

            // Hand the playlist to the service, or adopt the service's matching one

            if (playlist != null && audioService != null) {
                // An empty service receives this list without starting playback. A service already
                // holding the same playlist wins: this activity and its adapter switch to the
                // service's object, so index and state changes are seen by both. A different
                // non-empty list in the service is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                }
                else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlist);
                    }
                }

                // An explicit AutoPlayTrack from the intent takes precedence over the pending
                // start of track 0; both are consumed here, so refreshPlaylistView does not play
                // them again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            // Only the flag drops; audioService keeps its last value, so later checks still read
            // from it.
            serviceBound = false;
        }
    };

    /** Once the playlist is there and both services are bound, the cache entries are brought in line with it. */
    private void startCacheSync() {
        // Needs the playlist and both services; it is called where each of them arrives (playback
        // connect, cache connect, playlist view refresh), so whichever comes last starts the task.
        if (playlist != null && audioService != null && audioCacheService != null && cacheTask == null) {
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.reference.get();
            cacheServiceBound = true;

            // The merge is requested before this screen's own cache file is opened; the sync then
            // starts if the playback service and the playlist are already there.
            audioCacheService.requestMerge("audio_cache.dat");
            audioCacheService.openCache("Audio243610_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * The manager gets resource ids rather than data; a shell playlist carrying the name, modes
     * and owner goes through its static shared slot, and the result comes back in the same slot,
     * announced by PLAYLIST_EXPANDED. SAVE_AFTER_EXPANDING asks the manager to write the json file
     * too, and unlike the LOADED branch, the EXPANDED branch of PlaylistManagerReceiver does not
     * call savePlaylist.
     */
    private void startPlaylistExpansion() {

        Intent intent = new Intent("com.mivorio.dev661033.app724090.Audio243610.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio243610_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistName = "Audio243610/playlist_14";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio243610_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILES_RES_ID", R.array.Audio243610_track_files);
        intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243610_track_titles);
        intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243610_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243610_track_types);

        intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME", "Audio243610_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The adapter is created once and afterwards only given the new playlist, so row views survive
     * a list swap. Autoplay is consumed here only when the service is already connected; otherwise
     * onServiceConnected takes care of it.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio243610));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListScroll();
        startCacheSync();

        if (playlist == null || audioService == null) return;

        if (autoPlayTrack >= 0) {
            // Start playing the requested track unless the service is busy with this playlist
            boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
            // Reads as stopped, or paused on a different list. For example, a service paused on
            // this same list is left alone, though autoPlayTrack is still cleared below.
            if (audioService.isStopped() || audioService.isPaused() && !playingThisList) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else {
            if (!autoPlayPending)
                return;

            boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !playingThisList) {
                playTrack(0);
            }
        }

        autoPlayPending = false;
    }

    /**
     * A row tap; negative positions from the adapter are ignored.
     */
    @Override
    public final void onTrackSelected(int selectedIndex) {

        if (selectedIndex < 0) return;

        playTrack(selectedIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // Plays the track at the given index
    private void playTrack(int index) {

        // The local current index changes even without a service, so the row shows the selection;
        // playback only starts when both the adapter item and the service exist.
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem ai =  adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (ai != null && audioService != null) {

            // The whole list is handed over before the play intent is sent, so the TRACK_INDEX
            // extra indexes the list the service now holds.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayWhenReady(false);

            // Launch service to play the selected track
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app724090.extra.TRACK_INDEX", index);
            startService(intent);

            // Establish binding only once
            titleView = null;
            // titleView was cleared above so the next setTrackTitle looks it up again; an unbound
            // activity binds with the same intent, a bound one redraws at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; it is separate from the
     * getPreferences file used for the list scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev661033.app724090.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the playlist and the indicator, stores it under REPEAT_MODE
     * with a synchronous commit, and shows the message as a toast when one is given.
     */
    private void setRepeatMode(RepeatMode newMode, String messageToDisplay) {

        if (audioService != null) audioService.setRepeatMode(newMode);
        if (playlist != null) playlist.repeatMode = newMode;
        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (messageToDisplay != null && messageToDisplay.length() > 0)
            showToast(messageToDisplay);
    }

    /**
     * Reshuffles only when shuffle is being turned on; turning it off keeps the current order and
     * just records the mode.
     */
    private void setShuffleMode(ShuffleMode newMode, String messageToDisplay) {

        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when its order differs from the freshly
                // shuffled local list or there is no local list; when both already share one order
                // it is left as is, so the service plays in the order the rows show.
                if (playlist != null ? !serviceList.hasSameOrder(playlist) : true) serviceList.shuffle();
            }
        }

        updateShuffleIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (messageToDisplay != null && messageToDisplay.length() > 0)
            showToast(messageToDisplay);
    }

    /**
     * The saved preference wins; since loadSavedRepeatMode returns OFF when nothing is stored, the
     * playlist and service fallbacks only apply when getPrefs yields null.
     */
    private RepeatMode getRepeatMode() {

        RepeatMode mode = loadSavedRepeatMode();

        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else
                mode = audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same rule as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private ShuffleMode getShuffleMode() {

        ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else
                mode = audioService != null ? audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private RepeatMode loadSavedRepeatMode() {

        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            // RepeatMode.valueOf throws IllegalArgumentException when the stored text is not the
            // exact name of a constant.
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        return mode;
    }

    private ShuffleMode loadSavedShuffleMode() {

        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Scrolls to the first fully visible row stored by saveListState, or to 0 when nothing was
     * stored.
     */
    private void restoreListScroll() {

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) return;

        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null)
            layoutManager.scrollToPosition(listIndex);
    }

    private void saveListState() {

        if (layoutManager == null) return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
        // example when one row is taller than the list, and that is stored as 0.
        if (listIndex == -1) listIndex = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        editor.putInt("listIndex", listIndex);

        // The playlist's player state and current index are written next to the scroll position.
        if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept so the spinner can be put into it, and a spin requested earlier
        // through startProgressWhenReady starts now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            // Without the refresh item the field is cleared, so startRefreshAnimation only records
            // the request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry for the effective shuffle and repeat modes each time the menu
     * opens, so changes made with the indicator buttons show up here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Show what the saved/current mode is
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleSubMenu = shuffleModeMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleItem = shuffleSubMenu.findItem(
                    getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on
                );
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }

        // Show what the saved/current mode is
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatSubMenu = repeatModeMenu.getSubMenu();
            if (repeatSubMenu != null) {
                final RepeatMode mode = getRepeatMode();
                int resourceId;
                switch(mode) {
                case ONE_TRACK:
                    resourceId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    resourceId = R.id.repeat_mode_all;
                    break;
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                default:
                    resourceId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(resourceId);
                if (repeatItem != null) repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.refresh:
            handled = true;
            saveListState();
            startPlaylistExpansion();

            getEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.stop:
            handled = true;
            if (audioService != null) 
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            break;
        // The shuffle entries leave handled false, so after the mode changes the item is still
        // passed on to the superclass.
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_single:
            // The repeat entries need a playlist; without one, the item goes to the superclass
            // unhandled.
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        // The text is built from what the service is playing, with the item url appended after a
        // space for remote items; without a service track the playlist's current item is used, and
        // an empty result falls back to the app name.
        case R.id.share:
            handled = true;
            String messageToSend = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                // The no_track placeholder is never shared as a title.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    messageToSend = getString(R.string.listening_to, title);
                AudioItem ai =  audioService.getCurrentItem();
                if (ai != null && ai.isRemote()) {
                    if (messageToSend.length() > 0) messageToSend += " ";
                    messageToSend += ai.url;
                }
            }
            else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    messageToSend = getNowPlayingText(playlist.getCurrentItem());
                }
            }
            if (messageToSend.length() == 0)
                messageToSend = getString(R.string.listening_to, AppInfo.getName(this, currentThemeIndex));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, messageToSend);
            startActivity(intent);
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both exist and the service holds a playlist that isSameAs reports as this
        // one.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Each entry carries the row position as its item id and its action as its group id, which is
     * how onContextItemSelected tells track and action apart; for example, ringtone on row 5 is
     * group 1, id 5.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {

        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem ai = playlist.getItem(position);
        if (ai != null) {

            menu.setHeaderTitle(ai.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);

        } else {

            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only when the device reports a phone type.
        if (ringtoneAllowed && isPhoneCapable()) {

            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundAllowed) {

            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundAllowed) {

            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {

            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the row position and the group id picks the action.
        int itemPositionIndex = item.getItemId();
        
        // Check first to see if this item has an action association
        switch (itemPositionIndex) {
        // Id -1 carries no row position, so it goes straight to the superclass.
        case -1:
        	return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        case 1: // 'Ringtone' action
            if (ringtoneAllowed) {

                // Setting a sound needs system write access first (checked from API 23 on);
                // without it the write-settings flow runs, and onActivityResult resumes the
                // permission flow when access was granted.
                if (canWriteSettings()) {
                    startPermissionFlow(1, itemPositionIndex);
                }
                else {
                    startWriteSettingsFlow(1, itemPositionIndex);
                }
            }
            break;

        case 2: // 'Notification' action
            if (notificationSoundAllowed) {

                if (canWriteSettings()) {
                    startPermissionFlow(2, itemPositionIndex);
                }
                else {
                    startWriteSettingsFlow(2, itemPositionIndex);
                }
            }
            break;

        case 3: // 'Alarm' action
            if (alarmSoundAllowed) {

                if (canWriteSettings()) {
                    startPermissionFlow(3, itemPositionIndex);
                }
                else {
                    startWriteSettingsFlow(3, itemPositionIndex);
                }
            }
            break;

        case 4: // 'Share' action
            if (shareAllowed) {

                Intent intent = null;

                // Shares the text built by getNowPlayingText for the long-pressed row; a missing
                // playlist or item shows an error toast instead.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemPositionIndex);
                    if (audioItem != null) {
                        String messageToSend = getNowPlayingText(audioItem);
                        if (messageToSend.length() == 0)
                            messageToSend = getString(R.string.listening_to, AppInfo.getName(this, currentThemeIndex));
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, messageToSend);
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                if (intent != null)
                    startActivity(intent);
            }
            break;

        case 6: // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemPositionIndex);
                if (audioItem != null) {

                    // The item is stored before showDialog(3) because onPrepareDialog for the
                    // progress dialog reads pendingItem to start the fetch.
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            break;
            
        case 11: // Download, then play
            
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemPositionIndex);
                // Only cacheable, non-live items: a PendingIntent to the playback service's PLAY
                // action, carrying the row, the playlist id, the manager prefix, the title and a
                // second PendingIntent that loads the saved playlist, is handed to the download as
                // its auto-play intent.
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        
                    // Each PendingIntent gets a fresh request code from RequestCodes.next(),
                    // because the system treats intents differing only in extras as the same
                    // PendingIntent.
                    int uniqueAlarmId = RequestCodes.next();

                    Playlist alarmList = playlist;

                    String trackTitle = audioItem.title;

                    Intent alarmIntent = new Intent("com.mivorio.dev661033.app724090.audio.action.PLAY", null, this, AudioService.class);
                    alarmIntent.putExtra("com.mivorio.dev661033.app724090.extra.TRACK_INDEX", itemPositionIndex);
                    alarmIntent.putExtra("com.mivorio.dev661033.app724090.extra.PLAYER_TYPE", 0);
                    if (alarmList != null) alarmIntent.putExtra("com.mivorio.dev661033.app724090.extra.PLAYLIST_ID", alarmList.id);
                    alarmIntent.putExtra("com.mivorio.dev661033.app724090.extra.PLAYLIST_MANAGER_PREFIX", Audio243610_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) alarmIntent.putExtra("com.mivorio.dev661033.app724090.extra.TITLE", trackTitle);

                    Intent autoPlayIntent = Audio243610_PlaylistManager.createLoadIntent(this, "Audio243610_playlist.json");
                    alarmIntent.putExtra("com.mivorio.dev661033.app724090.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), autoPlayIntent, 0));
                    
                    PendingIntent pendingIntent = PendingIntent.getService(this, uniqueAlarmId, alarmIntent, 0);
                    if (pendingIntent != null) {
                        
                        // With the cache service bound it is called directly; otherwise the
                        // DOWNLOAD action is sent to it with the same url and auto-play intent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.url, false, true, pendingIntent);
                        }
                        else {
                            // Ask the cache service directly, with an auto-play intent
                            Intent cacheIntent = new Intent("com.mivorio.dev661033.app724090.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev661033.app724090.extra.FROM_URI", audioItem.url);
                            cacheIntent.putExtra("com.mivorio.dev661033.app724090.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev661033.app724090.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(cacheIntent);
                        }
                        
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        case 12: // Download
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemPositionIndex);
                // Same filter as the download-then-play case, but without an auto-play intent.
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {

                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.url);
                    }
                    else {
                        Intent cacheIntent = new Intent("com.mivorio.dev661033.app724090.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev661033.app724090.extra.FROM_URI", audioItem.url);
                        cacheIntent.putExtra("com.mivorio.dev661033.app724090.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
            }
            break;

        case 13: // Cancel download
            // Cancelling needs the bound cache service; without it nothing happens.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(itemPositionIndex);
                if (audioItem != null) audioCacheService.cancelDownload(audioItem.url);
            }
            break;

        case 14: // Play
            playTrack(itemPositionIndex);

            getEventName();
            getActivityTitleForAnalytics();
            break;

        case 15:
            playTrack(itemPositionIndex);

            getEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause and stop act only when the row is the current track of the list the service is
        // playing; other rows are ignored.
        case 16: // Pause
            if (audioService != null && playlist != null) {
                boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
                boolean isSelected = playingThisList && playlist.isCurrentIndex(itemPositionIndex);
                if (playingThisList && isSelected) {
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            break;

        case 17: // Stop
            if (audioService != null && playlist != null) {
                boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
                boolean isSelected = playingThisList && playlist.isCurrentIndex(itemPositionIndex);
                if (playingThisList && isSelected) {
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;

        case 18: // Rewind to the start
            // The current row of the playing list is sought to 0 and its stored progress reset;
            // any other row only has its stored progress reset, which needs the cache service. The
            // rows redraw only when something changed.
            if (audioService != null && playlist != null) {
                boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
                boolean isSelected = playingThisList && playlist.isCurrentIndex(itemPositionIndex);
                boolean isDirty = false;
                if (playingThisList && isSelected) {
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemPositionIndex), 0);
                    }
                    isDirty = true;
                } else {
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemPositionIndex), 0);
                        isDirty = true;
                    }
                }

                if (isDirty) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case 19: // Delete
            // Deletes the row's cached file, directly through the bound cache service or else with
            // the DELETE action.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemPositionIndex);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.delete(audioItem.url);
                    }
                    else {
                        Intent cacheIntent = new Intent("com.mivorio.dev661033.app724090.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev661033.app724090.extra.FROM_URI", audioItem.url);
                        startService(cacheIntent);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }
        // Every handled group reports true, even when its guard skipped the action.
        return true;
    }

    /**
     * Records the request, then takes one of three paths: explain and then ask, ask directly, or,
     * with WRITE_EXTERNAL_STORAGE already granted, set the sound now. The asking paths finish in
     * onRequestPermissionsResult, which reads the recorded row.
     */
    private void startPermissionFlow(int requestCode, int trackIndex) {

        pendingPermissionCode = requestCode;
        pendingPermissionTrack = trackIndex;

        // Check if we have write permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted. Are we permitted to ask?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain before asking

                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog,
                            final int which) {
                        // Only the positive button asks for the permission; the negative button,
                        // or any other, drops the pending request.
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio243610.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionCode = -1;
                            pendingPermissionTrack = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                    }
                });


            } else {
                // Request the permission. The result will be returned via
                // 'onRequestPermissionsResult'
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // We already have permission - set the sound now
            switch (requestCode) {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets
            // nothing and still clears the request.
            case 1:
                setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingPermissionCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; dismissing with
     * back or an outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
        dlgAlert.setMessage(message);
        dlgAlert.setPositiveButton("OK", listener);
        dlgAlert.setNegativeButton("Cancel", listener);
        dlgAlert.setOnCancelListener(cancelListener);
        AlertDialog dialog = dlgAlert.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // The row comes from pendingPermissionTrack rather than from the result, and the pending
        // request is cleared afterwards whatever the outcome.
        switch (requestCode) {
            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted - set it now
                    setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted - set it now
                    setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted - set it now
                    setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Records the request and, on OK, opens the system screen for this package's write-settings
     * access with request code 50; onActivityResult continues from there.
     */
    private void startWriteSettingsFlow(final int type, final int trackIndex) {

        pendingPermissionCode = type;
        pendingPermissionTrack = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog,
                                      final int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    final int REQUEST_CODE_PERMISSIONS = 50;
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev661033.app724090"));
                    startActivityForResult(intent, REQUEST_CODE_PERMISSIONS);
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionCode = -1;
                    pendingPermissionTrack = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Before API 23 (M) the access counts as granted, so the result is true; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {

        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            allowed = Settings.System.canWrite(this);
        }

        return allowed;
    }

    /**
     * The dialog steps are posted to uiHandler so they run on the main thread whatever thread
     * calls this. The progress dialog is removed before the info dialog opens at its top.
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats) {

        infoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.url);
                }
            });
        }
    }
    
    /**
     * True for a non-null url that differs from lastBadHtml; a null url counts as already failed.
     */
    private boolean isNewBadHtml(String html) {
    	
    	return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Managed dialogs: id 2 shows the track info, id 3 the fetch spinner. The framework calls
     * onPrepareDialog each time one is shown and restores showing dialogs after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch (id) {
        case 2: // Track Info
            // The view is kept in trackInfoView so updateTrackInfoViews and onSaveInstanceState
            // can reach its text and scroll views.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int id) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        showingTrackInfo = false;
                    }
                })
                .create();

            break;

        case 3: // Track Info Load Progress

            dialog = new ProgressDialog(this);

            ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog) dialog).setIndeterminate(true);
            // Cancelling the spinner stops the fetch and removes the dialog, so the next
            // showDialog(3) builds a fresh one.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });

            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * For id 3 this is where the fetch starts, so it runs on a first show and also when the
     * framework restores the spinner after recreation, using the parcelled pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2 ) {
            updateTrackInfoViews();
        } else if (id == 3) {

            // Get and display track info
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are queried on their server; every other item is read from its
                // file.
                if (item.type.isLive()) {
                    // Streaming, fetch metadata from the stream server
                    if (isNewBadHtml(item.url)) {
                        // We need remote metadata
                        pendingItem = item;
                        StreamInfoTask.OnStreamInfoListener listener = new TrackInfoPlaylistListener(this, item);
                        infoTask = new StreamInfoTask(listener);
                        ((StreamInfoTask) infoTask).execute(new String[] { item.url });
                    }
                    else {
                        // Remote metadata failed before for this stream
                        showTrackInfo(item, StreamStats.none());
                    }
                } else {
                    // Asset or other source: extract the metadata from the file itself

                    pendingItem = item;
                    OnTrackInfoListener listener = new TrackInfoLoadedListener(this, item);

                    if (item.isAsset()) {
                        infoTask = new AssetMetadataTask(listener);
                        try {
                        		String trackUri = item.url;
                            // Restarted on recreation, the fetch may run before the playlist is back.
                            String trackAssetFolder = playlist != null ? playlist.folder : "Audio243610/playlist_14";
                            // A relative asset name is joined to the folder, e.g. folder A and
                            // track b.mp3 give A/b.mp3; a null or empty folder leaves the name as
                            // it is.
                            if (trackAssetFolder != null && !"".equals(trackAssetFolder)) trackUri = trackAssetFolder + '/' + trackUri;
                            AssetFileDescriptor fd = getAssets().openFd(trackUri);
                            ((AssetMetadataTask) infoTask).execute(new AssetFileDescriptor[] {fd});                            
                        } catch (IOException e) {
                            // A file that cannot be opened drops the request and posts
                            // TrackInfoFallbackTask with the item on the main thread.
                            e.printStackTrace();

                            infoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new TrackInfoFallbackTask(this, item));
                            }

                        }
                    }
                    else {
                        // Non-asset items go to MediaMetadataTask by url.
                        infoTask = new MediaMetadataTask(listener);
                        ((MediaMetadataTask) infoTask).execute(new String[] { item.url });
                    }
                }
            }
            else {
                // With no item to fetch, the progress dialog is removed on a later pass through
                // the handler instead of inside this prepare call, and a toast says so.
                if (uiHandler != null) {
                    uiHandler.post(new TrackInfoErrorTask(this));
                }

            }
        }
    }
    
    /** Drops the finished request: there is no fetch left to cancel or to save. */
    void clearTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /** Opens the next info dialog at its top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /** Shows the trackInfo fields in the info dialog's views, when the dialog has them. */
    void updateTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A missing title shows the track_has_no_title text rather than staying blank.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    titleText.setText(trackInfoTitle);
                else
                    titleText.setText(getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional section hides its heading, rule and text together when the value is
            // empty, so the empty artist, album and year set by applyTrackInfo leave those
            // sections hidden.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistText != null) artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumText != null) albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {

                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearText != null) yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it applies after the new text is laid out; the
                        // saved offset is only restored when a description is shown.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null) descriptionText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Only the write-settings screen's code 50 is handled: with access now granted and a
        // request still recorded, the permission flow restarts; without access the request is
        // dropped.
        final int REQUEST_CODE_PERMISSIONS = 50;
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingPermissionTrack != -1) {
                    startPermissionFlow(pendingPermissionCode, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean isPhoneCapable() {
        boolean isPhone = true;
        // PHONE_TYPE_NONE marks a device without telephony; when no TelephonyManager is returned
        // the device still counts as a phone.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            // Device is not capable of making phone calls
            isPhone = false;
        }
        return isPhone;
    }

    /**
     * The checks run in order: mounted external storage, a playlist, a valid row, not a live
     * stream, and for ringtones a phone; each failure shows its own toast. Saving the file and
     * setting the sound are left to SetRingtoneService, which receives the item, the playlist
     * folder and the sound type.
     */
    private void setSystemSound(int trackIndex, int type) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selected = null;
                if(playlist.isValidIndex(trackIndex)) {
                    selected = playlist.getItem(trackIndex);
                }
                if (selected != null) {
                    if (selected.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service saves the file and sets the sound
                    Intent saveFileIntent = new Intent(this, SetRingtoneService.class);
                    saveFileIntent.putExtra("com.mivorio.dev661033.app724090.SetRingtoneService.AUDIO_ITEM", selected);
                    saveFileIntent.putExtra("com.mivorio.dev661033.app724090.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    saveFileIntent.putExtra("com.mivorio.dev661033.app724090.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(saveFileIntent);

                    return;
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Can't write to external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used on this screen have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted() {

        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share text for one item: the title with its album, artist and year in
     * parentheses, the url appended after a space for remote items, or just the url when there is
     * no title.
     */
    private String getNowPlayingText(AudioItem ai) {
        String message = "";
        if (ai != null) {
            String title = ai.title;
            if (title != null && title.length() > 0) {
                String album = ai.album;
                String artist = ai.artist;
                String year = ai.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    // We have some metadata too
                    String informationString = title + " (";
                    if (hasAlbum) {
                        informationString += album;
                        if (hasArtist) informationString += (", " + artist);
                        if (hasYear) informationString += (", " + year);
                    } else {
                        if (hasArtist) {
                            informationString += artist;
                            if (hasYear) informationString += (", " + year);
                        } else {
                            if (hasYear) informationString += year;
                        }
                    }
                    informationString += ')';
                    title = informationString;
                }
                // Else: no metadata --- just use title

                if(ai.isRemote()) {
                    if(title.length() > 0)
                        title += " ";
                    title += ai.url;
                }
            } else {
                // No title, just put in URL, or Filename
                title = "";
                String pls = ai.url;
                if (pls != null && pls.length() > 0) {
                    title = ai.url;
                }
            }
            message = title;
        }
        
        // Every path, including a null item, is wrapped in the listening_to string.
        message = getString(R.string.listening_to, message);
        return message;
    }

    @Override
    public void onClick(View v) {

        if (v == null) return;

        int id = v.getId();

        // Play hands the whole list over and starts the playlist's current track, or track 0
        // without a list, even when the service was holding another list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev661033.app724090.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev661033.app724090.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop) {
            if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev) {
            // When the service plays this list, the previous action goes to it; otherwise only the
            // local current index moves and the rows redraw, so the next Play starts from there.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            // Same split as prev: the service moves when it plays this list, otherwise the local
            // list advances with a MANUAL reason.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the effective mode rather than
            // the indicator's look.
            final ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
            // new mode.
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Before the menu exists the request is only remembered in startProgressWhenReady, and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }
    
    /**
     * Looks up the seek bar each time because onStop clears it; without one the method returns
     * before touching anything else.
     */
    private void refreshPlayerUi() {

        progressBar = (SeekBar) findViewById(R.id.seekbar);

        if (progressBar == null) return;

        if (audioService != null && isPlayingThisPlaylist()) {
            // This playlist is loaded in the service

        	// Set progress slider for active track
            progressBar.setEnabled(true);
            if (audioService.hasTrack()) {
            	progressBar.setMax(audioService.getDuration());
                // The service's title replaces the current one only when no title view is cached
                // or the status is empty or no_track, so a title already on screen is kept while
                // the view stays cached.
                if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                	setTrackTitle(audioService.getNowPlayingText());
            	}

                int playbackPosition = audioService.getCurrentPosition();
                // A position or duration of -1 is shown as 0:00.
                if (playbackPosition != -1) {
                	progressBar.setProgress(playbackPosition);
                	setCurrentTime(TimeFormatter.format(playbackPosition));
                }
                else {
                	progressBar.setProgress(0);
                	setCurrentTime("0:00");
                }
                int totalPlaybackTime = audioService.getDuration();
                if (totalPlaybackTime != -1) {
                	setTotalTime(TimeFormatter.format(totalPlaybackTime));
                }
                else {
                	setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // The one-second updater is scheduled only while the service plays, and it
                    // reposts itself from there.
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                progressBar.setProgress(0);
            }

            // Set listener for seek bar
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only do this if initiated by user action
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else {
            // Disable progress bar for idle
            progressBar.setEnabled(false);

            // Update progress bar for idle
            progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

    }

    /**
     * Asks the manager to read the json file, passing the allowed age in milliseconds; the answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev661033.app724090.Audio243610.PlaylistManager.action.LOAD", null, this, Audio243610_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME", "Audio243610_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The list travels through the manager's static slot rather than the intent, which carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app724090.Audio243610.PlaylistManager.action.SAVE", null, this, Audio243610_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME", "Audio243610_playlist.json");
        Audio243610_PlaylistManager.setSharedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Ignores every broadcast while the service plays another list, so only this list's state
     * reaches the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev661033.app724090.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app724090.extra.PLAYER_TYPE", 0);
                // PlayerState.valueOf needs the exact constant name in the STATE extra.
                PlayerState newState = PlayerState.valueOf(stateName);
                switch (newState) {
                case Stopped:
                    resetProgressDisplay();
                    updatePlayPauseButtons(false);
                    stopTitleBlink();
                    // A stopped player blanks a real title but keeps the no_track text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                    break;

                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTitleBlink();

                    if (progressBar != null) progressBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;

                case Playing:
                    refreshPlayerUi();
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startBlink();
                    break;
                }

                // The rows redraw after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev661033.app724090.broadcast.POSITION_CHANGED".equals(action)) {

                if (progressBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev661033.app724090.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            else if ("com.mivorio.dev661033.app724090.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a new text arriving while stopped with a real
                // title on screen is blanked, matching the Stopped handling.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev661033.app724090.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev661033.app724090.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // A service error replaces the title; a broadcast without a message changes
                    // nothing.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show the cache state, so each change redraws them.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
            // Entries read from disk after the sync ran are brought in line with the playlist too.
            if ("com.mivorio.dev661033.app724090.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                if (cacheTask != null) {
                    cacheTask.cancel(true);
                    cacheTask = null;
                }
                startCacheSync();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev661033.app724090.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.mivorio.dev661033.app724090.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's results: a loaded or expanded list replaces this screen's playlist and
     * is merged into the service, a missing file starts an expansion, and an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev661033.app724090.Audio243610.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed against the old playlist before the field is replaced: true when the
                // service has no list or holds one matching the old one.
                boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio243610_PlaylistManager.getSharedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                  	// The loaded list takes the saved modes, not whatever modes it came with.
                  	playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded list is written back to the file right away.
                    savePlaylist();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == PlayerState.Paused) {
                            startBlink();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev661033.app724090.Audio243610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpansion();
            }
            else if ("com.mivorio.dev661033.app724090.Audio243610.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same check as in the LOADED branch, again made before the field is replaced.
                boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedList = Audio243610_PlaylistManager.getSharedPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when no list came back.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev661033.app724090.Audio243610.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev661033.app724090.Audio243610.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusString = intent.getStringExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf needs the exact constant name in the STATUS extra.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_SAVING:
                        return;

                    case ERROR_LOADING:
                        return;

                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Ticks once a second: it shows the position (0:00 for -1) and reposts itself only while the
     * service plays, so pausing or stopping ends the chain, and so does a cleared progressBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService == null) return;

            if (progressBar != null) {
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    progressBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
                else {
                    progressBar.setProgress(progress);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Come back around again
                    progressBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Pause is shown only while playing this list; in every other case play is shown and pause
     * hidden.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        if (isPlaying && isPlayingThisPlaylist()) {
            if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
            if (playButton != null) playButton.setVisibility(View.GONE);
            if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
            if (pauseButton != null) pauseButton.setVisibility(View.VISIBLE);
        }
        else {
            if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
            if (playButton != null) playButton.setVisibility(View.VISIBLE);
            if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
            if (pauseButton != null) pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shuffle on keeps the current icon and only switches to the highlight tint.
     */
    private void updateShuffleIndicator(final ShuffleMode shuffleMode) {

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle == null) return;
        switch (shuffleMode) {
            case SEQUENTIAL:
                indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicatorShuffle.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                indicatorShuffle.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicatorShuffle.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    /**
     * ONE_TRACK has its own icon; ALL_TRACKS and OFF share one icon and differ only in tint.
     */
    private void updateRepeatIndicator(final RepeatMode repeatMode) {

        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicatorRepeat == null) return;

        switch (repeatMode) {
        case OFF:
            indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicatorRepeat.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
            break;
        case ONE_TRACK:
            indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            indicatorRepeat.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
            break;
        case ALL_TRACKS:
            indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            int accentColor = ThemeAttrs.resolveColor(this, R.attr.colorPrimary);
            indicatorRepeat.setColorFilter(accentColor);
            indicatorRepeat.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
            break;
        default:
            indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicatorRepeat.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    /**
     * One Toast instance is reused and only its text updated, so rapid mode changes do not queue a
     * toast each.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Like setCurrentTime, looks the label up only the first time and keeps it in a field.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
    
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    
    /**
     * statusText is updated even when no view is found, so the saved state and the title checks
     * follow the last requested text.
     */
    private void setTrackTitle(String title) {
    	statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    // Blinks the current playback time
    private Blinker blinkHelper = new Blinker(new Runnable() {

        @Override
        public void run() {

            // Each step flips the label between visible and invisible; with no time view yet,
            // nothing flips.
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                   currentTimeView.setVisibility(View.VISIBLE);
                } else {
                   currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * The blinker toggles currentTimeView, which is only set once setCurrentTime has run. Before
     * that, there is no blink to stop. The view is left visible.
     */
    private void stopTitleBlink() {

        if (blinkHelper == null || currentTimeView == null) return;

        blinkHelper.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private void startBlink() {
        
        // Starts the blinker that toggles the current-time label; stopTitleBlink ends it and
        // leaves the label visible.
        if (blinkHelper != null) blinkHelper.start();
    }

    /**
     * False without the cache service or with a null or empty name; otherwise whether the path the
     * service returns exists on disk.
     */
    private boolean isCachedFileReady(String cacheFromUri) {

        return audioCacheService != null && cacheFromUri != null && cacheFromUri.length() > 0
            && new File(audioCacheService.getCachePath(cacheFromUri)).exists();
    }

    /**
     * Stats count only when they are not the StreamStats.none() object. The song title goes below
     * the item title after two line separators, for example "Radio", blank line, "Tune". Any
     * non-zero status is shown as online.
     */
    private void applyTrackInfo(AudioItem item, StreamStats stats) {
        if (stats != null && stats != StreamStats.none()) {
            String lineSeparator = System.getProperty("line.separator");
            if(stats.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            String listenerInfo = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            listenerInfo += lineSeparator +
                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSeparator +
                getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator +
                getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator +
                getString(R.string.metadata_bitrate, stats.bitrate);
            trackInfoShoutcast = listenerInfo;
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are emptied, so their dialog sections stay hidden; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Resets the seek bar and the time label to zero after a stop, looking the bar up again if
     * onStop cleared it.
     */
    private void resetProgressDisplay() {

        if (progressBar == null)
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            progressBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    // Call whenever the playlist changes and the service might be referencing old data
    private void mergePlaylist(Playlist freshPlaylist) {
        
        // Callers assign the fresh list to playlist first, so the isEqualTo test compares the
        // service list with the fresh one; when they are equal no index matching happens.
        if (audioService == null || freshPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.checkState();

            if (!servicePlaylist.isEqualTo(playlist)) {

                // A service list for a different playlist is left untouched and no handover
                // happens.
                if (!servicePlaylist.isSameAs(freshPlaylist))
                    return;

                int nowPlayingIdx = servicePlaylist.getCurrentIndex();
                // Make sure that this idx points to the item being played
                if (nowPlayingIdx == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(nowPlayingIdx), audioService.getCurrentItem())) {
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null) {
                        nowPlayingIdx = freshPlaylist.indexOf(nowPlaying);
                        // If that did not find it, look it up by its url
                        if (nowPlayingIdx == -1)
                            nowPlayingIdx = freshPlaylist.indexOf(nowPlaying.url);
                    }
                    else {
                        nowPlayingIdx = -1;
                    }
                }

                if (freshPlaylist.isValidIndex(nowPlayingIdx))
                    freshPlaylist.setCurrentIndex(nowPlayingIdx);
            }

            // The fresh list takes over the service's player state.
            freshPlaylist.playerState = audioService.getState();
        }

        // startIndex is reset on every handover. When the service had no playlist, the fresh
        // list is installed directly without any index matching.
        audioService.setPlaylist(freshPlaylist);
        audioService.startIndex = 0;
    }

    private void updateModeIndicators() {
        // Redraws both indicators from the effective modes, which come from the saved preferences
        // first.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected void onUserLeaveHint() {}

    // Brings the cache state of every playlist item in line with the player and the files on disk
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Set before execute(); doInBackground reaches the activity's playlist and services
         * through it from the worker thread.
         */
        Audio243610 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            // With the playback service, entries also get their play state; without it only the
            // file checks run.
            if (list != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isEnabled();
                boolean downloadingAllowed = CacheSettings.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // and playingThisList already keeps the play-state steps from running.
                    AudioItem nowPlaying = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each item, so cancel(true) from onStop or a
                    // LOADED broadcast stops the pass between items.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isNowPlaying = audioItem.isSameAs(nowPlaying);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A keep-offline entry whose file is missing or whose storage is
                                // disabled loses its downloaded mark; a plain DOWNLOADED entry is
                                // re-marked or reset to NONE after the same check.
                                if (cacheItem.keepOffline) {
                                    if (!(storageAvailable && activity.isCachedFileReady(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileReady(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading when downloads are allowed and
                                // the item can be cached; a PLAYING or STREAMING mark on any item
                                // other than the one playing becomes STOPPED.
                                if (downloadingAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        activity.audioCacheService.download(audioItem.url);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThisList || !isNowPlaying)) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing item gets STREAMING or PLAYING, or PAUSED when paused;
                            // in any other player state it is skipped without marking a change.
                            if (playingThisList && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    // Without the playback service, keep-offline entries with a ready file and
                    // entries not marked DOWNLOADED are skipped; every other cached entry is
                    // corrected and marks the pass as changed.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.keepOffline) {
                                    if (storageAvailable && activity.isCachedFileReady(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileReady(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}
    }

}
