/*
 * Shows a playlist with playback controls, playing through a bound AudioService while an
 * AudioCacheService tracks cached copies of the tracks. The playlist is built at once from
 * resource arrays or, when it is expandable, loaded or expanded by Audio243593_PlaylistManager,
 * whose local broadcasts replace the playlist field and pass it on to the service. onStart binds
 * both services and registers four receivers; onStop saves an expandable playlist, unbinds and
 * unregisters them, so service updates reach the UI only in between. Row context menus put the
 * action in the group id and the row index in the item id, leading to a track-info fetch, a
 * permission chain ending in SetRingtoneService, or cache and playback intents.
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

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from the transport buttons and the two mode indicators, and row taps and
 * context-menu requests from PlaylistAdapter, which gets this activity passed in when
 * refreshPlaylistView creates it.
 */
public class Audio243593 extends MivorioActivity
                          implements View.OnClickListener, PlaylistAdapter.RowClickListener, PlaylistAdapter.RowMenuListener {
    /**
     * Preferences file that keeps the repeat and shuffle modes across launches; the list scroll
     * position and player state go instead to the activity's own getPreferences file in
     * saveListState.
     */
    private static final String PREFS_PLAYER = "com.mivorio.dev661033.app724090.AudioActivity";
    private static final String PREFKEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Stores the ShuffleMode name, written by setShuffleMode with mode.name() and read back by
     * getSavedShuffleMode with valueOf, so any other string under this key would make that read
     * throw.
     */
    private static final String PREFKEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private View trackInfoView;
    private MenuItem refreshItem;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The list this screen shows and edits. PlaylistManagerReceiver replaces it on load or expand,
     * and onServiceConnected swaps in the service's own instance when isSameAs holds, after which
     * index and order changes made through either side touch the same object.
     */
    private Playlist playlist;
    private CacheSession pendingLoader;
    private Toast toast = null;
    /**
     * References taken from the binders. audioService keeps its value after unbinding until
     * onDestroy clears it, and cacheService is not cleared anywhere in this class.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Saved and restored as "LastBad7Html" across recreation; isNewTrackInfo treats a url equal to
     * it as already known, so onPrepareDialog skips the stream fetch for that live item and shows
     * its info without stats.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info progress dialog 3 is fetching. It survives recreation as the
     * "GettingTrackInfo" parcelable so the fetch can start again, and showTrackInfo,
     * clearTrackInfo, the dialog's cancel listener and onDestroy clear it.
     */
    private AudioItem pendingTrack;
    /**
     * Background fetch for pendingTrack, created in onPrepareDialog as a StreamInfoTask,
     * AssetMetadataTask or MediaMetadataTask; cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    private TrackInfoTask pendingTask;
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
     * a non-null field means it is registered.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs, because startCacheSync starts a task only while this is null. Nothing
     * resets it when the task finishes, so later calls do nothing until onStop or a cache LOADED
     * broadcast cancels and clears it.
     */
    private PlaylistCacheTask cacheSyncTask;
    /**
     * Last text given to setTitleText, kept even when the title view is missing. It goes into the
     * saved state and decides, in refreshPlaybackUi and the Stopped handling, whether the title
     * may be replaced or cleared.
     */
    private String statusText;
    /**
     * True when the options menu keeps its refresh item, which happens only for expandable
     * playlists; saved as "NeedRefreshAction" so a recreated screen keeps the item while the
     * manager is still busy.
     */
    private boolean refreshPending;
    /**
     * Set when showRefreshAction runs before onCreateOptionsMenu has captured refreshItem;
     * onCreateOptionsMenu then shows the spinner, and hideRefreshAction drops the request.
     */
    private boolean progressStartPending;
    private boolean playlistExpandable;
    /**
     * When true, the first track plays once both the playlist and the service are present.
     * onCreate sets it false, and refreshPlaylistView and onServiceConnected clear it after acting
     * on it.
     */
    private boolean playFirstOnLoad;
    private boolean retainingInstance;
    /**
     * Index from the "AutoPlayTrack" launch extra, with -1 meaning none. Whichever of
     * refreshPlaylistView or onServiceConnected first has both playlist and service consumes it
     * and resets it to -1, so it acts at most once.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it cannot
     * clash with the permission request codes 1 to 3, which are the sound menu groups.
     */
    private static final int REQUEST_SETTINGS_PERMISSION = 50;
    /**
     * True while dialog 2 is up. The dialog's OK and cancel listeners clear it, and
     * onSaveInstanceState stores it so the info fields are shown again after recreation.
     */
    boolean showingTrackInfo;
    /**
     * True from onServiceConnected until onStop or a lost connection; together with bindPending it
     * decides whether onStart binds and whether onStop unbinds.
     */
    private boolean serviceBound;
    private boolean bindPending = false;
    private StreamType playerType = StreamType.STREAM;
    /**
     * Scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from the live
     * view while the dialog shows, and updateTrackInfoViews scrolls back to it after setting the
     * description.
     */
    int trackInfoScrollY;
    /**
     * Passed to AppInfo.getName for the fallback share text; this class never changes it from -1.
     */
    int themeIndex = -1;
    /**
     * Texts for dialog 2, filled by showTrackInfo, shown by updateTrackInfoViews and kept in the
     * saved state; a null or empty field hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Background of the music control bar, set only when onToolbarSwatchReady receives a value
     * other than -1.
     */
    private int swatchColor;
    /**
     * Tint for the transport buttons, title and times and for active shuffle or repeat icons; the
     * initial value holds only until applyThemeColors finds a theme colour or receives one.
     */
    private int accentColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat icons, derived in applyThemeColors from accentColor
     * through the toolbar theme, or equal to accentColor when that theme does not resolve.
     */
    private int defaultColor = -536870913;
    /**
     * Menu group of the sound being set, 1 ringtone, 2 notification, 3 alarm, or -1 for none. With
     * pendingItemIndex it carries the request across the rationale dialog, the system permission
     * request and the settings screen, and every path that ends a request resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * These flags decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on groups 1 to 4; with the values set here only share is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Holds bindService's result from onStart and becomes true again on connect; onStop unbinds
     * only while it is true.
     */
    private boolean cacheBound;
    /**
     * Flips currentTimeView between visible and invisible while this playlist is paused; started
     * on the Paused state or on connect, stopped through stopBlinking.
     */
    private Blinker blinker;
    private boolean blinkVisible = false;
    /**
     * Created together with the activity on the main thread, so runnables posted through it, such
     * as the info dialog update, run on the UI thread even when posted from another thread.
     */
    private final Handler handler = new Handler();
    private Runnable progressUpdater;
    private int initialRotation = -1;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentHelper reachabilityChecker = new MivorioActivity.ParentHelper();
    private static boolean enabled = true;

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio243593_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        // -1 means no swatch, so the control bar keeps its colour. The accent is applied either
        // way, and -1 there makes applyThemeColors take it from the toolbar theme.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Both runnables are built here so they can reach the activity's fields. progressUpdater
     * copies the service position into the seek bar and the current-time text and reschedules
     * itself 1000 ms later only while the service is playing, so pausing or stopping ends the
     * chain; refreshPlaybackUi starts it.
     */
    public Audio243593() {
        progressUpdater = new Runnable() {
            public void run() {
                if (audioService == null) {
                    return;
                }
                if (seekBar != null) {
                    int curr = audioService.getCurrentPosition();

                    // -1 means the service has no position yet, so the time reads 0:00 instead of
                    // a formatted value.
                    if (curr != -1) {
                        seekBar.setProgress(curr);
                        setCurrentTimeText(TimeFormatter.format(curr));
                    } else {
                        seekBar.setProgress(curr);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // onStop nulls the seekBar field, so a tick that fires afterwards finds it
                        // null and neither updates nor reschedules.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };
        // blinkVisible holds the visibility to apply on the next tick and flips each time;
        // stopBlinking makes the view visible again so blinking cannot end with the time hidden.
        blinker = new Blinker(new Runnable() {
            public void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio243593_activity_title);

        // The stub is inflated first so the findViewById calls below can see the views it brings
        // in; a null inflate result hides the stub instead.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout. The stub leaves the
            // hierarchy once inflated, so the later lookup of R.id.music_controls in
            // onToolbarSwatchReady finds the inflated root only if that layout gives it this id.
            musicControls.setInflatedId(View.NO_ID);
            View musicControlsView = musicControls.inflate();
            if (musicControlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that changes to the adapter's content do not change the size of the
        // list view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True while track info is shown or still being fetched
        boolean showingOrGettingInfo;
        // Keys match onSaveInstanceState. A pending fetch counts as getting info even when the
        // dialog flag was false, which later cuts the age sent with the playlist load to 0.
        if (savedInstanceState != null) {
            showingOrGettingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingOrGettingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                showingOrGettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingOrGettingInfo = false;
        }

        Intent callingIntent = getIntent();
        if (callingIntent != null) {
            // -1 when the extra is missing; see autoPlayTrackIndex.
            autoPlayTrackIndex = callingIntent.getIntExtra("AutoPlayTrack", -1);
            callingIntent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnLoad = false;
        // A manager that is already at work reports through the broadcasts PlaylistManagerReceiver
        // handles, so no second load or expansion starts here.
        boolean isLoadingOrExpanding = Audio243593_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio243593_track_types, R.array.Audio243593_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, goes out as MAX_AGE_MILLISECS on a
                // plain start; when a track-info dialog was showing or being fetched before
                // recreation, 0 is sent instead.
                long maxAge = (!showingTrackInfo && !showingOrGettingInfo) ? 1000 * 60 * 60 * 24 : 0;
                loadPlaylistFromFile(maxAge);
            } else {
                // Non-expandable playlists need no service round trip: the resource arrays become
                // the playlist right here, carrying the saved modes and this class name as owner,
                // and the list is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistName = "Audio243593/playlist_11";
                Playlist.PlaylistExpander tracks = expander
                        .withResources(this,
                                R.array.Audio243593_track_files,
                                R.array.Audio243593_track_titles,
                                R.array.Audio243593_track_descriptions,
                                R.array.Audio243593_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getEffectiveShuffleMode();
                tracks.repeatMode = getEffectiveRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // A recreated activity got both flags from its bundle; only a fresh start reads them
            // from the resources, keeping the refresh item exactly when the playlist is
            // expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio243593_track_types, R.array.Audio243593_track_files);
                refreshPending = playlistExpandable;
            }
            // Shows the spinner now, or marks it pending until the options menu exists.
            if (Audio243593_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(3 );

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display screen = wm.getDefaultDisplay();
        if (screen != null) {
            initialRotation = screen.getRotation();
        }

        // -1 asks applyThemeColors to read the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Sets accentColor from the argument, or from the toolbar theme's text colour when given -1,
     * then derives defaultColor as the theme's secondary colour for that accent. Transport
     * buttons, title and times take the accent, while shuffle and repeat take defaultColor, the
     * same inactive tint updateShuffleIcon and updateRepeatIcon use. If the theme attribute
     * resolves to 0 with -1 given, accentColor keeps its earlier value and defaultColor equals it.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int theme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.accentColor = ThemeAttrs.getTextColor(ThemeAttrs.getStyledContext(this, theme));
            }
        } else {
            this.accentColor = accentColor;
        }
        this.defaultColor = this.accentColor;
        int theme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.defaultColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getStyledContext(this, theme), this.accentColor);
        }
        ImageView playImageButton = (ImageView)findViewById(R.id.play);
        if (playImageButton != null) {
            playImageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageButton = (ImageView)findViewById(R.id.pause);
        if (pauseImageButton != null) {
            pauseImageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }
        ImageView prevImageButton = (ImageView)findViewById(R.id.prev);
        if (prevImageButton != null) {
            prevImageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageButton = (ImageView)findViewById(R.id.next);
        if (nextImageButton != null) {
            nextImageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
    }

    private static String getAudioEventName() {
        return "audio_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getStreamType(this);

        // bindPending covers the gap between bindService and onServiceConnected, so a second
        // onStart in that window does not bind again.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // BIND_AUTO_CREATE creates the service if it is not running; player type 0 travels as
            // an extra on the START action.
            Intent intent = new Intent("com.mivorio.dev661033.app724090.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app724090.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind leaves it false and the next
            // onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Registered on LocalBroadcastManager, so only broadcasts sent inside this process
            // through the same manager arrive.
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app724090.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app724090.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app724090.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app724090.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app724090.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app724090.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev661033.app724090.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev661033.app724090.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev661033.app724090.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev661033.app724090.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app724090.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app724090.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app724090.Audio243593.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app724090.Audio243593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app724090.Audio243593.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app724090.Audio243593.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app724090.Audio243593.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio243593_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio243593_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still waiting for onServiceConnected has already registered playbackConnection,
        // so it is unbound as well.
        if (serviceBound || bindPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (null != setRingtoneReceiver) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (null != playlistManagerReceiver) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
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
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Gives the manager a fresh playlist carrying the name, effective modes and owner before
     * sending EXPAND with the resource array ids and the file name, asking it to save once
     * expanded. The spinner shown at the end is hidden by the PLAYLIST_EXPANDED broadcast or by an
     * ERROR with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app724090.Audio243593.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio243593_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistName = "Audio243593/playlist_11";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio243593_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILES_RES_ID", R.array.Audio243593_track_files);
        intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243593_track_titles);
        intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243593_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243593_track_types);
        intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME", "Audio243593_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the scroll position and starts a cache sync. Auto-play needs both playlist and service;
     * without the service, onServiceConnected handles it. Playback starts only if the service is
     * stopped, or paused on another playlist, so a paused track of this playlist is not replaced.
     * Example: autoPlayTrackIndex 2 with the service paused on this playlist plays nothing, yet
     * the index still resets to -1.
     */
    private void refreshPlaylistView() {

        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio243593));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        startCacheSync();
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrackIndex >= 0) {
            boolean isSame = playlist != null && playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                playTrackAt(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
            playFirstOnLoad = false;
        } else if (playFirstOnLoad) {
            boolean isSame = playlist != null && playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                playTrackAt(0);
            }
            playFirstOnLoad = false;
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The local current index moves even when nothing plays. Playback needs an item at that
     * adapter position and a known service; the service then receives this playlist and a PLAY
     * intent with the index, and sending it through startService keeps the service running beyond
     * the binding. Nulling titleView makes the next refreshPlaybackUi replace the title with the
     * service's now-playing text.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        boolean isPlayable = false;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        } else {
            item = null;
        }
        if (item != null) {
            isPlayable = (null != audioService);
        }
        if (isPlayable) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayWhenReady(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app724090.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            // If the service is not bound, this intent also binds it and onServiceConnected
            // refreshes the screen; otherwise the screen is refreshed now.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences(PREFS_PLAYER, Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist and the icon, then stores its name with
     * commit, which writes synchronously. A null or empty msg, as the menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREFKEY_REPEAT_MODE, mode.name());
                ed.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Switching to SHUFFLE shuffles the local playlist and redraws the rows; the service's
     * playlist is shuffled only when there is no local playlist or its order differs from the
     * local one. Switching to SEQUENTIAL only records the mode on both lists and restores no
     * order. The mode is then shown and stored as in setRepeatMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREFKEY_PLAYLIST_MODE, mode.name());
                ed.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The saved mode wins whenever the preferences object exists, since getSavedRepeatMode then
     * defaults to OFF; the playlist, the service and OFF are consulted only when it returns null.
     * getEffectiveShuffleMode follows the same order, ending with SEQUENTIAL.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Parses the stored name with valueOf, giving OFF when nothing is stored; a stored string that
     * is not a RepeatMode name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString(
                    PREFKEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString(
                    PREFKEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Scrolls to the row saveListState stored, or to row 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for instance
     * on an empty list, and that is stored as 0. With a playlist, its player state name and
     * current index go into the same commit.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                this.showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = this.getEffectiveRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                this.saveListState();
                this.expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share: {
                // Share text comes from the service when it has a track, else from the local
                // playlist's current item, with the app name as the last fallback. Example:
                // now-playing text "Song" on a remote item gives the listening_to text for "Song",
                // a space, then the item url.
                String recentTrack = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is skipped like an empty title, so it never ends up
                    // in the shared text.
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        recentTrack = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        String uri = currentItem.url;
                        if (recentTrack.length() > 0) {
                            recentTrack += " ";
                        }
                        recentTrack += uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    recentTrack = buildShareText(playlist.getCurrentItem());
                }
                if (recentTrack.length() == 0) {
                    recentTrack = getString(R.string.listening_to, AppInfo.getName(this, themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, recentTrack);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // Stop goes to the service whenever it is known, whichever playlist it is playing.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThisPlaylist = false;

        if ((audioService != null) && (playlist != null)) {
            isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
        }
        return isPlayingThisPlaylist;
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem item;
        if ((playlist != null) && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6 , position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent chooser;
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int type = item.getGroupId();
        switch (type) {
            // Sound groups first need permission to write system settings; without it the settings
            // screen comes first, and onActivityResult resumes with the storage step.
            case 1:
                chooser = null;
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(1, index);
                    } else {
                        requestSettingsThenSet(1, index);
                    }
                }
                break;
            case 2:
                chooser = null;
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(2, index);
                    } else {
                        requestSettingsThenSet(2, index);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(3, index);
                    } else {
                        requestSettingsThenSet(3, index);
                    }
                }
                break;
            // Share builds a plain-text ACTION_SEND for the row's item; a missing item or playlist
            // shows a toast and starts nothing.
            case 4:
                chooser = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            String shareText = buildShareText(item1);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getName(this, themeIndex));
                            }
                            chooser = new Intent(Intent.ACTION_SEND);
                            chooser.setType("text/plain");
                            chooser.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (chooser != null) {
                        startActivity(chooser);
                    }
                }
                break;
            // Only records the item and opens dialog 3, whose onPrepareDialog starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        pendingTrack = item1;
                        showDialog(3);
                    }
                }
                break;
            // Download, then play, for cacheable non-live items only. A PLAY intent for
            // AudioService carries the index, playlist id, manager prefix, title and a
            // PendingIntent that reloads the playlist file; it is wrapped in a PendingIntent the
            // cache service receives for after the download. A bound cache service is called
            // directly, otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
            // PendingIntent.
            case 11:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if ((item1 != null) && item1.isCacheable() && !item1.type.isLive()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = item1.title;
                        Intent playIntent = new Intent("com.mivorio.dev661033.app724090.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev661033.app724090.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev661033.app724090.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev661033.app724090.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev661033.app724090.extra.PLAYLIST_MANAGER_PREFIX", Audio243593_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev661033.app724090.extra.TITLE", trackTitle);
                        }
                        Intent loadPlaylistIntent = Audio243593_PlaylistManager.createLoadIntent(this, "Audio243593_playlist.json");
                        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                        playIntent.putExtra("com.mivorio.dev661033.app724090.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(item1.url, false, true, playPendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev661033.app724090.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev661033.app724090.extra.FROM_URI", item1.url);
                                intent.putExtra("com.mivorio.dev661033.app724090.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev661033.app724090.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the same checks as group 11, with AUTOPLAY false and no play intent.
            case 12:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if ((item1 != null) && item1.isCacheable() && !item1.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(item1.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev661033.app724090.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app724090.extra.FROM_URI", item1.url);
                            intent.putExtra("com.mivorio.dev661033.app724090.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; unlike download and delete there is no
            // intent to fall back on.
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        cacheService.cancelDownload(item1.url);
                    }
                }
                break;
            // Groups 14 and 15 both play the row the way a tap does.
            case 14:
                playTrackAt(index);
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(index);
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop, groups 16 and 17, act only when the row is the current track of the
            // playlist the service holds, so a menu on any other row does nothing.
            case 16:
                boolean isPlayable = false;

                if ((audioService != null) && (playlist != null)) {
                    isPlayable = playlist.isSameAs(audioService.getPlaylist());
                    isPlayable = isPlayable && playlist.isCurrentIndex(index);
                }
                if (isPlayable) {
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                isPlayable = false;

                if ((audioService != null) && (playlist != null)) {
                    isPlayable = playlist.isSameAs(audioService.getPlaylist());
                    isPlayable = isPlayable && playlist.isCurrentIndex(index);
                }
                if (isPlayable) {
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Rewind: on the service's current track the player seeks to 0 and the stored progress
            // resets; on any other row only the stored progress resets, which needs the cache
            // service. Rows redraw only when one of these happened.
            case 18:
                isPlayable = false;
                if ((audioService != null) && (playlist != null)) {
                    isPlayable = playlist.isSameAs(audioService.getPlaylist());
                    isPlayable = isPlayable && playlist.isCurrentIndex(index);
                    if (isPlayable) {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            isPlayable = true;
                        }
                    }
                    if (isPlayable) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete uses the bound cache service or, failing that, a DELETE intent with the item
            // url.
            case 19:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        if (cacheService != null) {
                            cacheService.delete(item1.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev661033.app724090.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app724090.extra.FROM_URI", item1.url);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Records type and index first, because the permission answer arrives later in
     * onRequestPermissionsResult or through the rationale dialog. With storage already granted the
     * sound is set at once and both fields reset. Otherwise the type itself is the request code,
     * so codes 1 to 3 map back to ringtone, notification and alarm.
     */
    private void requestStorageThenSet(int type, int index) {
        permissionRequestCode = type;
        pendingItemIndex = index;

        boolean granted = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!granted) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // With a rationale due, the explanation comes first; OK requests the permission, and
            // the other button or a cancel drops the pending request.
            if (showRationale) {
                String permissionRequest = getString(R.string.file_save_permission_request);
                showPermissionDialog(permissionRequest,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio243593.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_NEUTRAL:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // Without a rationale due, the system permission dialog opens directly, or the
                // request is refused at once if the user chose not to be asked again.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Maps menu group 1, 2 and 3 to the ringtone, notification and alarm type that
            // setSystemSound and getSoundTypeLabel take.
            switch(type) {
                case 1:
                    setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers dismissing with back.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener l,
                                      DialogInterface.OnCancelListener c) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton("OK", l).setNegativeButton("Cancel", l).setOnCancelListener(c).create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Opens the system screen that lets this package write settings; the outcome arrives in
     * onActivityResult under REQUEST_SETTINGS_PERMISSION, where the stored type and index resume
     * the chain. Declining or cancelling the explanation dialog drops them.
     */
    private void requestSettingsThenSet(int type, int index) {
        permissionRequestCode = type;
        pendingItemIndex = index;

        String permissionRequest = getString(R.string.write_settings_permission_request);
        showPermissionDialog(permissionRequest,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev661033.app724090"));
                                // The answer is read in onActivityResult with canWriteSettings,
                                // not from the result code.
                                startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Before Android 6.0 (API 23) writing settings needs no runtime grant, so true is returned;
     * from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Clears the pending fetch on the calling thread, then posts the dialog work to the UI thread:
     * it removes progress dialog 3, fills the info fields and opens dialog 2. Stats count only
     * when info is not the StreamStats.none() instance. Example: item "Radio" with song "Tune"
     * gives "Radio", two line separators, then "Tune", and a non-zero status picks the online text
     * before the listener, peak, max and bitrate lines. Artist, album and year are cleared, the
     * description comes from the item and the scroll resets.
     */
    void showTrackInfo(final AudioItem item, final StreamStats info) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    if ((info != null) && (info != StreamStats.none())) {
                        String nl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            String title = item.title;
                            title += (nl + nl + info.getSongTitle());
                            trackInfoTitle = title;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String shoutcastText = getString(
                                info.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline);
                        shoutcastText += (nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        shoutcastText += (nl + getString(R.string.metadata_peak_listeners, info.peakListeners));
                        shoutcastText += (nl + getString(R.string.metadata_max_listeners, info.maxListeners));
                        shoutcastText += nl + getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = shoutcastText;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewTrackInfo(item.url);
                }
            });
        }
    }

    /**
     * A null url is never new; any other url is new unless it equals lastBadHtml. Example: with
     * lastBadHtml null, every non-null url counts as new.
     */
    private boolean isNewTrackInfo(String uri) {
        boolean isNew = false;

        if ((uri != null) && !uri.equals(lastBadHtml)) {
            isNew = true;
        }
        return isNew;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            updateTrackInfoViews();
        } else if (id == 3) {
            // The fetch starts here rather than at the menu click. A dialog 3 restored after
            // recreation therefore reruns it for the saved pendingTrack; without one it removes
            // itself and says that no info can be had.
            if (pendingTrack != null) {
                final AudioItem item = pendingTrack;
                if (item.type.isLive()) {
                    if (isNewTrackInfo(item.url)) {
                        pendingTrack = item;
                        StreamInfoTask.OnStreamInfoListener consumer = new Audio243593TrackLoadCallback(this, item);
                        pendingTask = new StreamInfoTask(consumer);
                        StreamInfoTask task = (StreamInfoTask)pendingTask;
                        task.execute(item.url);
                    } else {
                        showTrackInfo(item, StreamStats.none());
                    }
                } else {
                    pendingTrack = item;
                    OnTrackInfoListener consumer = new Audio243593TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(consumer);
                        pendingTask = assetTask;
                        try {
                            String fileName = item.url;
                            // Restarted on recreation, the fetch may run before the playlist is back.
                            String folder = playlist != null ? playlist.folder : "Audio243593/playlist_11";
                            // The asset path joins folder and file name; example: folder
                            // "Audio243593/playlist_11" and url "a.mp3" give
                            // "Audio243593/playlist_11/a.mp3", while a null or empty folder leaves
                            // "a.mp3".
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Audio243593ShowInfoRunnable(this, item));
                            }
                        }
                        return;
                    }
                    pendingTask = new MediaMetadataTask(consumer);
                    MediaMetadataTask task = (MediaMetadataTask) pendingTask;
                    task.execute(item.url);
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio243593ErrorToastRunnable(this));
                }
            }
        }
    }

    /** Drops the finished request: there is no fetch left to cancel or to save. */
    void clearTrackInfo() {
        pendingTask = null;
        pendingTrack = null;
    }

    /** Opens the next info dialog at its top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /** Shows the trackInfo fields in the info dialog's views, when the dialog has them. */
    void updateTrackInfoViews() {
        // Does nothing unless dialog 2 is flagged as showing and its view exists. Each section
        // below, heading, rule line and text, is shown only for a non-empty field and set to GONE
        // otherwise, so the dialog has no empty headings.
        if (!showingTrackInfo || (trackInfoView == null)) {
            return;
        }
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
            String text = "";
            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                text = trackInfoTitle;
                titleText.setText(text);
            } else {
                // A null or empty title shows the track_has_no_title placeholder instead of blank
                // text.
                titleText.setText(getString(R.string.track_has_no_title));
            }
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
                albumText.setText(trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
            }
        } else {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
                albumText.setVisibility(View.GONE);
            }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
                yearText.setText(trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
            }
        } else {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
                yearText.setVisibility(View.GONE);
            }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
                shoutcastText.setText(trackInfoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
            }
        } else {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
                shoutcastText.setVisibility(View.GONE);
            }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView)(trackInfoView.findViewById(R.id.scrollview));
                if (scrollView != null) {
                    // Posting defers the scroll to a later message, after the text just set has
                    // been handled.
                    scrollView.post(new Runnable() {
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if ((permissionRequestCode != -1) && (pendingItemIndex != -1)) {
                        requestStorageThenSet(permissionRequestCode, pendingItemIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing telephony service counts as telephony; only PHONE_TYPE_NONE, the type of devices
     * without a phone radio, gives false.
     */
    private boolean hasTelephony() {
        android.telephony.TelephonyManager telMgr = (android.telephony.TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = (telMgr == null) || (telMgr.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE);
        return result;
    }

    /**
     * Checks in order mounted external storage, a playlist, a valid index and a non-live item,
     * with a toast for each failure, then hands item, folder and type to SetRingtoneService, whose
     * RINGTONE_SET and ERROR broadcasts reach SetRingtoneReceiver.
     */
    private void setSystemSound(int index, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev661033.app724090.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev661033.app724090.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev661033.app724090.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any other RingtoneManager type, so a new sound type
     * needs a case here as well.
     */
    private String getSoundTypeLabel(int type) {
        switch(type) {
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

    /**
     * Only the MEDIA_MOUNTED state passes; storage mounted read-only reports a different state and
     * fails the check.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (artist, album, year)" with missing parts and their commas dropped, and no
     * brackets when all three are missing; a remote item gets its url after a space. An item
     * without a title shares its url alone, and a null item gives an empty name. Example: title
     * "Song", no artist, album "LP", year "1999" gives "Song (LP, 1999)". The result is always
     * wrapped in the listening_to text.
     */
    private String buildShareText(AudioItem audioItem) {
        String recentTrack = "";
        String trackTitle;
        String artist;
        String album;
        String year;
        boolean includeArtist;
        boolean includeAlbum;
        boolean includeYear;
        boolean includeDetails;
        String audioTitle;

        if (audioItem != null) {
            trackTitle = audioItem.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                artist = audioItem.artist;
                album = audioItem.album;
                year = audioItem.year;
                includeArtist  = (artist != null) && (artist.length() > 0);
                includeAlbum = (album != null) && (album.length() > 0);
                includeYear = (year != null) && (year.length() > 0);
                includeDetails = (includeArtist || includeAlbum || includeYear);
                audioTitle = trackTitle;
                if (includeDetails) {
                    audioTitle += " (";
                    if (includeArtist) {
                        audioTitle += artist;
                        if (includeAlbum) {
                            audioTitle += ", " + album;
                        }
                        if (includeYear) {
                            audioTitle += ", " + year;
                        }
                    } else if (includeAlbum) {
                        audioTitle += album;
                        if (includeYear) {
                            audioTitle += ", " + year;
                        }
                    } else if (includeYear) {
                        audioTitle += year;
                    }
                    audioTitle += ")";
                }
                if (!audioItem.isRemote()) {
                    recentTrack = audioTitle;
                } else {
                    String uri = audioItem.url;
                    if (audioTitle.length() > 0) {
                        audioTitle += " ";
                    }
                    recentTrack = audioTitle + uri;
                }
            } else {
                String uri = audioItem.url;
                if ((uri != null) && (uri.length() > 0)) {
                    recentTrack = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, recentTrack);
    }

    @Override
    public void onClick(View view) {
        Intent intent;

        if (view == null) {
            return;
        }
        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev661033.app724090.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev661033.app724090.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAudioEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getEffectiveShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getEffectiveRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * While the menu item exists the spinner layout replaces it; before that the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            this.progressStartPending = false;
        } else {
            this.progressStartPending = true;
        }
    }

    /**
     * Also drops any remembered request, so a menu built later does not show the spinner.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        this.progressStartPending = false;
    }

    /**
     * On connect: refresh the UI, start blinking if this playlist is paused, then align playlists.
     * A service with no or an empty playlist gets ours without starting; one holding the same
     * playlist makes the activity and adapter adopt the service's instance, so both share one
     * object. Any pending auto-play then runs, the icons follow the effective modes and a cache
     * sync starts.
     */
    private final ServiceConnection playbackConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder)service;
            audioService = (AudioService) binder.reference.get();
            serviceBound = true;
            refreshPlaybackUi();

            if ((audioService != null) && isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.PlayerState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                } else {
                    boolean isSame = playlist.isSameAs(servicePlaylist);
                    if (isSame) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrackAt(0);
                    playFirstOnLoad = false;
                }
            }
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
            startCacheSync();
        }

        // Called when the connection is lost, as when the service's process dies, not on
        // unbindService; the binding stays and the system reconnects if the service comes back.
        // Only serviceBound resets here.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * On connect, asks the cache service to merge the shared "audio_cache.dat" before opening this
     * screen's own "Audio243593_cache.dat", then starts a sync, which runs once the playlist and
     * playback service are there too.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder)service;
            cacheService = (AudioCacheService) binder.reference.get();
            cacheBound = true;
            cacheService.requestMerge("audio_cache.dat");
            cacheService.openCache("Audio243593_cache.dat");
            startCacheSync();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /** Once the playlist is there and both services are bound, the cache entries are brought in line with it. */
    private void startCacheSync() {
        if ((playlist != null) && (audioService != null) && (cacheService != null) && (cacheSyncTask == null)) {
            cacheSyncTask = new PlaylistCacheTask();
            cacheSyncTask.execute();
        }
    }

    /**
     * Looks the seek bar up again each time, since onStop nulls it, and does nothing without one.
     * Controls are enabled only while the service plays this playlist. The title is replaced only
     * when titleView was reset, no title is known, or it reads no_track, so an error message
     * stays. A -1 position or duration shows 0:00. While playing, a progress tick starts; the seek
     * listener forwards only user drags, flagged by fromTouch, to the service. Otherwise the
     * controls reset, the title reads no_track, blinking stops and rows redraw.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        boolean enabled = (audioService != null) && isPlayingThisPlaylist();
        if (enabled) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    if (fromTouch && (audioService != null)) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reconciles the cache entries of this playlist's items with the files on disk and the
     * playback state, off the UI thread, and returns whether the rows need redrawing; each loop
     * step checks isCancelled so onStop and a LOADED broadcast can end it early.
     */
    private final class PlaylistCacheTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            boolean refreshNeeded = false;

            if ((playlist != null) && (cacheService != null)) {
                boolean cachingEnabled = CacheSettings.isEnabled();
                boolean queuedEnabled = CacheSettings.isDownloadAllowed();
                if (audioService != null) {
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem current = isSame ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean itemIsCurrent = item.isSameAs(current);

                            // Only items the cache already knows are checked here. A keep-offline
                            // entry whose file is gone, or with caching disabled, is marked not
                            // downloaded; a plain DOWNLOADED entry is confirmed when its file
                            // exists and reset to NONE otherwise. A QUEUED entry starts
                            // downloading when downloads are allowed, and a PLAYING or STREAMING
                            // entry that is not the service's current item becomes STOPPED.
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                if (cacheItem.keepOffline) {
                                    boolean cacheFileFound = cachingEnabled &&
                                            (cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(cacheService.getCachePath(cacheItem.fileName))).exists();
                                    if (!cacheFileFound) {
                                        cacheService.setDownloaded(uri, false);
                                        refreshNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileFound = cachingEnabled &&
                                            (cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(cacheService.getCachePath(cacheItem.fileName))).exists();
                                    if (cacheFileFound) {
                                        cacheService.setDownloaded(uri,true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    refreshNeeded = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if ((queuedEnabled) && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        cacheService.download(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)){
                                    if (!isSame || !itemIsCurrent) {
                                        cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        refreshNeeded = true;
                                    }
                                }
                            }
                            // The service's current item of this playlist is then marked
                            // STREAMING, PLAYING or PAUSED from the service's state, whether or
                            // not the cache knew it before.
                            if (isSame && itemIsCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    refreshNeeded = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks run; queued downloads and
                    // play states are left as they are.
                    int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.keepOffline) {
                                    boolean cacheFileFound = cachingEnabled &&
                                            (cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(cacheService.getCachePath(cacheItem.fileName))).exists();
                                    if (!cacheFileFound) {
                                        cacheService.setDownloaded(uri, false);
                                        refreshNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED){
                                    boolean cacheFileFound = cachingEnabled &&
                                            (cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(cacheService.getCachePath(cacheItem.fileName))).exists();
                                    if (cacheFileFound) {
                                        cacheService.setDownloaded(uri,true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                if (cacheService == null) {
                    // Nothing to sync without the cache service
                }
            }
            return refreshNeeded;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Redraws only when something changed and the task was not cancelled.
            boolean refreshNeeded = (Boolean)result;
            if (!isCancelled() && refreshNeeded) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Listens for the five AudioCache broadcasts registered in onStart.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show the cache state, so each change redraws them.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // Entries read from disk after the sync ran are brought in line with the playlist too.
            if ("com.mivorio.dev661033.app724090.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                if (null != cacheSyncTask) {
                    cacheSyncTask.cancel(true);
                    cacheSyncTask = null;
                }
                startCacheSync();
            }
        }
    }

    /**
     * Handles the playback broadcasts, but only while the service plays this playlist, so playback
     * started from another playlist leaves this UI alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isOurs = false;
            String action = intent.getAction();

            isOurs = isPlayingThisPlaylist();

            if (!isOurs) {
                return;
            }

            if ("com.mivorio.dev661033.app724090.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app724090.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter;

                // The state extra must be a PlayerState name; valueOf throws on null or unknown
                // names.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing already shows the pause button and a zeroed time before any
                    // position exists.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused keeps the position and blinks the current time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // Stopped finds the seek bar again if onStop cleared it, zeroes the time and
                    // clears the title unless it already reads no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }
                }
                // Rows redraw after every state change so they reflect the new state.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app724090.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra sets the bar and the time to 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app724090.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev661033.app724090.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text arriving while the service is
                // stopped becomes an empty title, unless the title already reads no_track or none
                // was set.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlayerState.Stopped) {
                        boolean needClear = ((statusText != null) && !statusText.equals(getString(R.string.no_track)));
                        if (needClear) {
                            text = "";
                        }
                    }
                }
                setTitleText(text);
            } else if ("com.mivorio.dev661033.app724090.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev661033.app724090.broadcast.ERROR".equals(action)) {
                // The error message takes the title's place, and refreshPlaybackUi leaves it there
                // since it is not no_track.
                String msg = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTitleText(msg);
                }
            }
        }
    }

    /**
     * Turns the manager's broadcasts into playlist changes. LOADED and EXPANDED adopt the
     * manager's current playlist with the effective modes, reconcile it with the service and
     * refresh list and icons; LOADED also saves it and refreshes playback. NOT_LOADED falls back
     * to expanding, and an ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean pushToService;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            // This local shadows the field, so the field is always written through
            // Audio243593.this below.
            Playlist playlist;

            if ("com.mivorio.dev661033.app724090.Audio243593.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced: the service has none, or
                // holds one isSameAs the old list.
                pushToService = (null != audioService) &&
                        ((null == audioService.getPlaylist()) || audioService.getPlaylist().isSameAs(Audio243593.this.playlist));
                repeatMode = getEffectiveRepeatMode();
                shuffleMode = getEffectiveShuffleMode();
                playlist = null;
                playlist = Audio243593_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio243593.this.playlist = playlist;
                    Audio243593.this.playlist.repeatMode = repeatMode;
                    Audio243593.this.playlist.shuffleMode = shuffleMode;
                    // do/while(false) lets break skip the service update when the service holds a
                    // different playlist, leaving that playback alone.
                    do {
                        if (audioService != null) {
                            if (Audio243593.this.playlist != null) {
                                Playlist servicePlaylist = audioService.getPlaylist();
                                if (servicePlaylist != null) {
                                    Playlist.checkState();
                                    if (!servicePlaylist.isEqualTo(Audio243593.this.playlist)) {
                                        if (!servicePlaylist.isSameAs(Audio243593.this.playlist)) {
                                            break;
                                        }
                                        // For a same but not equal list the current index carries
                                        // over: the service's index is kept if its item still
                                        // matches the service's current item; otherwise the
                                        // current item is searched in the new list by item, then
                                        // by url. An invalid result leaves the new list's index as
                                        // it was. Example: a service index of -1 with its current
                                        // item at row 5 of the new list resolves through indexOf
                                        // to 5.
                                        int itemIndex = servicePlaylist.getCurrentIndex();
                                        if ((itemIndex == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
                                            AudioItem current = audioService.getCurrentItem();
                                            itemIndex = -1;
                                            if (current != null) {
                                                itemIndex = Audio243593.this.playlist.indexOf(current);
                                                if (itemIndex == -1) {
                                                    itemIndex = Audio243593.this.playlist.indexOf(current.url);
                                                }
                                            }
                                        }
                                        if (Audio243593.this.playlist.isValidIndex(itemIndex)) {
                                            Audio243593.this.playlist.setCurrentIndex(itemIndex);
                                        }
                                    }
                                    // The new list takes the service's player state whenever the
                                    // service has a playlist.
                                    Audio243593.this.playlist.playerState = audioService.getState();
                                }
                                audioService.setPlaylist(Audio243593.this.playlist);
                                audioService.startIndex = 0;
                            }
                        }
                    } while (false);
                    refreshPlaylistView();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    // Writes the loaded list straight back, which also makes it the manager's
                    // current playlist.
                    savePlaylistToFile();
                    if (pushToService) {
                        audioService.setPlaylist(Audio243593.this.playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlayerState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app724090.Audio243593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is built from the resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app724090.Audio243593.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                pushToService = (null != audioService) &&
                        ((null == audioService.getPlaylist()) || audioService.getPlaylist().isSameAs(Audio243593.this.playlist));
                repeatMode = getEffectiveRepeatMode();
                shuffleMode = getEffectiveShuffleMode();
                playlist = null;
                playlist = Audio243593_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio243593.this.playlist = playlist;
                    Audio243593.this.playlist.repeatMode = repeatMode;
                    Audio243593.this.playlist.shuffleMode = shuffleMode;
                    do {
                        if (audioService != null) {
                            if (Audio243593.this.playlist != null) {
                                Playlist servicePlaylist = audioService.getPlaylist();
                                if (servicePlaylist != null) {
                                    Playlist.checkState();
                                    if (!servicePlaylist.isEqualTo(Audio243593.this.playlist)) {
                                        if (!servicePlaylist.isSameAs(Audio243593.this.playlist)) {
                                            break;
                                        }
                                        int itemIndex = servicePlaylist.getCurrentIndex();
                                        if ((itemIndex == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
                                            AudioItem current = audioService.getCurrentItem();
                                            itemIndex = -1;
                                            if (current != null) {
                                                itemIndex = Audio243593.this.playlist.indexOf(current);
                                                if (itemIndex == -1) {
                                                    itemIndex = Audio243593.this.playlist.indexOf(current.url);
                                                }
                                            }
                                        }
                                        if (Audio243593.this.playlist.isValidIndex(itemIndex)) {
                                            Audio243593.this.playlist.setCurrentIndex(itemIndex);
                                        }
                                    }
                                    Audio243593.this.playlist.playerState = audioService.getState();
                                }
                                audioService.setPlaylist(Audio243593.this.playlist);
                                audioService.startIndex = 0;
                            }
                        }
                    } while (false);
                    refreshPlaylistView();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    if (pushToService) {
                        audioService.setPlaylist(Audio243593.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner goes away even when the manager had no playlist to give.
                hideRefreshAction();
            } else if ("com.mivorio.dev661033.app724090.Audio243593.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev661033.app724090.Audio243593.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status that is not a
                    // PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio243593.this.hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app724090.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev661033.app724090.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, pause only while playing this playlist; each
     * button is looked up again if not yet cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showingPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only retints and keeps the drawable already set; SEQUENTIAL and anything else reset
     * the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable, while OFF, ALL_TRACKS and anything else use
     * the plain repeat drawable. Only OFF and unknown modes get the inactive tint; both repeating
     * modes end accent-tinted.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch(mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge as MAX_AGE_MILLISECS; the
     * answer comes as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, which starts an expansion, or ERROR.
     */
    private void loadPlaylistFromFile(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev661033.app724090.Audio243593.PlaylistManager.action.LOAD",
                null, this, Audio243593_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME", "Audio243593_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist to save, null included, goes to the manager through setCurrentPlaylist before
     * the SAVE intent is sent.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev661033.app724090.Audio243593.PlaylistManager.action.SAVE",
                null, this, Audio243593_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME", "Audio243593_playlist.json");
        Audio243593_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * One Toast is reused, so repeated taps replace its text instead of queueing several toasts.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Finds the view once and caches it; without the view the call does nothing.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText changes even without a view, so the saved state and the title checks elsewhere
     * see the newest text; onStop and playTrackAt null titleView, so the view is looked up again
     * here.
     */
    private void setTitleText(String title) {
        this.statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            TextView textView = (TextView) titleView;
            textView.setText(title);
        }
    }

    /**
     * Nothing happens before currentTimeView has been found; otherwise the view ends visible even
     * if the last tick had hidden it.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
