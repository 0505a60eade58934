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

import java.io.File;
import java.io.IOException;

/**
 * Implements PlaylistAdapter's row click and row menu callbacks and View.OnClickListener.
 * refreshAdapter passes this activity to the adapter as both row listeners, and onCreate registers
 * it for each control bar button, so taps from both places end up in the methods below.
 */
public class Audio243595 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.RowClickListener, PlaylistAdapter.RowMenuListener
{
    // region Static:
    private static boolean sRetain = true;
    // Parent classes:
    private static MivorioActivity.ParentHelper parentChecker = new MivorioActivity.ParentHelper();

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent names come from the activity_000_classes string array, so the parent set is
        // changed by editing that resource, not this method.
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared ParentHelper with the key "material"; the result depends on that
        // helper alone.
        boolean reachable = parentChecker.isReachable(this, "material");
        return reachable;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    // endregion Static:

    // region Fields:
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The four receiver fields double as registration flags: onStart registers a receiver only
     * while its field is null, and onStop unregisters it and sets the field back to null.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced wholesale when the playlist manager broadcasts PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED, and by the service's own instance when the player connects holding a
     * playlist that isSameAs this one.
     */
    private Playlist playlist; // Full playlist of options in activity
    /**
     * At most one sync is held at a time: startCacheSync creates a task only while this is null,
     * and it is cleared only in onStop and when the cache reports LOADED, so later calls do
     * nothing until one of those runs.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheSession cacheOwner;
    /**
     * Set from bindService's return value in onStart and again when the connection arrives; onStop
     * unbinds only while it is true.
     */
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects; the context menu cache actions fall back to starting
     * AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id handed to AppInfo.getName to build the share fallback text when no track text is
     * available.
     */
    int nowPlayingDefaultRes = -1;
    private int backgroundColor;
    private String statusText;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved across recreation and reapplied by a posted
     * scrollTo once the description is shown; reset to 0 whenever a new result dialog opens.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog, filled by fillTrackInfo or TrackInfoListener and copied
     * into the dialog views by updateTrackInfoViews; each is saved and restored with the instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a fetch is pending, and a restored
     * non-null value makes onCreate ask for the playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * URL compared by isNewUrl: a live item whose URL equals this is not queried again. Volatile,
     * and saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * The running fetch, cancelled from onDestroy and from the progress dialog's cancel listener.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True when Playlist.isExpandable reports that the track resources need expanding; it selects
     * manager loading over building the playlist in place, and it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshAdapter or the service connection plays track 0 once and then clears it;
     * onCreate resets it to false.
     */
    private boolean playFirstPending;
    private boolean retainingInstance;
    /**
     * The refresh action item, or null when the menu lacks it or has not been created yet; the
     * refresh animation methods test it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info result dialog is open; onSaveInstanceState reads the dialog's
     * scroll only then.
     */
    boolean showingTrackInfo;
    private static final String EVENT_SUFFIX = "_event";
    /**
     * Ringtone request carried across the permission steps; -1 in either field means nothing is
     * pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private StreamType streamType = StreamType.STREAM;
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected; bindPending marks a bindService call
     * still waiting, so onStart and playTrack do not bind twice while it connects.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Feature switches for the context menu entries and the share option item; as initialised, the
     * ringtone, notification and alarm entries are off and both share entries are on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the current-time blink, flipped on each Blinker tick.
     */
    private boolean blinkOn = false;
    /**
     * A Handler made with the no-argument constructor is tied to the looper of the thread that
     * constructs the activity; the track info results are posted through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, played once the playlist and the service are both
     * ready; -1 means none.
     */
    private int autoPlayTrack = -1;

    // Context menu groups:
    private static final int RINGTONE_MENU_GROUP_ID = 1;
    /**
     * Group ids that onContextItemSelected switches on; the item id of each entry added with them
     * is the track index.
     */
    private static final int NOTIFICATION_MENU_GROUP_ID = 2;
    private static final int ALARM_MENU_GROUP_ID = 3;
    private static final int SHARE_MENU_GROUP_ID = 4;
    private static final int TRACK_INFO_MENU_GROUP_ID = 6;

    // Pending ringtone types (also used as permission request codes):
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 3;
    // endregion Fields:

    // region Configuration:
    @Override
    protected String getActivityTypeForAnalytics()
    {
        String activityType = "Audio";
        return activityType;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String title = this.getString(R.string.Audio243595_activity_title);
        return title;
    }

    private static String getEventName()
    {
        return "audio" + EVENT_SUFFIX;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        boolean handle = false;
        return handle;
    }
    // endregion Configuration:

    // region Lifecycle:
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Every receiver in onStart is registered with this local manager, so only broadcasts sent
        // through LocalBroadcastManager inside the app reach them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio243595_activity_title);

        // Handle "music_controls" <include>:
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The stub's layout is set here rather than in XML, and with setInflatedId(NO_ID) the
            // inflated root keeps whatever id its own layout gives it; if inflation yields nothing
            // the stub is hidden.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The null checks keep a button already found; setPlayButtonsVisible looks these two up
        // the same lazy way.
        if (this.playButton == null)
        {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }

        // Each control that exists is wired to this activity's onClick, which tells them apart by
        // view id; a control missing from the layout is just skipped.
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // Locate the recycler view:
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // A fixed size lets the RecyclerView avoid re-measuring itself when the adapter's contents
        // change.
        this.recyclerView.setHasFixedSize(true);

        // Use a linear layout manager:
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a track info fetch was pending at save time; it then forces the
        // playlist load below to pass a max age of 0.
        boolean needTrackInfoResume = false;
        if (savedInstanceState != null)
        {
            // Restore saved state:
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState, including the
            // "LastBad7Html" spelling.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null)
            {
                needTrackInfoResume = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because the scroll key is written only while the result dialog was
            // showing.
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
            {
                // Puts the last status line back into the control bar before the player
                // reconnects, and records it again in statusText.
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent, which means no auto play.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.playFirstPending = false;

        // While the manager is already loading or expanding, its later broadcast delivers the
        // playlist, so nothing is built here and only the flags and the refresh animation are set
        // up.
        if (!Audio243595_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable track resources go through the manager service; others are built
            // synchronously from the four track arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio243595_track_types, R.array.Audio243595_track_files);
            if (this.playlistExpandable)
            {
                // Expandable playlists keep the refresh action and are loaded by the manager: the
                // max age passed is 86400000 ms, 24 hours, unless track info is showing or being
                // fetched, when 0 is passed. The manager answers with PLAYLIST_LOADED, or with
                // PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
                this.needRefreshAction = true;

                // Try to load the playlist:
                this.loadPlaylist(!showingTrackInfo && !needTrackInfoResume ? 86400000L : 0L);
            }
            else
            {
                // Uses the same playlist name and owner class as expandPlaylist, with shuffle and
                // repeat modes taken from the saved preferences.
                Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
                b.playlistName = "Audio243595/playlist_12";
                Playlist.PlaylistExpander tracks = b.withResources(this, R.array.Audio243595_track_files, R.array.Audio243595_track_titles, R.array.Audio243595_track_descriptions, R.array.Audio243595_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = resolveShuffleMode();
                tracks.repeatMode = resolveRepeatMode();
                tracks.ownerClassName = this.getClass().getName();
                this.playlist = tracks.build();
                // Shows the rows; refreshAdapter also restores the scroll position and handles
                // auto play once the service is known.
                refreshAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only on a fresh start; after recreation the flags restored from the bundle are
                // kept.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio243595_track_types, R.array.Audio243595_track_files);
            }

            if (Audio243595_PlaylistManager.isExpanding(this))
            {
                // If the options menu does not exist yet this only sets startProgressWhenReady,
                // and onCreateOptionsMenu starts the animation later.
                this.startRefreshAnimation();
            }
        }

        //region Music controls:
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        //endregion

        // Load ad stuff:
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this with the same layout.
        AdLoader.loadAd(this, adLayout);

        // Rotation stuff:
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor read the active color from the toolbar theme instead of taking
        // a given value.
        this.applyThemeColor(-1);
    }

    /**
     * Sets activeColor, from the argument or, when it is -1, from the text color of the
     * toolbar_theme style, and derives inactiveColor from that style's secondary color. Play,
     * pause, previous, next, the title and both times get activeColor; the shuffle and repeat
     * indicators get inactiveColor until updateShuffleIndicator or updateRepeatIndicator recolors
     * them. Views that are absent are skipped, and when the theme attribute resolves to 0 the
     * earlier colors stay, starting with the field defaults.
     */
    private void applyThemeColor(int defaultActiveColor)
    {
        if (defaultActiveColor == -1)
        {
            int activeStyleId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (activeStyleId != 0)
            {
                this.activeColor = ThemeAttrs.getTextColor(ThemeAttrs.getStyledContext(this, activeStyleId));
            }
        }
        else
        {
            this.activeColor = defaultActiveColor;
        }

        // Apply theme color to the buttons:
        this.inactiveColor = this.activeColor;
        int inactiveStyleId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (inactiveStyleId != 0)
        {
            this.inactiveColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getStyledContext(this, inactiveStyleId), this.activeColor);
        }

        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null)
        {
            // SRC_IN replaces the icon's colors with the tint while keeping its alpha shape.
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(this.activeColor);
        }
        ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
        if (prevIcon != null)
        {
            prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
        if (nextIcon != null)
        {
            nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            indicatorShuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            indicatorRepeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(this.activeColor);
        }

    }

    /**
     * Receives -1 for a color that is not known: a -1 background leaves the control bar as it is,
     * and a -1 text color makes applyThemeColor fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int defaultTextColor)
    {
        if (backgroundColor != -1)
        {
            this.backgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.backgroundColor);
            }
        }

        this.applyThemeColor(defaultTextColor);
    }

    /**
     * Binds both services, registers the four receivers, then refreshes the bar with whatever
     * service reference is at hand; onServiceConnected refreshes it again once binding completes.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        Intent intent;

        // Connect (or start) the player:
        this.streamType = PodcastPreferences.getStreamType(this);
        // bindPending blocks a second bind while the first is still connecting; playTrack sets the
        // same flag when it binds.
        if (!this.serviceBound && !this.bindPending)
        {
            bindPending = true;

            // The bind intent carries the START action and player type 0, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            intent = new Intent("com.mivorio.dev661033.app724090.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app724090.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound)
        {
            // bindService returns false when the service cannot be bound; cacheBound then stays
            // false and the next onStart tries again.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null)
        {
            // Register a broadcast receiver for player state changes:
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app724090.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app724090.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app724090.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app724090.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app724090.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter here; a broadcast reaches a receiver only
            // if its action is one listed for it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.audioCacheServiceReceiver == null)
        {
            // Every cache action leads to a row redraw in the receiver, and LOADED also restarts
            // the cache sync.
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app724090.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev661033.app724090.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev661033.app724090.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev661033.app724090.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev661033.app724090.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
        }

		if (this.ringtoneReceiver == null)
		{
			// Register a broadcast receiver for the ringtone setter:
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app724090.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev661033.app724090.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null)
		{
			// Register a broadcast receiver for the playlist manager:
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app724090.Audio243595.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app724090.Audio243595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app724090.Audio243595.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev661033.app724090.Audio243595.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev661033.app724090.Audio243595.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

        // Runs after the receivers are registered, so a broadcast arriving from now on updates a
        // bar that is already in a known state.
        this.refreshPlayerUi();
    }

    /**
     * Runs only when coming back from stopped. For an expandable playlist it checks what the
     * manager last recorded: EXPANDED starts the expansion again, SAVED reloads the file with a 24
     * hour max age, and any other status does nothing here.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (this.playlistExpandable)
        {
            AdLoader.resume();

            PlaylistStatus status = Audio243595_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The list position and the playlist's player state are written each time the activity leaves
     * the foreground, so restoreListIndex can scroll back later.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        this.saveListState();
        this.retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    /**
     * Undoes onStart step by step so no broadcast or service callback reaches a stopped activity;
     * the cached title view and seek bar are dropped so they are looked up again on next use.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // The current playlist is written to disk unless the manager is busy saving or expanding.
        if (this.playlistExpandable && !Audio243595_PlaylistManager.isSavingOrExpanding(this))
        {
            this.savePlaylistFile();
        }

        if (this.cacheSyncTask != null)
        {
            // cancel(true) may interrupt the background thread; the sync loop also checks
            // isCancelled on each track.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A bind still connecting is unbound too.
        if (this.serviceBound || this.bindPending)
        {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }

        if (this.cacheBound)
        {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.audioCacheServiceReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

		if (this.ringtoneReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

        // setTrackTitle and refreshPlayerUi look these up again; nulling the seek bar also ends
        // the progressUpdater cycle.
        this.trackTitleView = null;
        this.seekBar = null;

        this.stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // A running track info fetch is cancelled and the pending item dropped before the
        // superclass tears down; the service reference is cleared too.
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // endregion Lifecycle:

    // region State:

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // The parcelable item is written only while a fetch is pending, so its presence on restore
        // tells onCreate a fetch was in progress.
        super.onSaveInstanceState(savedInstanceState);

        if (this.trackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo)
        {
            if (this.trackInfoView != null)
            {
                // Scroll Y is read from the live dialog view so the restored dialog reopens at the
                // same spot.
                View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // All saved fields are read back in onCreate instead.
        super.onRestoreInstanceState(savedInstanceState);
    }
    // endregion State:

    private void expandPlaylist()
    {
        // Hands the expansion to Audio243595_PlaylistManager: a template playlist with name,
        // source, modes and owner goes through the static shared slot, and the four array resource
        // ids, the file name and a save flag of true go in the intent. The result comes back as a
        // PLAYLIST_EXPANDED broadcast read from the same slot, and the refresh animation runs
        // until that or an ERROR_EXPANDING status arrives.
        Intent intent = new Intent("com.mivorio.dev661033.app724090.Audio243595.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio243595_PlaylistManager.class);

        Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
        b.playlistName = "Audio243595/playlist_12";
        b.source = Playlist.PlaylistSource.AUTOMATIC;
        b.shuffleMode = this.resolveShuffleMode();
        b.repeatMode = this.resolveRepeatMode();
        b.ownerClassName = this.getClass().getName();
        Playlist p = b.build();
        // Set before the service is started, so the template is in place whenever the service
        // runs.
        Audio243595_PlaylistManager.setSharedPlaylist(p);

		intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILES_RES_ID", R.array.Audio243595_track_files);
		intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243595_track_titles);
		intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243595_track_descriptions);
		intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243595_track_types);
		intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME", "Audio243595_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        this.startRefreshAnimation();
    }

    private void refreshAdapter()
    {
        // Shows the current playlist and then handles deferred playback. The adapter is created
        // once, with this activity as row click and row menu listener; later calls give it only
        // the new playlist. The saved scroll position is then restored and a cache sync started.
        if (this.recyclerView == null)
        {
            return;
        }

        if (this.recyclerView.getAdapter() == null)
        {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio243595));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListIndex();
        this.startCacheSync();

        // Auto play waits for both the playlist and the service; refreshAdapter and
        // onServiceConnected both check, so whichever comes second starts it.
        if (this.playlist != null && this.audioService != null)
        {
            if (this.autoPlayTrack >= 0)
            {
                boolean mine = this.playlist.isSameAs(this.audioService.getPlaylist());
                // && binds tighter than ||, so this plays only when the service is stopped, or
                // paused on a different playlist. A service paused on this playlist is left
                // paused, yet the request is still cleared; for example with AutoPlayTrack 3 and
                // the service playing another playlist, nothing starts and 3 is dropped.
                if (this.audioService.isStopped() ||
                        this.audioService.isPaused() && !mine)
                {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.playFirstPending = false;
            }
            else if (this.playFirstPending)
            {
                boolean mine = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                        this.audioService.isPaused() && !mine)
                {
                    this.playTrack(0);
                }
                this.playFirstPending = false;
            }
        }
    }

    @Override
    public final void onTrackSelected(int position)
    {
        // Negative positions are ignored.
        if (position < 0)
        {
            return;
        }

        this.playTrack(position);

        getEventName();
        this.getActivityTitleForAnalytics();
    }

    private void playTrack(int index)
    {
        // Marks the track current in our playlist, then, if the row item exists and the service is
        // known, gives the service this playlist and asks it to play the index through a
        // started-service intent. Without a service only the current index changes.
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The selected row comes from the adapter; a null item stops here, after the current index
        // has already moved.
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (selectedItem != null && this.audioService != null)
        {
            this.audioService.setPlaylist(this.playlist);
            // Each place here that hands the service a playlist also resets startIndex to 0; the
            // TRACK_INDEX extra on the play intent names the track.
            this.audioService.startIndex = 0;
            this.audioService.setPlayWhenReady(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app724090.extra.TRACK_INDEX", index);
            this.startService(intent);

            // Nulling the title view makes refreshPlayerUi take the title from the service's
            // now-playing text instead of keeping the old status.
            this.trackTitleView = null;
            // When not bound, the same play intent doubles as the bind intent and the bar is
            // refreshed on connection; when bound it is refreshed now.
            if (!this.serviceBound)
            {
                this.bindPending = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                this.refreshPlayerUi();
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // The mode preferences live in the file named by SHARED_PREFS_FILENAME, separate from
        // getPreferences, which holds the list position and player state.
        SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
        return prefs;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
    {
        // Applies the mode to the service and our playlist, recolors the indicator and stores the
        // mode name so resolveRepeatMode returns it next time; the toast appears only for a
        // non-empty message, and the menu items pass null.
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null)
        {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_PREF, mode.name());
                // commit writes synchronously, so the new mode is on disk before the method
                // returns.
                editor.commit();
            }
        }

        // Toast:
        if (toastMsg != null && toastMsg.length() > 0)
        {
            this.showToast(toastMsg);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg)
    {
        // SHUFFLE reshuffles our playlist at once and redraws the rows; SEQUENTIAL only sets the
        // mode field, and this method does not reorder the tracks for it.
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // The service's playlist, which may be our instance or another, gets the same mode; it is
        // shuffled here only when hasSameOrder reports its order differs from ours.
        Playlist p = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (p != null)
        {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean sameAsOurs = this.playlist != null && p.hasSameOrder(this.playlist);
                if (!sameAsOurs)
                {
                    p.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        // Toast:
        if (toastMsg != null && toastMsg.length() > 0)
        {
            this.showToast(toastMsg);
        }
    }

    private Playlist.RepeatMode resolveRepeatMode()
    {
        // Precedence is the saved preference, then our playlist's mode, then the service's, then
        // OFF. savedRepeatMode returns null only when getPrefs does, and with the key missing it
        // yields OFF.
        Playlist.RepeatMode mode = this.savedRepeatMode();
        if (mode == null)
        {
            if (this.playlist != null)
            {
                mode = this.playlist.repeatMode;
            }
            else if (this.audioService != null)
            {
                mode = this.audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode resolveShuffleMode()
    {
        // Same precedence as resolveRepeatMode, ending in SEQUENTIAL; with no stored key
        // savedShuffleMode already yields SEQUENTIAL.
        Playlist.ShuffleMode mode = this.savedShuffleMode();
        if (mode == null)
        {
            if (this.playlist != null)
            {
                mode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                mode = this.audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }


    private Playlist.RepeatMode savedRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            // Enum.valueOf throws IllegalArgumentException for a stored name that is not a
            // RepeatMode constant, so the stored string must come from mode.name() as
            // setRepeatMode writes it.
            String modeName = prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode savedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            // Same rule as savedRepeatMode: the stored name must be a ShuffleMode constant as
            // written by setShuffleMode.
            String modeName = prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    private void restoreListIndex()
    {
        // Restore list index:
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        // Reads the position saved by saveListState from the activity's own preferences; 0 when
        // none was saved, which scrolls to the top.
        if (prefs != null)
        {
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

    private void saveListState()
    {
        // Stores the first fully visible row, for example 4 when row 3 is cut off at the top and
        // row 4 is whole; NO_POSITION, returned when no row is fully visible, becomes 0. The
        // player state name and current index of our playlist are stored alongside when a playlist
        // exists; nothing is stored without a layout manager.
        if (this.layoutManager != null)
        {
            final int firstListItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            final int listIndex = (firstListItemPosition == RecyclerView.NO_POSITION) ? 0 : firstListItemPosition;

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //region Option menu:

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Adjusts the inflated menu: the share item is removed, or forced onto the toolbar with
        // its icon, and the refresh item is kept only when needRefreshAction is set. A refresh
        // requested before the menu existed is started here.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (!this.shareMenuEnabled)
        {
            menu.removeItem(R.id.share);
        }
        else
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        if (this.needRefreshAction)
        {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
            {
                this.startRefreshAnimation();
            }
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Transfer state from our preferences to check menu radio buttons:
        MenuItem item;

        // --- Playlist mode (Shuffle modes) ---
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                Playlist.ShuffleMode shuffleMode = this.resolveShuffleMode();
                // Any mode other than SEQUENTIAL checks the on item.
                int shuffleItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = sub.findItem(shuffleItemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        // --- Repeat mode ---
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                Playlist.RepeatMode repeatMode = this.resolveRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                // ONE_TRACK and ALL_TRACKS pick their own items; OFF and anything else pick the
                // off item.
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;

                    default:
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                item = sub.findItem(repeatItemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled stays false for the shuffle items and for the repeat items when there is no
        // playlist, so the superclass also receives those selections.
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.goto_current_track:
                // This item always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved first so refreshAdapter can scroll back to it once
                // the expanded playlist arrives.
                this.saveListState();
                this.expandPlaylist();

                getEventName();
                this.getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String shareTitle = "";

                // Priority #1: share what is playing now (if playing):
                if (this.audioService != null && this.audioService.hasTrack())
                {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null &&
                            nowPlaying.length() > 0 &&
                            !nowPlaying.equals(this.getString(R.string.no_track)))
                    {
                        // For example a now-playing text of "Song" with a remote item yields the
                        // listening_to text for "Song", then a space and the item's url.
                        shareTitle = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentAudioItem = this.audioService.getCurrentItem();
                    if (currentAudioItem != null && currentAudioItem.isRemote())
                    {
                        if (shareTitle.length() > 0)
                        {
                            shareTitle = shareTitle + " ";
                        }
                        shareTitle = shareTitle + currentAudioItem.url;
                    }
                }

                // Priority #2: share what is currently selected:
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    shareTitle = this.buildShareText(this.playlist.getCurrentItem());
                }

                // Otherwise:
                if (shareTitle.length() == 0)
                {
                    shareTitle = this.getString(R.string.listening_to, AppInfo.getName(this, this.nowPlayingDefaultRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                // ACTION_SEND with text/plain hands the text to the system share flow; no chooser
                // is built here.
                this.startActivity(shareIntent);

                handled = true;
                break;

            case R.id.stop:
                if (this.audioService != null)
                {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                // Counts as handled even when no service is bound and nothing was sent.
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    // Whether the audio service is playing this activity's playlist:
    private boolean ownsServicePlaylist()
    {
		// False whenever either side is missing; receivers, controls and the seek bar use it to
		// ignore a service that plays another playlist.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	// endregion Option menu:

    // region Context menu:
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        // Only valid indexes get a menu. Each entry's item id is the track index, and its group id
        // selects the action in onContextItemSelected; track info needs a non-null item and the
        // ringtone entry also needs telephony.
        if (this.playlist != null &&
                this.playlist.isValidIndex(trackIndex))
        {
            AudioItem audioItem = this.playlist.getItem(trackIndex);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO_MENU_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.isPhoneCapable())
            {
				menu.add(RINGTONE_MENU_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled)
            {
	        	menu.add(NOTIFICATION_MENU_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled)
            {
	        	menu.add(ALARM_MENU_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled)
            {
                menu.add(SHARE_MENU_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // itemId is the track index set in onCreateTrackContextMenu; -1 goes to the superclass
        // without looking at the group.
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // The three sound groups share one path: with WRITE_SETTINGS already allowed the
            // storage permission is checked next, otherwise the settings screen is requested first
            // and onActivityResult resumes the chain with the pending values.
            case RINGTONE_MENU_GROUP_ID:
                if (this.ringtoneEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        checkWriteStoragePermission(RINGTONE_TYPE_RINGTONE, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(RINGTONE_TYPE_RINGTONE, itemId);
                    }
                }
                break;

            case NOTIFICATION_MENU_GROUP_ID:
                if (this.notificationEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        checkWriteStoragePermission(RINGTONE_TYPE_NOTIFICATION, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(RINGTONE_TYPE_NOTIFICATION, itemId);
                    }
                }
                break;

            case ALARM_MENU_GROUP_ID:
                if (this.alarmEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        checkWriteStoragePermission(RINGTONE_TYPE_ALARM, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(RINGTONE_TYPE_ALARM, itemId);
                    }
                }
                break;

            case SHARE_MENU_GROUP_ID:
                Intent shareIntent = null;

                // Builds the share text for the row's item; an empty result falls back to the app
                // name, and a missing item or playlist shows a toast instead.
                if (this.shareEnabled)
                {
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String shareTitle = this.buildShareText(audioItem);
                            if (shareTitle.length() == 0)
                            {
                                shareTitle = this.getString(R.string.listening_to, AppInfo.getName(this, this.nowPlayingDefaultRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        this.startActivity(shareIntent);
                    }
                }
				break;

            case TRACK_INFO_MENU_GROUP_ID:
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null)
					{
						// Stored before showDialog because onPrepareDialog reads trackInfoItem to
						// choose and start the fetch.
						this.trackInfoItem = audioItem;
						this.showDialog(DLG_TRACK_INFO);
					}
				}
				break;

            // Group 11 downloads a cacheable, non-live track and gives the cache a PendingIntent
            // that plays it afterwards. The play intent names the track index, player type 0,
            // playlist id, the manager's action prefix, the title when present, and a second
            // PendingIntent that reloads the playlist file. Each PendingIntent gets its own code
            // from RequestCodes.next, so it is not matched to an earlier one with the same intent.
            case 11:
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null &&
                            audioItem.isCacheable() &&
                            !audioItem.type.isLive())
                    {
                        int requestId = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev661033.app724090.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev661033.app724090.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.mivorio.dev661033.app724090.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                        {
                            intent.putExtra("com.mivorio.dev661033.app724090.extra.PLAYLIST_ID", playlist.id);
                        }

                        intent.putExtra("com.mivorio.dev661033.app724090.extra.PLAYLIST_MANAGER_PREFIX", Audio243595_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            intent.putExtra("com.mivorio.dev661033.app724090.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio243595_PlaylistManager.createLoadIntent(this, "Audio243595_playlist.json");
                        intent.putExtra("com.mivorio.dev661033.app724090.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingPlay = PendingIntent.getService(this, requestId, intent, 0);
                        if (pendingPlay != null)
                        {
                            // With the cache service bound the request is a direct call; otherwise
                            // the same request goes out as a DOWNLOAD intent with AUTOPLAY true.
                            if (this.cacheService != null)
                            {
                                this.cacheService.startDownload(audioItem.url, false, true, pendingPlay);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev661033.app724090.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev661033.app724090.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.mivorio.dev661033.app724090.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev661033.app724090.extra.AUTOPLAY_INTENT", pendingPlay);
                                this.startService(downloadIntent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Group 12 downloads a cacheable, non-live track without playing it, directly or
            // through a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null &&
                            audioItem.isCacheable() &&
                            !audioItem.type.isLive())
                    {
                        if (this.cacheService != null)
                        {
                            this.cacheService.download(audioItem.url);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev661033.app724090.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app724090.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev661033.app724090.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;

			// Group 13 cancels a download only through a bound cache service; with none nothing
			// happens.
			case 13:
				if (this.playlist != null &&
						this.cacheService != null)
				{
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null)
					{
						this.cacheService.cancelDownload(audioItem.url);
					}
				}
				break;

			// Groups 14 and 15 both play the track at the item index.
			case 14:
                {
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
				break;

            case 15:
                {
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
				break;

            case 16:
                // Pause:
                if (this.audioService != null && this.playlist != null)
                {
                    // Acts only when the service plays our playlist and this row is its current
                    // track, so the action on any other row does nothing.
                    boolean mine = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
	                if (mine)
	                {
		                this.audioService.startIndex = 0;
		                this.audioService.setPlayWhenReady(false);
	                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
	                    this.startService(intent);
	                }
                }
                break;

            case 17:
                // Stop:
                if (this.audioService != null && this.playlist != null)
                {
                    boolean mine = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
	                if (mine)
	                {
		                this.audioService.startIndex = 0;
		                this.audioService.setPlayWhenReady(false);
	                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
	                    this.startService(intent);
	                }
                }
                break;

            case 18:
                // Restart track from the beginning:
                if (this.audioService != null && this.playlist != null)
                {
                    // On our current track the player seeks to 0 and the cached progress is
                    // zeroed; on any other track only the cached progress is zeroed, and only with
                    // the cache service bound. Rows redraw when either happened.
                    boolean changed = false;
                    boolean resumeCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
	                if (resumeCurrent)
	                {
		                this.audioService.startIndex = 0;
		                this.audioService.setPlayWhenReady(false);
		                this.audioService.seekTo(0);
                        if (this.cacheService != null)
                        {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
		            else if (this.cacheService != null)
		            {
                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
		            }

	                if (changed)
	                {
			            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                        	adapter.notifyDataSetChanged();
                        }
					}
                }
				break;

            // Group 19 deletes the cached copy, directly or through a DELETE intent.
            case 19:
                if (this.playlist != null)
                {
                    AudioItem item2 = this.playlist.getItem(itemId);
                    if (item2 != null)
                    {
                        if (this.cacheService != null)
                        {
                            this.cacheService.delete(item2.url);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev661033.app724090.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app724090.extra.FROM_URI", item2.url);
                            this.startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above reports true, even when its guards skipped the action.
        return true;
    }

    private void checkWriteStoragePermission(int ringtoneType, int selectedTrackIndex)
    {
        // The request is recorded first because the dialog, permission and settings callbacks read
        // pendingRingtoneType and pendingTrackIndex rather than these arguments. With storage
        // already granted the ringtone is set at once and the pending values cleared; otherwise a
        // rationale dialog or the system request follows, with the ringtone type as request code.
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = selectedTrackIndex;

        // Check for WRITE_EXTERNAL_STORAGE permission:
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Display a dialog with rationale:
                String explanation = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the storage permission
                                int requestType = pendingRingtoneType;
                                String[] requestPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                ActivityCompat.requestPermissions(Audio243595.this, requestPermissions, requestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any answer other than OK drops the pending request.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                this.showPermissionDialog(explanation, onClickListener, cancelListener);
            }
            else
            {
                // Request the storage permission. The result will be received in onRequestPermissionsResult().
                int requestType = ringtoneType;
                String[] requestPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, requestPermissions, requestType);
            }
        }
        else
        {
            // Storage permission already granted:
            switch (ringtoneType)
            {
                // Maps the local type constants onto the RingtoneManager types that setRingtone
                // expects.
                case RINGTONE_TYPE_RINGTONE:
                    this.setRingtone(selectedTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case RINGTONE_TYPE_NOTIFICATION:
                    this.setRingtone(selectedTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case RINGTONE_TYPE_ALARM:
                    this.setRingtone(selectedTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or an
     * outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String explanation, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // Display a dialog with rationale:
        new AlertDialog.Builder(this)
                .setMessage(explanation)
                .setPositiveButton("OK", onClickListener)
                .setNegativeButton("Cancel", onClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes are the ringtone type constants, so the code alone tells which sound to set,
     * and the track comes from pendingTrackIndex. A denial, or an empty result array as when the
     * request is interrupted, sets nothing. The pending values are cleared after every result,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_TYPE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Storage permission was granted: now set the ringtone
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case RINGTONE_TYPE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int ringtoneType, int selectedTrackIndex)
    {
        // OK opens the system WRITE_SETTINGS screen for this package with startActivityForResult;
        // onActivityResult then checks the outcome through canWriteSettings under
        // REQUEST_CODE_WRITE_SETTINGS, not through the result code.
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = selectedTrackIndex;

        // Display a dialog with rationale:
        String explanation = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intents = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intents.setData(Uri.parse("package:com.mivorio.dev661033.app724090"));
                        startActivityForResult(intents, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        this.showPermissionDialog(explanation, onClickListener, cancelListener);
    }

    private boolean canWriteSettings()
    {
        // Before Android M (API 23) no runtime check exists for this, so true is returned; from M
        // on Settings.System.canWrite decides.
        boolean granted = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            granted = Settings.System.canWrite(this);
        }
        else
        {
            granted = true;
        }

        return granted;
    }

    // endregion Context menu:

    // region Metadata:

    void showTrackInfo(final AudioItem audioItem, final StreamStats streamStats)
    {
        // Ends the fetch bookkeeping at once, then posts the UI work to the handler so it runs on
        // the handler's thread even when called from a background callback. The posted step swaps
        // the progress dialog for the result dialog with the scroll reset to the top.
        this.trackInfoTask = null;
        this.trackInfoItem = null;

        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog, unlike dismissDialog, discards the dialog, so onCreateDialog
                    // builds a fresh progress dialog next time.
                    removeDialog(DLG_TRACK_INFO);
                    fillTrackInfo(audioItem, streamStats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO_RESULT);

                    isNewUrl(audioItem.url);
                }
            });
        }
    }

    private boolean isNewUrl(String currentUrl)
    {
        // For example with lastBadHtml holding URL X, an item URL of X gives false and Y gives
        // true; a null URL always gives false.
        boolean isNew = currentUrl != null && !currentUrl.equals(this.lastBadHtml);
        return isNew;
    }

    /**
     * Dialog ids for showDialog and removeDialog, and the request code onActivityResult matches
     * for the settings screen.
     */
    private static final int DLG_TRACK_INFO = 3;
    private static final int DLG_TRACK_INFO_RESULT = 2;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;

        switch (dialogId)
        {
            case DLG_TRACK_INFO_RESULT:
                // The inflated view is kept in trackInfoView so updateTrackInfoViews and
                // onSaveInstanceState can reach it; OK or cancel clears showingTrackInfo.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DLG_TRACK_INFO:
                // Show "Getting track info" dialog:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(this.getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and clears the pending item, so
                // onSaveInstanceState no longer saves it for resumption.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (Audio243595.this.trackInfoTask != null)
                        {
                            Audio243595.this.trackInfoTask.cancel(true);
                            Audio243595.this.trackInfoTask = null;
                            Audio243595.this.trackInfoItem = null;
                            Audio243595.this.removeDialog(DLG_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /** Drops the finished request: there is no fetch left to cancel or to save. */
    void clearTrackInfo()
    {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
    }

    /** Opens the next info dialog at its top. */
    void prepareTrackInfoDialog()
    {
        this.trackInfoScrollY = 0;
    }

    /** Shows the trackInfo fields in the info dialog's views, when the dialog has them. */
    void updateTrackInfoViews()
    {
        // Nothing happens unless the result dialog is open and its view exists. An empty title
        // shows track_has_no_title; for artist, album, year, stream and description a non-empty
        // value shows its heading, rule and text, and an empty one hides all three.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null)
            {
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                {
                    titleView.setText(this.trackInfoTitle);
                }
                else
                {
                    titleView.setText(this.getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null)
                {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null)
                {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null)
                {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // Hide album info:
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null)
                {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null)
                {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // Hide year info:
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null)
                {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null)
                {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // Hide stream info:
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null)
                {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null)
                {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Posted so the scroll runs after the new text is laid out, letting the
                        // saved offset apply to the full content.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                // Hide description:
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null)
                {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog)
    {
        // Runs each time either dialog is shown. For the result dialog it refreshes the views; for
        // the progress dialog it starts the fetch matching trackInfoItem: stream stats for live
        // items, asset metadata for assets, media metadata otherwise.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DLG_TRACK_INFO_RESULT:
                this.updateTrackInfoViews();
                break;

            case DLG_TRACK_INFO:
                AudioItem audioItem = this.trackInfoItem;
                if (audioItem != null)
                {
                    if (audioItem.type.isLive())
                    {
                        final String currentUrl = audioItem.url;
                        // A live URL equal to lastBadHtml is not queried again. It is shown at
                        // once with StreamStats.none(), which fillTrackInfo turns into the plain
                        // title with no stream section.
                        if (this.isNewUrl(currentUrl))
                        {
                            this.trackInfoItem = audioItem;
                            ShoutcastLoadListener listener = new ShoutcastLoadListener(this, audioItem);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            this.trackInfoTask = task;
                            task.execute(new String[]{currentUrl});
                        }
                        else
                        {
                            this.showTrackInfo(audioItem, StreamStats.none());
                        }
                    }
                    else
                    {
                        this.trackInfoItem = audioItem;
                        TrackDetailsListener listener = new TrackDetailsListener(this, audioItem);
                        if (audioItem.isAsset())
                        {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            this.trackInfoTask = task;
                            try
                            {
                                String audioPath = audioItem.url;
                                // Restarted on recreation, the fetch may run before the playlist is back.
                                String folderOnDevice = this.playlist != null ? this.playlist.folder : "Audio243595/playlist_12";
                                // A non-empty folder is prefixed, for example folder F and url
                                // a.mp3 give F/a.mp3; a null or empty folder leaves the url as it
                                // is.
                                String assetPath = folderOnDevice != null && !"".equals(folderOnDevice) ? folderOnDevice + "/" + audioPath : audioPath;

                                // openFd throws IOException when the asset cannot be opened, which
                                // the catch below turns into the fallback dialog.
                                task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                // The fetch state is cleared so the failed item is not saved as
                                // pending.
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;
                                if (this.handler != null)
                                {
                                    // TrackInfoFallbackRunnable shows only the item title and
                                    // description.
                                    this.handler.post(new TrackInfoFallbackRunnable(this, audioItem));
                                }
                            }
                        }
                        else
                        {
                            MediaMetadataTask task = new MediaMetadataTask(listener);
                            this.trackInfoTask = task;
                            task.execute(new String[]{audioItem.url});
                        }
                    }
                }
                else
                {
                    if (this.handler != null)
                    {
                        // With no item there is nothing to fetch: the runnable removes the progress
                        // dialog and says so.
                        this.handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;

            default:
                break;

        }
    }

    private void fillTrackInfo(AudioItem audioItem, StreamStats streamStats)
    {
        // Stream stats are used only when present and not StreamStats.none(). For example, item
        // title "Station" with song "Song" becomes "Station", two line separators, then "Song". An
        // empty song title leaves just the item title.
        if (streamStats != null && streamStats != StreamStats.none())
        {
            String lineSeparator = System.getProperty("line.separator");
            if (streamStats.getSongTitle().length() > 0)
            {
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamStats.getSongTitle();
            }
            else
            {
                this.trackInfoTitle = audioItem.title;
            }

            // A status of 0 selects metadata_status_offline and any other value
            // metadata_status_online; listener counts, peak, maximum and bitrate follow, one per
            // line.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(this.getString(streamStats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamStats.currentListeners), Integer.valueOf(streamStats.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamStats.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamStats.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(streamStats.bitrate)))
                    .toString();
        }
        else
        {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }

        // Artist, album and year are blanked, so updateTrackInfoViews hides their sections; the
        // description comes from the item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }
    // endregion Metadata:

    @Override
	public void onActivityResult(int request, int result, Intent data)
	{
		// Only the settings request is handled here: when canWriteSettings now holds and a request
		// is pending, the chain goes on to the storage permission; otherwise the pending request
		// is dropped. The superclass still receives every result.
		if (request == REQUEST_CODE_WRITE_SETTINGS)
		{
			if (this.canWriteSettings())
			{
				// Permission was granted; go on with the storage permission check and the rest:
				if (this.pendingRingtoneType != -1 &&
						this.pendingTrackIndex != -1)
				{
					this.checkWriteStoragePermission(this.pendingRingtoneType, this.pendingTrackIndex);
				}
			}
			else
			{
				// Permission was not granted, clear the state:
				this.pendingRingtoneType = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(request, result, data);
	}

	/**
	 * Applies player broadcasts to the control bar while ownsServicePlaylist holds; broadcasts
	 * arriving while the service plays another playlist are dropped before any action is handled.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!ownsServicePlaylist())
			{
				return;
			}

			if ("com.mivorio.dev661033.app724090.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app724090.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlayerState constant; valueOf throws for any other
				// string, and for null.
				AudioService.PlayerState stateEnum = AudioService.PlayerState.valueOf(state);

				switch (stateEnum)
				{
					// Playing refreshes the whole bar, which also restarts progress updates, and
					// stops the blink; Paused shows play and blinks the time; Preparing shows the
					// new title and zeroes the progress; Stopped clears progress and blanks the
					// title unless it is no_track.
					case Playing:
						refreshPlayerUi();
						setPlayButtonsVisible(true);
						stopBlink();
						break;

					case Paused:
						setPlayButtonsVisible(false);
						startBlink();
						break;

					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayButtonsVisible(true);
						stopBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Stopped:
						resetProgress();
						setPlayButtonsVisible(false);
						stopBlink();
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				// Each row is redrawn after every state change so it reflects the new player
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.mivorio.dev661033.app724090.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The same value sets the bar and, formatted, the current time label.
					int seconds = intent.getIntExtra("com.mivorio.dev661033.app724090.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seconds);
					setCurrentTime(TimeFormatter.format(seconds));
				}
			}

			else if ("com.mivorio.dev661033.app724090.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A non-empty text while the player is stopped is
				// replaced by an empty title, unless the bar shows no_track or nothing yet.
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					// "No Track" is just the initial "status text", not a valid track name.
					if (audioService.getState() == AudioService.PlayerState.Stopped)
					{
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
						{
							title = "";
						}
					}
				}
				setTrackTitle(title);
			}

			else if ("com.mivorio.dev661033.app724090.broadcast.TRACK_CHANGED".equals(action))
			{
			}

			else if ("com.mivorio.dev661033.app724090.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives all five cache actions registered in onStart.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The rows show the cache state, so each change redraws them.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
			// Entries read from disk after the sync ran are brought in line with the playlist too.
			if ("com.mivorio.dev661033.app724090.AudioCache.broadcast.LOADED".equals(intent.getAction()))
			{
				if (cacheSyncTask != null)
				{
					// The held sync is cancelled and cleared first, because startCacheSync starts
					// only when no task is held.
					cacheSyncTask.cancel(true);
					cacheSyncTask = null;
				}
				startCacheSync();
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev661033.app724090.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev661033.app724090.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Installs the playlist the manager built, read from the static shared slot, then updates the
	 * service, rows and indicators; the refresh animation stops after an expansion or an expansion
	 * error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev661033.app724090.Audio243595.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced: true when the service is bound and either
				// has no playlist or holds one isSameAs our old playlist. For example a service
				// playing another activity's playlist gives false and is left alone.
				boolean updateService = !(audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

				// Resolved before the assignment below, so the old playlist's modes serve as
				// fallbacks.
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist loadedPlaylist = Audio243595_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// mergeServicePlaylist may already hand the new playlist to the service; the
					// setPlaylist below runs only when updateService was true.
					mergeServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					// A loaded playlist is written back to the file at once.
					savePlaylistFile();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerUi();
					// A service paused on this playlist makes the time blink, as in
					// onServiceConnected.
					if (audioService != null &&
							ownsServicePlaylist() &&
							audioService.getState() == AudioService.PlayerState.Paused)
					{
						startBlink();
					}
				}
			}
			else if ("com.mivorio.dev661033.app724090.Audio243595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable file came back, so the playlist is expanded from the resources
				// instead.
				expandPlaylist();
			}
			else if ("com.mivorio.dev661033.app724090.Audio243595.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as PLAYLIST_LOADED except no file save here, and the refresh
				// animation stops even when no playlist came back.
				boolean updateService = !(audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist expandedPlaylist = Audio243595_PlaylistManager.getSharedPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev661033.app724090.Audio243595.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev661033.app724090.Audio243595.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// has an effect, stopping the refresh animation.
					switch (PlaylistStatus.valueOf(status))
					{
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	private boolean isPhoneCapable()
	{
		// Assumes a phone when TelephonyManager is unavailable; only PHONE_TYPE_NONE gives false,
		// which hides the ringtone entry and blocks setting a ringtone.
		boolean hasPhone = true;

		// Check whether phone service is available...
		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				// This device has no telephony hardware...
				hasPhone = false;
			}
		}

		return hasPhone;
	}

	private void setRingtone(int trackIndex, int ringtoneType)
	{
		// Checks in order: storage mounted, playlist present, valid index, not a live stream, and
		// telephony for TYPE_RINGTONE; each failure shows its own toast. Success starts
		// SetRingtoneService with the item, the playlist folder and the type, whose broadcasts
		// reach SetRingtoneReceiver.
		if (isExternalStorageMounted())
		{
			if (this.playlist != null)
			{
				AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
				if (audioItem != null)
				{
					if (audioItem.type.isLive())
					{
						String ringtoneTypeName = this.getRingtoneTypeName(ringtoneType);
						String errorMessage = this.getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
						Toast.makeText(Audio243595.this, errorMessage, Toast.LENGTH_LONG).show();
					}
					else if (!this.isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(Audio243595.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(Audio243595.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev661033.app724090.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev661033.app724090.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.mivorio.dev661033.app724090.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String ringtoneTypeName = this.getRingtoneTypeName(ringtoneType);
			String errorMessage = this.getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
			Toast.makeText(Audio243595.this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		String name;
		// Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
		// other value; setRingtone is called with just those three.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = this.getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = this.getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				name = this.getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	private static boolean isExternalStorageMounted()
	{
		// MEDIA_MOUNTED means mounted read-write; a read-only mount has its own state and counts
		// as not mounted here.
		String readyState = Environment.getExternalStorageState();
		boolean storageMounted = Environment.MEDIA_MOUNTED.equals(readyState);
		return storageMounted;
	}

    private String buildShareText(AudioItem audioItem)
    {
        // Builds "title (album, artist, year)" from the parts present, adds the url for remote
        // items, and wraps the result in listening_to. For example title "Song", empty album,
        // artist "Band" and year "1999" give "Song (Band, 1999)". Without a title the url alone is
        // used; with neither, listening_to gets an empty string.
        String shareTitle = "";

        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear)
                {
                    title = title + " (";
                    if (haveAlbum)
                    {
                        title = title + album;
                        if (haveArtist)
                        {
                            title = title + ", " + artist;
                        }
                        if (haveYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if (haveArtist)
                    {
                        title = title + artist;
                        if (haveYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        title = title + year;
                    }
                    title = title + ")";
                }

                // The title is non-empty here, so a remote item always gets a space before its
                // url.
                if (audioItem.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title = title + " ";
                    }
                    title = title + audioItem.url;
                }

                shareTitle = title;
            }
            else
            {
                String url = audioItem.url;
                if (url != null && url.length() > 0)
                {
                    shareTitle = audioItem.url;
                }
            }
        }

        shareTitle = this.getString(R.string.listening_to, shareTitle);

        return shareTitle;
    }

    @Override
    public void onClick(View view)
    {
        // Dispatches the control bar by view id; clicks from views without a branch do nothing.
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (this.audioService != null)
                {
                    // Start the player at the current track:
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev661033.app724090.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev661033.app724090.extra.PLAYER_TYPE", 0);
                    this.startService(intent);

                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (this.audioService != null)
                {
                    // Pause the player.
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (this.audioService != null)
				{
					// Stop the player.
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// When the service plays our playlist, previous goes to the service; otherwise
				// only our playlist's current index moves and rows redraw, with no playback.
				boolean mine = ownsServicePlaylist();
				if (mine)
				{
					Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				else if (this.playlist != null)
				{
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				// Same split as previous: the service moves on, or only our playlist advances with
				// a MANUAL reason.
				boolean mine = ownsServicePlaylist();
				if (mine)
				{
					Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				else if (this.playlist != null)
				{
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE based on the resolved mode, with a toast
				// naming the new state.
				Playlist.ShuffleMode mode = this.resolveShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = this.resolveRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each new
				// mode.
				switch (mode)
				{
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	private void startRefreshAnimation()
	{
		// With the menu item present, the refresh_progress layout replaces its icon; otherwise the
		// request is remembered for onCreateOptionsMenu.
		if (this.refreshItem != null)
		{
			MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
			this.startProgressWhenReady = false;
		}
		else
		{
			this.startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		// Clears a remembered request too, so an animation asked for before the menu existed does
		// not start later.
		if (this.refreshItem != null)
		{
			MenuItemCompat.setActionView(this.refreshItem, null);
		}
		this.startProgressWhenReady = false;
	}

	private void refreshPlayerUi()
	{
		// Rebuilds the control bar from the service. The seek bar is looked up on every call,
		// since onStop drops it, and without one nothing is updated. With the service on our
		// playlist the bar is enabled, sized and positioned from the service and wired for user
		// seeks; otherwise it is disabled and shows no_track at 0:00.
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.seekBar != null)
		{
			boolean mine = this.audioService != null && ownsServicePlaylist();
			if (mine)
			{
				this.seekBar.setEnabled(true);

				if (this.audioService.hasTrack())
				{
					int seekMax = this.audioService.getDuration();
					// The duration becomes the seek bar maximum, so positions from the service map
					// onto it directly.
					this.seekBar.setMax(seekMax);

					if (this.trackTitleView == null ||
							this.statusText == null ||
							this.statusText.equals(this.getString(R.string.no_track)))
					{
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int currentTime = this.audioService.getCurrentPosition();
					// -1 from the service means no position and is shown as 0:00; the duration
					// below is handled the same way.
					if (currentTime != -1)
					{
						this.seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					}
					else
					{
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int totalTime = this.audioService.getDuration();
					if (totalTime != -1)
					{
						setTotalTime(TimeFormatter.format(totalTime));
					}
					else
					{
						setTotalTime("0:00");
					}

					// While playing, progressUpdater starts a one second cycle that repeats until
					// the service stops playing.
					if (this.audioService.isPlaying())
					{
						// Update progress only if playing:
						this.seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					this.seekBar.setProgress(0);
				}

				// The listener is replaced on every refresh; only user drags seek, and only while
				// the service still plays our playlist, though the time label follows the drag
				// either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							boolean forMe = ownsServicePlaylist();
							if (forMe)
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				setPlayButtonsVisible(this.audioService.isPlaying());
			}
			else
			{
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				setPlayButtonsVisible(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(this.getString(R.string.no_track));

				this.stopBlink();

				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void mergeServicePlaylist(Playlist newPlaylist)
	{
		// Hands newPlaylist to the service while keeping its place. With no service playlist it is
		// simply set. If the service's playlist isEqualTo ours, only the player state is copied;
		// if it differs and isSameAs the new one, the current index is carried over; if it
		// isSameAs neither, the service is left untouched.
		if (this.audioService != null &&
				newPlaylist != null)
		{
			Playlist serverPlaylist = this.audioService.getPlaylist();
			if (serverPlaylist != null)
			{
				Playlist.checkState();
				if (!serverPlaylist.isEqualTo(this.playlist))
				{
					if (!serverPlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					int currentIndex = serverPlaylist.getCurrentIndex();
					// For example a service index of 5 whose item is no longer the service's
					// current track triggers the lookup, first by item and then by URL; if the
					// track is found at 7 in the new playlist, 7 becomes current. An index not
					// valid for the new playlist, such as -1, is not applied.
					if (currentIndex == -1 ||
							!AudioItem.isSameTrack(serverPlaylist.getItem(currentIndex), this.audioService.getCurrentItem()))
					{
						AudioItem track = this.audioService.getCurrentItem();
						if (track != null)
						{
							currentIndex = newPlaylist.indexOf(track);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOf(track.url);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The new playlist records the player state, which saveListState later stores.
				newPlaylist.playerState = this.audioService.getState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	private void updateModeIndicators()
	{
		this.updateShuffleIndicator(this.resolveShuffleMode());
		this.updateRepeatIndicator(this.resolveRepeatMode());
	}

	private boolean cachedFileExists(String path)
	{
		// False when the cache service is unbound or the name is empty; otherwise the file at the
		// cache path for that name must exist. CacheSyncTask calls this off the main thread.
		return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getCachePath(path)).exists();
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// Asks the manager to load the playlist file, passing maxAgeMillis as MAX_AGE_MILLISECS;
		// the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent("com.mivorio.dev661033.app724090.Audio243595.PlaylistManager.action.LOAD", null, this, Audio243595_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME", "Audio243595_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	private void savePlaylistFile()
	{
		// The playlist to save travels through the static shared slot, set just before the SAVE
		// intent goes out; loadPlaylist and expandPlaylist use the same file name.
		Intent intent = new Intent("com.mivorio.dev661033.app724090.Audio243595.PlaylistManager.action.SAVE", null, this, Audio243595_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME", "Audio243595_playlist.json");
		Audio243595_PlaylistManager.setSharedPlaylist(this.playlist);
		this.startService(intent);
	}

	private void setPlayButtonsVisible(boolean playing)
	{
		// Pause is shown only when playing is true and the service plays our playlist; in every
		// other case play is shown. Both buttons are looked up lazily.
		boolean isMinePlaying = playing && ownsServicePlaylist();

		if (this.playButton == null)
		{
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			if (isMinePlaying)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			if (isMinePlaying)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		// SHUFFLE keeps the current drawable and tints it active; other modes set the shuffle icon
		// and tint it inactive.
		ImageButton indicatorShuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					indicatorShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicatorShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		// ONE_TRACK uses the repeat-one icon and the other modes the repeat icon; ONE_TRACK and
		// ALL_TRACKS end up tinted with activeColor, OFF and anything else with inactiveColor.
		ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (mode)
			{
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private Toast toast = null;

	private void showToast(String msg)
	{
		// One Toast is created lazily and reused with its text replaced on each call, so quick
		// toggles update the message on screen.
		if (msg != null && msg.length() > 0)
		{
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null)
			{
				this.toast.setText(msg);
				this.toast.show();
			}
		}
	}

	private void setTotalTime(String formattedTime)
	{
		// The view is found once and cached; setCurrentTime and setTrackTitle cache their views
		// the same way.
		if (this.totalTimeView == null)
		{
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null)
		{
			this.totalTimeView.setText(formattedTime);
		}
	}

	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	private void setCurrentTime(String formattedTime)
	{
		if (this.currentTimeView == null)
		{
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(formattedTime);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText records every title set, even with no view present, so it can be saved and
		// compared with no_track later.
		this.statusText = title;

		if (this.trackTitleView == null)
		{
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(title);
		}
	}

	private void startBlink()
	{
		if (this.blinker != null)
		{
			this.blinker.start();
		}
	}

	private void stopBlink()
	{
		// Stopping also makes the current time visible again; without the time view the blink is
		// left running.
		if (this.blinker != null &&
				this.currentTimeView != null)
		{
			this.blinker.stop();

			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick flips currentTimeView between visible and invisible; blinkOn starts false, so the
	 * first tick hides the time. blinkOn is not reset on stop, so a later blink may start in
	 * either phase.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		// Runs within the main thread:
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * File and key names for the shuffle and repeat mode preferences, read through getPrefs.
	 */
	private static final String SHARED_PREFS_FILENAME = "com.mivorio.dev661033.app724090.AudioActivity";
	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

	/**
	 * Moves the seek bar and time label to the service position and reposts itself after 1000 ms
	 * while the service plays; the cycle ends once playback stops or the service or seek bar is
	 * gone.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null &&
					seekBar != null)
			{

				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
				else
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying())
				{
					// Schedule another progress update if still playing:
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	private void resetProgress()
	{
		// Reset the seek bar and current time:
		if (this.seekBar == null)
		{
			// Looks the seek bar up if onStop dropped it, then puts both the bar and the time
			// label back to zero.
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null)
		{
			this.seekBar.setProgress(0);
		}

		this.setCurrentTime("0:00");
	}

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to the service, cast the IBinder and get the service instance
			LocalBinder binder = (LocalBinder)service;
			// The binder holds a reference to the service; if get() returns null, audioService
			// stays null and the steps below that need it are skipped.
			audioService = (AudioService) binder.reference.get();
			serviceBound = true;

			// The bar is refreshed first so the paused blink check below sees current views.
			Audio243595.this.refreshPlayerUi();
			if (Audio243595.this.audioService != null &&
					Audio243595.this.ownsServicePlaylist() &&
					Audio243595.this.audioService.getState() == AudioService.PlayerState.Paused)
			{
				Audio243595.this.startBlink();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Take over the service playlist if it is the same as ours:
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setPlayWhenReady(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// The service has no playlist yet:
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
				}

				// Unlike refreshAdapter, this path plays the requested track whatever the service
				// is doing.
				if (autoPlayTrack >= 0)
				{
					Audio243595.this.playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				}
				else if (playFirstPending)
				{
					Audio243595.this.playTrack(0);
					playFirstPending = false;
				}
			}

			Audio243595.this.updateModeIndicators();
			Audio243595.this.startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/** Once the playlist is there and both services are bound, the cache entries are brought in line with it. */
	private void startCacheSync()
	{
		// Needs the playlist, both services and no held task; an AsyncTask can execute only once,
		// so each sync takes a new instance.
		if (this.playlist != null && this.audioService != null && this.cacheService != null && this.cacheSyncTask == null)
		{
			this.cacheSyncTask = new CacheSyncTask();
			this.cacheSyncTask.activity = this;
			this.cacheSyncTask.execute();
		}
	}

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to the service, cast the IBinder and get the service instance
			LocalBinder binder = (LocalBinder)service;
			cacheService = (AudioCacheService) binder.reference.get();
			cacheBound = true;

			// The merge request for audio_cache.dat is made before this activity's own cache file
			// is opened, and the sync starts after both.
			cacheService.requestMerge("audio_cache.dat");
			cacheService.openCache("Audio243595_cache.dat");
			Audio243595.this.startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			cacheOwner = null;
		}
	};

	/**
	 * The empty body keeps the superclass's handling of this hint from running.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	// Shows the stream statistics fetched for a live stream:
	static final class RemoteMetadataListener
	{
		/**
		 * Passes fetched stream stats to showTrackInfo, which posts the dialog change to the
		 * handler, so the caller's thread does not matter.
		 */
		void onStreamStats(StreamStats streamStats)
		{
			this.activity.showTrackInfo(this.item, streamStats);
		}

		RemoteMetadataListener(Audio243595 audioActivity, AudioItem audioItem)
		{
			this.activity = audioActivity;
			this.item = audioItem;
		}

		final Audio243595 activity;
		final AudioItem item;
	}

	// Shows the metadata read for a file or asset track:
	static final class TrackInfoListener
	{
		// Runs within the main thread:
		void onTrackInfo(String title, String album, String artist, String year)
		{
			// Clears the pending fetch, swaps the progress dialog for the result dialog and fills
			// its fields; a null or empty title falls back to the item title, and the stream
			// section is left blank.
			this.activity.trackInfoTask = null;
			this.activity.trackInfoItem = null;
			this.activity.removeDialog(DLG_TRACK_INFO);

			this.activity.trackInfoTitle = title != null && title.length() > 0 ? title : this.item.title;
			this.activity.trackInfoAlbum = album;
			this.activity.trackInfoArtist = artist;
			this.activity.trackInfoYear = year;
			this.activity.trackInfoShoutcast = "";
			this.activity.trackInfoDescription = this.item.description;
			this.activity.trackInfoScrollY = 0;
			this.activity.showingTrackInfo = true;
			this.activity.showDialog(DLG_TRACK_INFO_RESULT);
		}

		TrackInfoListener(Audio243595 audioActivity, AudioItem audioItem)
		{
			this.activity = audioActivity;
			this.item = audioItem;
		}

		final Audio243595 activity;
		final AudioItem item;
	}

	static final class AssetErrorRunnable implements Runnable
	{
		// Runs within the main thread:
		@Override
		public void run()
		{
			// Shows the result dialog with null stats, which fillTrackInfo treats like
			// StreamStats.none(): just the item title and description.
			this.activity.showTrackInfo(this.item, null);
		}

		AssetErrorRunnable(Audio243595 audioActivity, AudioItem audioItem)
		{
			this.activity = audioActivity;
			this.item = audioItem;
		}

		final Audio243595 activity;
		final AudioItem item;
	}

	static final class NoTrackRunnable implements Runnable
	{
		// Runs within the main thread:
		@Override
		public void run()
		{
			// Only removes the progress dialog; nothing else changes.
			this.activity.removeDialog(DLG_TRACK_INFO);
		}

		NoTrackRunnable(Audio243595 audioActivity)
		{
			this.activity = audioActivity;
		}

		final Audio243595 activity;
	}

	// Brings the cache state of each playlist track in line with the files and the player:
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Set by startCacheSync before execute; doInBackground reads the activity's playlist and
		 * services through it.
		 */
		Audio243595 activity;

		@Override
		protected final void onPostExecute(Boolean changed)
		{
			// Runs on the main thread; rows redraw only when the scan changed something and the
			// task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			// Runs off the main thread. With the player bound, each cached track is checked three
			// ways: offline or downloaded state against the file on disk, queued downloads started
			// when allowed, and playing or streaming marks set to STOPPED unless the track is the
			// current one of our playlist. The current track then gets STREAMING, PLAYING or
			// PAUSED from the service. Without the player only the disk checks run.
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null)
			{
				boolean storageAvailable = CacheSettings.isEnabled();
				boolean downloadAllowed = CacheSettings.isDownloadAllowed();
				if (activity.audioService != null)
				{
					boolean ours = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, tracks are matched against
					// AudioItem.empty().
					AudioItem currentItem = ours ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop ends early once the task is cancelled, leaving later tracks
					// unchecked.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String uri = track.url;
							boolean isCurrent = track.isSameAs(currentItem);
							if (activity.cacheService.contains(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A keep-offline entry is marked not downloaded when caching is
								// disabled or its file is gone.
								if (cacheItem.keepOffline)
								{
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A plain downloaded entry is reconfirmed when its file exists
									// and reset to NONE when it does not; changed is set either
									// way.
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.cacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// The state comes from the cacheItem fetched at the top of this
								// iteration.
								CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
									// Queued downloads start only when downloading is allowed and
									// the track is cacheable and not live.
									if (track.isCacheable() && !track.type.isLive())
									{
										activity.cacheService.download(track.url);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!ours || !isCurrent))
								{
									// A PLAYING or STREAMING mark on a track that is not the
									// current one of our playlist becomes STOPPED; for example
									// after the service moves from track 2 to 3, a PLAYING mark
									// left on track 2 is reset.
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							if (ours && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
								}
								else
								{
									// For the current track, a player neither playing nor paused
									// leaves the cache state as it is and moves to the next track.
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				}
				else
				{
					// With no player bound only the disk checks run; entries that pass them are
					// skipped without marking a change.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String uri = track.url;
							if (activity.cacheService.contains(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.keepOffline)
								{
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
									{
										continue;
									}
									activity.cacheService.setDownloaded(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.cacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// true tells onPostExecute to redraw the rows.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}
	}
}
