/*
 * Shows a playlist of audio tracks with a control strip for a bound playback service, and keeps a
 * separate cache service's per-track states in line with that list. onStart binds both services
 * and registers four local broadcast receivers, and onStop undoes all of it, so service and
 * receiver references are only live between those two calls. The list is either built at once from
 * resource arrays or requested from a playlist manager service; the manager answers with a
 * broadcast and hands the list over through a static getter. Each list that arrives is synced into
 * the playback service, pushed to the adapter and then checked against the cache. Taps, menu items
 * and row context items become intents to the services, while track info is fetched by background
 * tasks and shown in a dialog whose fields are saved and restored across recreation.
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

import java.io.File;
import java.io.IOException;

public class Audio243620 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.RowClickListener, PlaylistAdapter.RowMenuListener {
	/**
	 * Passed to AppInfo.getName to build the share text when no track label could be made; nothing
	 * in this class assigns it after this initial -1.
	 */
	int currentRingtoneIndex = -1;

    /**
     * Last text given to setTrackTitle. Several places compare it with the no_track string to
     * decide whether a real title is showing before they blank or overwrite it. It is saved under
     * "StatusText" and shown again in onCreate.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still be
     * non-null after the connection drops; serviceBound tracks the connection itself.
     */
    private AudioService audioService;
    private StreamType playerType = StreamType.STREAM;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBinding is raised before bindService is called, so an onStart that runs before the
     * connection arrives does not bind a second time. onStop unbinds when either flag is set and
     * then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Holds the return value of bindService, so a bind that fails leaves it false and the next
     * onStart tries again.
     */
    private boolean cacheBound = false;
    private AudioCacheService audioCacheService;
    private Toast toast = null;
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * Compared with a live stream's URL in isNewStatus; when the two are equal, the info dialog
     * shows the item's own data and starts no stream fetch. It is saved to the bundle and restored
     * from it under the same key.
     */
    volatile String lastBadHtml;
    private boolean retainedInstance;
    /**
     * The trackInfo fields below hold what the info dialog shows. showTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and updateTrackInfoViews
     * copies them into the dialog.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a request is pending. It is saved as a
     * parcelable, and a restored one makes onCreate request the playlist with a zero maximum age.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so onDestroy and a cancelled progress dialog can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * At most one sync runs at a time, because startCacheSync only starts a task when this is
     * null. The field is not cleared when the task finishes, so later calls do nothing until
     * onStop or a LOADED cache broadcast resets it.
     */
    private CacheStateTask cacheStateTask;
    protected RecyclerView recyclerView;
    private boolean playlistExpandable;
    private boolean refreshPending;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu starts
     * the spinner once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for playlists the
     * manager expands and is carried across recreation.
     */
    private boolean needRefreshAction;
    private int lastRotation = -1;
    private Playlist playlist;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentHelper parentChecker = new MivorioActivity.ParentHelper();
    private static boolean enabledFlag = true;

    private static String buildEventName() {
        return "audio_event";
    }

    private CacheSession cacheSession;

    /**
     * Audio Service
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Runs once the bind completes. It stores the service and redraws the controls, then
        // reconciles lists: a service with no list takes ours, and a service already holding the
        // same list has its instance adopted here, so the activity and service share one current
        // index and player state. A pending autoplay request then runs. Icons are refreshed last,
        // and the cache sync is tried because it needs both services.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).reference.get();
            serviceBound = true;
            refreshPlayerUi();
            // A paused service playing our list makes the elapsed time blink, just as the Paused
            // broadcast does.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                // see if service has the current playlist
                Playlist serviceList = audioService.getPlaylist();
                // The list is handed over with setPlayWhenReady(false), so nothing starts playing
                // just because the activity bound.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                } else if (playlist.isSameAs(serviceList)) {
                    // Adopting the service's own instance keeps the rows' current-track marker
                    // tied to what the service plays.
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // autoPlayTrack comes from the launch intent. It is reset to -1 once used, so a
                // later reconnect does not start the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateShuffleIcon(getShuffleModeOrDefault());
            updateRepeatIcon(getRepeatModeOrDefault());
            // Both connections call this, because either service may connect first; the sync runs
            // only once the playlist and both services are present.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    /**
     * Audio Cache Service
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        	audioCacheService = (AudioCacheService) ((LocalBinder) service).reference.get();
            cacheBound = true;
            // The merge request is issued before the cache file is opened, and the sync is retried
            // because the audio connection may already be up.
            audioCacheService.requestMerge("audio_cache.dat");
            audioCacheService.openCache("Audio243620_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again; audioCacheService itself is
            // left set.
            cacheBound = false;
            cacheSession = null;
        }

    };

    /** Once the playlist is there and both services are bound, the cache entries are brought in line with it. */
    private void startCacheSync() {
        if (playlist != null && audioService != null && audioCacheService != null && cacheStateTask == null) {
            cacheStateTask = new CacheStateTask();
            cacheStateTask.activity = this;
            cacheStateTask.execute();
        }
    }

    /**
     * True only when the cache service is bound and maps a non-empty path to a file that exists on
     * disk. A null or empty path, or an unbound service, gives false without touching the disk.
     */
    private boolean isCachedFile(String path) {
        return audioCacheService != null
                && path != null
                && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Gate used by the receiver, the controls and prev/next. It is true only when the service is
     * bound and holds a list isSameAs ours, so broadcasts about another playlist are ignored.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio243620_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The result comes from the shared checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        if (parentChecker.isReachable(this, "material")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        // -1 means no swatch. A real swatch tints the controls bar, and the color is kept in
        // toolbarSwatchColor.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(primaryColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A primaryColor of -1 means "take the toolbar theme's text color". If the theme attribute
     * does not resolve, the field keeps its earlier value, 0xDFFFFFFF at first. The accent is
     * derived from primary through the theme, or equals primary when there is no theme. Main
     * controls use primary; the shuffle and repeat indicators use accent, which the icon updaters
     * reuse to show the off state.
     */
    private void applyToolbarColors(int primaryColor) {
        if (primaryColor == -1) {
            int colorAttr = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (colorAttr != 0) {
                this.primaryColor =
                        ThemeAttrs.getTextColor(ThemeAttrs.getStyledContext(this, colorAttr));
            }
        } else {
            this.primaryColor = primaryColor;
        }
        accentColor = this.primaryColor;
        int colorAttr = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (colorAttr != 0) {
            accentColor = ThemeAttrs.getSecondaryColor(
                    ThemeAttrs.getStyledContext(this, colorAttr), this.primaryColor);
        }
        // Each lookup is checked for null, because the controls come from a ViewStub that may not
        // have inflated.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    protected LinearLayoutManager layoutManager;
	/**
	 * The steps run in this order: layout and controls, the list view, restored state, the launch
	 * intent, the playlist source, volume stream, ad and rotation, and colors last. Colors go last
	 * so that every control they tint already exists.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager
        		.getInstance(this);

        setToolbarTitle(R.string.Audio243620_activity_title);

        // The stub swaps in the music_controls layout. With NO_ID as the inflated id, the new view
        // keeps its own id from that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached because setPlayPauseVisible toggles them often;
        // the other buttons only need their click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The list view is used without a null check here and in later getAdapter calls, so the
        // layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a track info dialog or a pending info fetch is being restored; this changes the
        // playlist request below.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // A fetch that was running when the activity was destroyed counts as a pending dialog
            // even if showingTrackInfo was false.
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            String status = savedInstanceState.getString("StatusText");
            // Restores the title line the user last saw, before any service broadcast arrives.
            if (status != null) {
                setTrackTitle(status);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack defaults to -1, meaning no track is started on its own.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // A manager that is already loading or expanding will broadcast its result, so no new
        // request is made. Otherwise an expandable list is requested from the manager and a plain
        // one is built here at once.
        if (!Audio243620_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio243620_track_types, R.array.Audio243620_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
				// A normal start passes 24 * 60 * 60 * 1000 = 86,400,000 ms as the maximum age;
				// restoring a dialog passes 0 instead.
				if (!showingTrackInfo && !trackInfoPending)
                    requestPlaylistLoad(24 * 60 * 60 * 1000L);
				else
                    requestPlaylistLoad(0);
            } else {
                // A list that needs no expansion is built straight from the four resource arrays,
                // with the saved shuffle and repeat modes, and shown without waiting for the
                // manager.
                Playlist.PlaylistExpander expander
                        = new Playlist.PlaylistExpander(this);
                expander.playlistName = "Audio243620/playlist_15";
                expander = expander.withResources(this, R.array.Audio243620_track_files,
                        R.array.Audio243620_track_titles,
                        R.array.Audio243620_track_descriptions,
                        R.array.Audio243620_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleModeOrDefault();
                expander.repeatMode = getRepeatModeOrDefault();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
        	// Only a fresh start recomputes whether the list can expand; a restored instance keeps
        	// the bundle's values. The spinner request is deferred through startProgressWhenReady,
        	// because the menu does not exist yet.
        	if (savedInstanceState == null) playlistExpandable = needRefreshAction
                    = Playlist.isExpandable(this,
                        R.array.Audio243620_track_types,
                        R.array.Audio243620_track_files);
            if (Audio243620_PlaylistManager
                .isExpanding(this)) {
            	startRefreshAnimation();
            }
        }

        /*
		 * Volume buttons control the music stream.
		 */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout
                = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        // The rotation is recorded at creation.
        Display display
                = ((WindowManager) getSystemService(WINDOW_SERVICE))
                    .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

    	// -1 selects the toolbar theme's colors until onToolbarSwatchReady supplies real ones.
    	applyToolbarColors(-1);
    }

	/**
	 * Binding and receivers live from here to onStop. Each one is guarded by its flag or a null
	 * field, so repeated starts register once.
	 */
	@Override
	public void onStart() {
		super.onStart();

        playerType = PodcastPreferences.getStreamType(this);

		if (!serviceBound && !serviceBinding) {
			// The START action with PLAYER_TYPE 0 is the intent given to bindService;
			// BIND_AUTO_CREATE creates the service if it is not running.
			serviceBinding = true;
            Intent startServiceIntent = new Intent(
                        "com.mivorio.dev661033.app724090.audio.action.START", null, this,
                        AudioService.class);
            startServiceIntent.putExtra("com.mivorio.dev661033.app724090.extra.PLAYER_TYPE", 0);
			bindService(startServiceIntent, audioServiceConnection,
                    BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    BIND_AUTO_CREATE);
		}

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and sets the field back to null, so the next start registers it again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev661033.app724090.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app724090.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app724090.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app724090.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app724090.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager
                    .registerReceiver(audioServiceReceiver, filter);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev661033.app724090.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev661033.app724090.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev661033.app724090.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev661033.app724090.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev661033.app724090.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager
                .registerReceiver(audioCacheServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev661033.app724090.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app724090.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager
                    .registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev661033.app724090.Audio243620.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app724090.Audio243620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app724090.Audio243620.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app724090.Audio243620.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app724090.Audio243620.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager
                    .registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before either connection is likely to be up, so the strip first shows its disabled,
        // no-track state.
        refreshPlayerUi();
	}

	/**
	 * Only expandable lists are refreshed on return. A list the manager has already expanded is
	 * expanded again, and a saved one is loaded with the 86,400,000 ms age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
	        AdLoader.resume();
			PlaylistStatus status
					= Audio243620_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60 * 1000L);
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

	@Override
	public void onPause() {
		super.onPause();
        // Saves the scroll position and the current track on every pause, so restoreListScroll can
        // return to the same row.
        saveListState();
		retainedInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout
                = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

	/**
	 * Teardown mirrors onStart. The list is saved unless the manager is busy, the cache sync is
	 * cancelled, both services are unbound and all four receivers are removed.
	 */
	@Override
	public void onStop() {
		super.onStop();

        if (playlistExpandable && !Audio243620_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		// unbindService is also called when the bind is still pending, so a connection that
		// arrives after the stop does not stay bound.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (cacheBound) {
			unbindService(cacheServiceConnection);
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
        
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
        
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached title view makes the next refreshPlayerUi rewrite the title from the
		// service, and the seek bar is looked up again there too.
		trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
	}
	
	/**
	 * A running info fetch is cancelled so its result is not shown on a destroyed activity.
	 */
	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys match the reads in onCreate. The scroll offset is written only while the info
	 * dialog is showing; otherwise onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sends an EXPAND request carrying the four resource array ids, the JSON file name and a
     * save-after-expanding flag. The seed list only goes through setCurrentPlaylist, because the
     * intent carries ids and not the list. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
		Intent intent = new Intent(
			"com.mivorio.dev661033.app724090.Audio243620.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio243620_PlaylistManager.class);
		Playlist.PlaylistExpander expander
			= new Playlist.PlaylistExpander(this);
		expander.playlistName = "Audio243620/playlist_15";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleModeOrDefault();
		expander.repeatMode = getRepeatModeOrDefault();
		expander.ownerClassName = getClass().getName();
        Audio243620_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio243620_track_files);
		intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio243620_track_titles);
		intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio243620_track_descriptions);
		intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio243620_track_types);
		intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME", "Audio243620_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
        startRefreshAnimation();
	}
	
	/**
	 * The first call creates the adapter, with this activity as all three listeners; later calls
	 * only swap the list. After scrolling back and trying the cache sync, a pending autoplay
	 * starts only if the service is stopped or is paused on a different list. For example, a
	 * service paused on this same list is left alone, and the request is still used up.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null)
            return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist,
					R.layout.audio_list_row_audio243620));
		} else {
			PlaylistAdapter adapter
					= (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		startCacheSync();
        if (playlist == null || audioService == null)
            return;
		if (autoPlayTrack >= 0) {
            boolean matchesPlaylist
                = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()) {
                playTrack(autoPlayTrack);
            } else if (audioService.isPaused() && !matchesPlaylist) {
                playTrack(autoPlayTrack);
            }
			autoPlayTrack = -1;
		} else {
            if (!refreshPending)
                return;
            boolean matchesPlaylist
                    = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()) {
                playTrack(0);
            } else if (audioService.isPaused() && !matchesPlaylist) {
                playTrack(0);
            }
        }
        refreshPending = false;
	}

    @Override
    public final void onTrackSelected(final int track) {
        // Negative positions are ignored.
        if (track < 0)
            return;
        playTrack(track);
        buildEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Moves our list's cursor even when nothing can play. The item is looked up through the
     * adapter, and the method returns when that fails or the service is unbound. Otherwise it
     * hands the list to the service and sends a play intent with the index. If the connection has
     * dropped while the service reference remains, it binds again instead of refreshing.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                (AudioItem)adapter.getItem(track) : null;
        if (item == null || audioService == null)
            return;
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setPlayWhenReady(false);
        Intent serviceIntent = new Intent(
            audioService.getPlayAction(), null,
            this, audioService.getClass());
        serviceIntent.putExtra("com.mivorio.dev661033.app724090.extra.TRACK_INDEX", track);
        startService(serviceIntent);
        // Clearing the cached title view makes refreshPlayerUi rewrite the title for the new
        // track.
        trackTitleView = null;
        if (!serviceBound) {
            serviceBinding = true;
            bindService(serviceIntent, audioServiceConnection,
                BIND_AUTO_CREATE);
        } else {
            refreshPlayerUi();
        }
    }
    
    /**
     * A named preferences file for shuffle and repeat modes, kept apart from the activity's own
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
            "com.mivorio.dev661033.app724090.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Applies the mode to the service, to our list, to the icon and to preferences, in that order.
     * commit writes at once, so a read right afterwards sees the new mode. A null or empty message
     * shows no toast.
     */
    private void updateRepeatIconAndStore(Playlist.RepeatMode repeatMode,
                                          String message) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(KEY_REPEAT_MODE, repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * Turning shuffle on reorders our list and redraws it. The service's list is shuffled again
     * only when its order differs from ours. Turning shuffle off changes just the mode flag, so
     * neither list goes back to its old order here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String message) {
    	if (playlist != null) {
    		playlist.shuffleMode = shuffleMode;
    		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
    			playlist.shuffle();
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null) adapter.notifyDataSetChanged();
    		}
    	}
    	Playlist servicePlaylist
    			= audioService != null ? audioService.getPlaylist() : null;
    	if (servicePlaylist != null) {
    		servicePlaylist.shuffleMode = shuffleMode;
    		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
    				(playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
    			servicePlaylist.shuffle();
    		}
    	}
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * In SHUFFLE mode the drawable stays and only takes the primary tint. Every other mode resets
     * the drawable and tints it with the accent.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImage
            = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(accentColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleImage.setColorFilter(primaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(accentColor,
                        PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS end in the primary
     * tint, and OFF and any other value in the accent.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage
			= (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(accentColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(primaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeAttrs.resolveColor(this,
                        R.attr.colorPrimary));
					repeatImage.setColorFilter(primaryColor,
						PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(accentColor,
                        PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * readSavedRepeatMode returns null only when getPrefs does; otherwise it returns the stored
     * mode or OFF. So the list and service fallbacks are used only without preferences.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                repeatMode = audioService != null ?
                    audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                shuffleMode = audioService != null ?
                    audioService.getShuffleMode()
                    : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String restoredText = prefs.getString(KEY_REPEAT_MODE,
                Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(restoredText);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String restoredText = prefs.getString(KEY_PLAYLIST_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(restoredText);
        }
        return shuffleMode;
    }
    
    /**
     * Scrolls to the row stored by saveListState, or to row 0 if none was stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
        }
    }
    
    /**
     * Stores the first fully visible row, together with the player state and current index when
     * there is a list.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list, so row 0 is
            // stored.
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, index);
					if (playlist != null) {
						editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
                }
            }
        }
    }

	/**
	 * Builds the share line. The title comes first, and album, artist and year that are not empty
	 * follow in parentheses, joined by ", ". Example: title "Song", no album, artist "Band", year
	 * "1999" gives "Song (Band, 1999)". A remote item also gets its URL after a space. With no
	 * title, the URL alone is used, and the result is formatted through listening_to.
	 */
	private String buildTrackLabel(AudioItem item) {
		String title = "";
        if (item != null) {
            title = item.title != null ? item.title : "";
		    if (title.length() > 0) {
                String album = item.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String artist = item.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String year = item.year;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
	                if (title.length() > 0)
	                    title += " ";
	                title += item.url;
	            }
			} else {
				// With no title and no URL, the empty title is passed to listening_to.
				if (item.url != null && item.url.length() > 0)
					 title = item.url;
			}
		}
		
		return getString(R.string.listening_to, title);
	}
    
	/**
	 * OnCLick handler for player control buttons.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		if (v.getId() == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent serviceIntent = new Intent(
					audioService.getPlayAction(), null,
					this, audioService.getClass());
				serviceIntent.putExtra("com.mivorio.dev661033.app724090.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
        		serviceIntent.putExtra("com.mivorio.dev661033.app724090.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
				buildEventName();
				getActivityTitleForAnalytics();
			}
		} else if (v.getId() == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (v.getId() == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (v.getId() == R.id.prev) {
			if (isPlayingPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(),
					null, this, audioService.getClass());
				startService(serviceIntent);
			} else if (playlist != null) {
				// With the service on another list, only the highlighted row changes and nothing
				// is played.
				playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else if (v.getId() == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(),
					null, this, audioService.getClass());
				startService(serviceIntent);
			} else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    if (adapter != null)
				    adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else if (v.getId() == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes and shows a toast.
            if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
		} else if (v.getId() == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and each step shows
            // its own toast.
            Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
            switch (repeatMode) {
                case OFF:
                    updateRepeatIconAndStore(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    updateRepeatIconAndStore(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    updateRepeatIconAndStore(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
            }
        }
	}

	/**
	 * Share is pinned as an action with its icon. Refresh is kept only when needRefreshAction is
	 * set, and a spinner that was deferred starts once the item exists.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the current modes; any repeat mode other than
	 * ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem menuItem = shuffleSubMenu.findItem(
					getShuffleModeOrDefault() ==
						Playlist.ShuffleMode.SEQUENTIAL ?
							R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				int repeatId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode
						= getRepeatModeOrDefault();
				switch (repeatMode) {
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
				}
				MenuItem repeatMenuItem = repeatSubMenu.findItem(repeatId);
				if (repeatMenuItem != null) {
					repeatMenuItem.setChecked(true);
				}
			}
		}

        return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * handled decides whether super also sees the item. The shuffle cases leave it false, so super
	 * is called after them as well.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
    	
        switch (item.getItemId()) {
            case R.id.share:
	        	{
	        		// Share text comes from the first source that gives one: the service's
	        		// now-playing text (not no_track) plus the URL of a remote item, then the
	        		// label of our list's current item, then the app name.
	        		String shareText = "";
	        		if (audioService != null && audioService.hasTrack()) {
		            	String trackTitle = audioService.getNowPlayingText();
		            	if (trackTitle != null && trackTitle.length() > 0
		            		&& !trackTitle.equals(getString(R.string.no_track)))
		            		shareText = getString(R.string.listening_to, trackTitle);
		            	AudioItem item1 = audioService.getCurrentItem();
		                if (item1 != null && item1.isRemote()) {
		                    if (shareText.length() > 0)
		                        shareText += " ";
		                    shareText += item1.url;
		                }
	        		} else if (playlist != null) {
	        			if (playlist.getCurrentIndex() != -1) {
		        			shareText = buildTrackLabel(playlist.getCurrentItem());
	        			}
	        		}
					if (shareText.length() == 0) {
						shareText = getString(R.string.listening_to,
							AppInfo.getName(this, currentRingtoneIndex));
					}
	            	Intent shareIntent = new Intent(Intent.ACTION_SEND);
	                shareIntent.setType("text/plain");
	                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			        startActivity(shareIntent);
	        		handled = true;
            	}
            	break;

            // This item only shows a toast.
            case R.id.goto_current_track:
            	
        		handled = true;
            	    Toast.makeText(this, R.string.no_current_track,
                		Toast.LENGTH_LONG).show();
            	break;

            case R.id.stop:
            	if (audioService != null) {
					Intent serviceIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(serviceIntent);
            	}
        		handled = true;
            	break;

            case R.id.shuffle_mode_on:
            	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
            	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items take effect only when there is a list; without one, super handles the
            // item.
            case R.id.repeat_mode_all:
            	if (playlist != null) {
            		updateRepeatIconAndStore(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
            	}
                break;
            case R.id.repeat_mode_single:
            	if (playlist != null) {
            		updateRepeatIconAndStore(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
            	}
                break;
            case R.id.repeat_mode_off:
            	if (playlist != null) {
            		updateRepeatIconAndStore(Playlist.RepeatMode.OFF, null);
                    handled = true;
            	}
                break;
	    	// The scroll position is saved before expanding, so the new list can open at the same
	    	// row.
	    	case R.id.refresh:
	    		{
                    saveListState();
                    expandPlaylist();
					buildEventName();
					getActivityTitleForAnalytics();
                    handled = true;
	    		}
	    		break;
        }
        
        return handled || super.onOptionsItemSelected(item);
    }

	/**
	 * The group id tells the action and the item id holds the row position, which
	 * onContextItemSelected reads back. Group 6 is info, 1 ringtone (only on devices with
	 * telephony), 2 notification, 3 alarm and 4 share. With the flag defaults, only info and share
	 * are added.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			    menu.add(6, position, 0,
			            R.string.audio_context_menu_track_info);
			} else {
			    menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
				}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
				}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
				}
			if (shareMenuEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
				}
		}
	}
	
	/**
	 * Reads the row back from the item id, with -1 going to super. Groups 1 to 3 first need the
	 * system write-settings permission; without it the user is sent to grant it, and
	 * onActivityResult picks the request up again.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings())
						requestSetSound(PERMISSION_READ_STORAGE_RINGTONE, position);
					else
						requestWriteSettingsThenSet(PERMISSION_READ_STORAGE_RINGTONE, position);
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings())
						requestSetSound(PERMISSION_READ_STORAGE_NOTIFICATION, position);
					else
						requestWriteSettingsThenSet(PERMISSION_READ_STORAGE_NOTIFICATION, position);
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings())
						requestSetSound(PERMISSION_READ_STORAGE_ALARM, position);
					else
						requestWriteSettingsThenSet(PERMISSION_READ_STORAGE_ALARM, position);
				}
				break;
		    // Share builds the same label as the menu share, but for the chosen row; a missing
		    // list or item shows a toast instead.
		    case 4:
            	if (shareMenuEnabled) {
	                
					Intent shareIntent = null;
	                if (playlist != null) {
			            AudioItem playItem = playlist.getItem(position);
			            if (playItem != null) {
			            	String shareText = buildTrackLabel(playItem);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to,
								AppInfo.getName(this, currentRingtoneIndex));
							}
			            	shareIntent = new Intent(Intent.ACTION_SEND);
			                shareIntent.setType("text/plain");
			                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			            } else {
					    	Toast.makeText(this, R.string.error_could_not_get_selected_item,
					                Toast.LENGTH_LONG).show();
			            }
			        } else {
				    	Toast.makeText(this, R.string.error_no_playlist,
				                Toast.LENGTH_LONG).show();
			        }
					if (shareIntent != null)
						startActivity(shareIntent);
            	}
		        break;
		    // Only stores the item. Showing the progress dialog makes onPrepareDialog start the
		    // fetch.
		    case 6:
		        if (playlist != null) {
		            AudioItem trackItem = playlist.getItem(position);
		            if (trackItem != null) {
		                pendingItem = trackItem;
		                showDialog(DIALOG_GETTING_TRACK_INFO);
		            }
		        }
		        break;
		    // Download then play: non-cacheable and live items are skipped. A play intent with
		    // index, list id, manager prefix, title and a PendingIntent that reloads the saved
		    // playlist is wrapped in a PendingIntent. A bound cache service gets it through
		    // startDownload; otherwise a DOWNLOAD intent with AUTOPLAY carries it.
		    case 11:
		    	if (playlist != null) {
			    	AudioItem playItem = playlist.getItem(position);
			    	if (playItem != null) {
			            if (!playItem.isCacheable())
			                break;
			            if (playItem.type.isLive()) {
			                break;
			            }
			            int streamPendingIntentRequest = RequestCodes.next();
			            Playlist currentPlaylist = playlist;
	                    String title = playItem.title;
			            Intent serviceIntent = new Intent(
	                            "com.mivorio.dev661033.app724090.audio.action.PLAY", null,
	                            this, AudioService.class);
	                    serviceIntent.putExtra("com.mivorio.dev661033.app724090.extra.TRACK_INDEX",
	                            position);
	                    serviceIntent.putExtra("com.mivorio.dev661033.app724090.extra.PLAYER_TYPE", 0);
	                    if (currentPlaylist != null) {
	                        serviceIntent.putExtra(
	                                "com.mivorio.dev661033.app724090.extra.PLAYLIST_ID",
	                                currentPlaylist.id);
	                    }
                        serviceIntent.putExtra("com.mivorio.dev661033.app724090.extra.PLAYLIST_MANAGER_PREFIX",
                    		Audio243620_PlaylistManager.getActionPrefix());
	                    if (title != null && !title.isEmpty()) {
	                    	serviceIntent.putExtra("com.mivorio.dev661033.app724090.extra.TITLE", title);
	                    }
		    			Intent managerIntent
		        			= Audio243620_PlaylistManager.createLoadIntent(this, "Audio243620_playlist.json");
	                    serviceIntent.putExtra("com.mivorio.dev661033.app724090.extra.PLAYLIST_LOAD_INTENT",
	                    	PendingIntent.getService(this,
	                    		RequestCodes.next(), managerIntent, 0));
			            PendingIntent pendingIntent
			                = PendingIntent.getService(
			                    this, streamPendingIntentRequest,
			                    serviceIntent, 0);
			            
			            if (pendingIntent == null) {
                    		Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                        		Toast.LENGTH_LONG).show();
			            } else {
				            if (audioCacheService != null) {
				                audioCacheService.startDownload(playItem.url, false, true, pendingIntent);
				            } else {
					            Intent downloadIntent
					                = new Intent("com.mivorio.dev661033.app724090.AudioCache.action.DOWNLOAD", null,
					                		getApplicationContext(), AudioCacheService.class);
					            downloadIntent.putExtra("com.mivorio.dev661033.app724090.extra.FROM_URI",
					                playItem.url);
					            downloadIntent.putExtra("com.mivorio.dev661033.app724090.extra.AUTOPLAY", true);
					            downloadIntent.putExtra("com.mivorio.dev661033.app724090.extra.AUTOPLAY_INTENT", pendingIntent);
					            
					            startService(downloadIntent);
				            }
							buildEventName();
							getActivityTitleForAnalytics();
			            }
			    	}
		    	}
		        break;
		    // Download only, with the same skips. A bound cache service is called directly;
		    // otherwise a DOWNLOAD intent with AUTOPLAY false is sent.
		    case 12:
		    	if (playlist != null) {
			    	AudioItem playItem = playlist.getItem(position);
			    	if (playItem != null) {
			            if (!playItem.isCacheable())
			                break;
			            if (playItem.type.isLive()) {
			                break;
			            }
			            
			            if (audioCacheService != null) {
			                audioCacheService.download(playItem.url);
			            } else {
				            Intent downloadIntent
				                = new Intent("com.mivorio.dev661033.app724090.AudioCache.action.DOWNLOAD", null,
				                		getApplicationContext(), AudioCacheService.class);
				            downloadIntent.putExtra("com.mivorio.dev661033.app724090.extra.FROM_URI",
				                	playItem.url);
				            downloadIntent.putExtra("com.mivorio.dev661033.app724090.extra.AUTOPLAY", false);
				            
				            startService(downloadIntent);
			            }
			    	}
		    	}
                break;
            // Cancel works only through a bound cache service; there is no intent fallback.
            case 13:
            	if (playlist != null && audioCacheService != null) {
			    	AudioItem playItem = playlist.getItem(position);
			    	if (playItem != null) {
			            
			            audioCacheService.cancelDownload(playItem.url);
			    	}
            	}
				break;
		    case 14:
				playTrack(position);
				buildEventName();
				getActivityTitleForAnalytics();
                break;
		    case 15:
				playTrack(position);
				buildEventName();
				getActivityTitleForAnalytics();
	    		break;
		    // Pause and stop apply only when the service plays our list and this row is its
		    // current track.
		    case 16:
		    	if (audioService != null && playlist != null &&
		    			playlist.isSameAs(audioService.getPlaylist()) &&
		    			playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
		    		audioService.setPlayWhenReady(false);
					Intent pauseIntent = new Intent(
		    			audioService.getPauseAction(), null,
		    			this, audioService.getClass());
		    		startService(pauseIntent);
		    	}
				break;
		    case 17:
		    	if (audioService != null && playlist != null &&
		    			playlist.isSameAs(audioService.getPlaylist()) &&
		    			playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
		    		audioService.setPlayWhenReady(false);
		    		Intent stopIntent = new Intent(
		    			audioService.getStopAction(), null,
		    			this, audioService.getClass());
		    		startService(stopIntent);
		    	}
				break;
			// Rewind: the service seeks to 0 only when the row is its current track, while the
			// saved progress for the row's URI is cleared whenever the cache service is bound. The
			// rows redraw when either happened.
			case 18:
	    		if (audioService != null && playlist != null) {
		    		boolean reset = playlist.isSameAs(audioService.getPlaylist()) &&
		    				playlist.isCurrentIndex(position);
		    		if (reset) {
						audioService.startIndex = 0;
			    		audioService.setPlayWhenReady(false);
						audioService.seekTo(0);
			    	}
	                if (reset || audioCacheService != null) {
	                    if (audioCacheService != null) {
	                        audioCacheService.setProgress(playlist.getUri(position), 0);
	                    }
	                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                    if (adapter != null)
	                        adapter.notifyDataSetChanged();
	    		    }
                }
	    		break;
			// Delete goes through the bound cache service, or a DELETE intent when it is not
			// bound.
			case 19:
		    	if (playlist != null) {
		    		AudioItem deleteItem = playlist.getItem(position);
		    		if (deleteItem != null) {
			            if (audioCacheService != null) {
			                audioCacheService.delete(deleteItem.url);
			            } else {
				            Intent deleteIntent
				                = new Intent("com.mivorio.dev661033.app724090.AudioCache.action.DELETE", null,
				                		getApplicationContext(), AudioCacheService.class);
				            deleteIntent.putExtra("com.mivorio.dev661033.app724090.extra.FROM_URI",
			                	deleteItem.url);
				            startService(deleteIntent);
			            }
		    		}
		    	}
                break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every listed group reports the item as handled, even when a flag or check stopped it.
		return true;
	}
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private boolean showShareAction = true;
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	
	/**
	 * Permission request codes double as the pending sound type, and their values match the
	 * context menu groups 1 to 3.
	 */
	private static final int PERMISSION_READ_STORAGE_RINGTONE = 1;
	private static final int PERMISSION_READ_STORAGE_NOTIFICATION = 2;
	private static final int PERMISSION_READ_STORAGE_ALARM = 3;
	/**
	 * The pending sound request; -1 in both means none. Each dialog, result and callback path
	 * resets them.
	 */
	private int permissionRequestType = -1;
	private int permissionRequestTrack = -1;
	/**
	 * Records the request first, because a permission prompt finishes in a callback. Without
	 * storage write permission it asks, showing a rationale dialog when the system says one is
	 * needed, and returns. With permission it maps the type to the RingtoneManager type at once
	 * and clears the request.
	 */
	private void requestSetSound(int type, int track) {
		
		permissionRequestType = type;
		permissionRequestTrack = track;
		
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {

		    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
		            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		    	
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
	
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
								        ActivityCompat.requestPermissions(Audio243620.this,
								                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								                permissionRequestType);
								        break;
								    case DialogInterface.BUTTON_NEGATIVE:
								    default:
								    	permissionRequestType = -1;
										permissionRequestTrack = -1;
								    	break;
								}
							}
							
						},
						new DialogInterface.OnCancelListener() {
	
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestType = -1;
								permissionRequestTrack = -1;
							}
						}
					);
		    } else {
		        ActivityCompat.requestPermissions(Audio243620.this,
		                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                permissionRequestType);
		    }
		    return;
		}

		switch (permissionRequestType) {
			case PERMISSION_READ_STORAGE_RINGTONE:
				setTrackAsSound(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_READ_STORAGE_NOTIFICATION:
				setTrackAsSound(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_READ_STORAGE_ALARM:
				setTrackAsSound(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
				break;
		}
		permissionRequestType = -1;
		permissionRequestTrack = -1;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button constant.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton("OK", clickListener)
				.setNegativeButton("Cancel", clickListener)
				.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * An empty grantResults, as when the prompt is interrupted, sets nothing. Every code, even one
	 * passed to super, clears the pending request afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_READ_STORAGE_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
			    break;
			case PERMISSION_READ_STORAGE_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_READ_STORAGE_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		permissionRequestType = -1;
		permissionRequestTrack = -1;
	}

	private static final int PERMISSION_WRITE_SETTINGS_REQUEST = 50;
	/**
	 * Keeps the request while the user is on the system screen for this package; request code 50
	 * routes the return to onActivityResult.
	 */
	private void requestWriteSettingsThenSet(int type, int track) {
		permissionRequestType = type;
		permissionRequestTrack = track;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev661033.app724090"));
							startActivityForResult(intent, PERMISSION_WRITE_SETTINGS_REQUEST);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestType = -1;
							permissionRequestTrack = -1;
							break;
					}
				}

			},
			new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					permissionRequestType = -1;
					permissionRequestTrack = -1;
				}
			}
		);
	}

	/**
	 * Before API 23 no such permission exists, so writing is treated as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

    /**
     * Null gives false. Any other URL is new unless it equals lastBadHtml.
     */
    private boolean isNewStatus(String status) {
        if (status == null)
            return false;
        return !status.equals(lastBadHtml);
    }
    
	/**
	 * May be called off the main thread, so the work is posted to the handler created with the
	 * activity. It clears the pending fetch, closes the spinner, fills the trackInfo fields and
	 * shows the info dialog. Artist, album and year are always blanked here, and the scroll offset
	 * goes back to the top.
	 */
	void showTrackInfo(final AudioItem item, final StreamStats stats) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // With no stats, the dialog shows only the item's title and description.
                    if (stats == null || stats == StreamStats.none()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String CRLF = System.getProperty("line.separator");
                        // A non-empty song title is added under the item title, separated by a
                        // blank line made of two platform line separators.
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + CRLF + CRLF
                                + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
    
                        // Five lines: online or offline from status, current and unique listeners,
                        // peak, maximum and bitrate, each formatted by its string resource.
                        trackInfoShoutcast = getString(
                                stats.status != 0 ? R.string.metadata_status_online :
                                    R.string.metadata_status_offline) + CRLF
                            + getString(R.string.metadata_current_listeners,
                                stats.currentListeners,
                                stats.uniqueListeners) + CRLF
                            + getString(R.string.metadata_peak_listeners,
                                    stats.peakListeners) + CRLF
                            + getString(R.string.metadata_max_listeners,
                                    stats.maxListeners) + CRLF
                            + getString(R.string.metadata_bitrate,
                                    stats.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStatus(item.url);
                }
            });
        }
    }
    
	private static final int DIALOG_TRACK_INFO = 2;
    
	/**
	 * Managed dialogs. The info dialog stores its inflated view so updateTrackInfoViews can fill
	 * it, and OK or cancel clears showingTrackInfo so it is not restored. The progress dialog's
	 * cancel stops the fetch and removes the dialog, so the next showDialog builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO:
				{
					LayoutInflater factory = LayoutInflater.from(this);
					trackInfoView = factory.inflate(
							R.layout.audio_track_info, null);
					AlertDialog.Builder builder
						= new AlertDialog.Builder(this);
			    	builder.setTitle(R.string.track_info_dialog_title)
			    		.setView(trackInfoView)
			    		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			  	        @Override
			  	        public void onClick(DialogInterface dialog, int id) {
			  	        	showingTrackInfo = false;
			  	        }
			    	}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
				  	        showingTrackInfo = false;
						}
			    	});
			    	dialog = builder.create();
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}
	
	/**
	 * Runs each time a managed dialog is shown, including when the system shows it again after
	 * recreation. That is why the fetch starts here and not where the dialog is requested.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                updateTrackInfoViews();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // With no pending item there is nothing to fetch, so the spinner is removed on the
                // next loop pass, with a toast that no info can be had.
                if (pendingItem != null) {
                    final AudioItem stashed = pendingItem;
                    // Live streams get listener stats from StreamInfoTask, unless their URL
                    // matches lastBadHtml; then the item's own title and description are shown at
                    // once.
                    if (stashed.type.isLive()) {
                        if (isNewStatus(stashed.url)) {
                            pendingItem = stashed;
                            StreamInfoTask remoteTask = new StreamInfoTask(
                                new Audio243620TrackLoadCallback(this, stashed));
                            metadataTask = remoteTask;
                            remoteTask.execute(stashed.url);
                        } else {
                            showTrackInfo(stashed, StreamStats.none());
                        }
                    } else {
                        pendingItem = stashed;
                        OnTrackInfoListener listener = new Audio243620TrackInfoListener(this, stashed);
                        if (stashed.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            metadataTask = assetTask;
                            try {
                                String path = stashed.url;
                                // Asset paths are relative to the playlist folder when one is set.
                                // Example: folder "audio" and url "a.mp3" open "audio/a.mp3".
                                // Restarted on recreation, the fetch may run before the playlist is back.
                                String folder = playlist != null ? playlist.folder : "Audio243620/playlist_15";
                                if (folder != null
                                    && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets()
                                    .openFd(path);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the request is dropped and the
                                // info dialog shows the item's own title and description.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio243620ShowInfoRunnable(this, stashed));
                                }
                            }
                        } else {
                            // Items that are not assets have their metadata read from the URL by
                            // MediaMetadataTask.
                            MediaMetadataTask streamTask = new MediaMetadataTask(listener);
                            metadataTask = streamTask;
                            streamTask.execute(stashed.url);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio243620ErrorToastRunnable(this));
                    }
                }
                break;
		}
	}

    /** Drops the finished request: there is no fetch left to cancel or to save. */
    void clearTrackInfo() {
        metadataTask = null;
        pendingItem = null;
    }

    /** Opens the next info dialog at its top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /** Shows the trackInfo fields in the info dialog's views, when the dialog has them. */
    void updateTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView trackInfoText
                = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (trackInfoText != null) {
                // An empty title falls back to the track_has_no_title text.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    trackInfoText.setText(trackInfoTitle);
                } else {
                    trackInfoText.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

            // Each section (artist, album, year, stream stats, description) shows its heading,
            // divider and text only when its value is non-empty, and hides all three otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The restored offset is applied in a posted runnable so it runs after the new
                    // text is laid out; only this section restores the scroll.
                    final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (sv != null) {
                        sv.post(new Runnable() {
                            @Override
                            public void run() {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * The settings screen returns no useful result code, so the permission is checked again. A
	 * request kept from requestWriteSettingsThenSet continues to the storage check, and a refusal
	 * clears it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PERMISSION_WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if (permissionRequestType != -1 && permissionRequestTrack != -1) {
					requestSetSound(permissionRequestType, permissionRequestTrack);
				}
			} else {
				permissionRequestType = -1;
				permissionRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only the ringtone, notification and alarm types are valid; any other value throws.
	 */
	private String ringtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
	}
	
	/**
	 * A device with no TelephonyManager is treated as having telephony.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = false;
		TelephonyManager telephonyManager
			= (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			hasTelephony = true;
		}
		return hasTelephony;
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev661033.app724090.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev661033.app724090.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	private int toolbarSwatchColor;
	
	/**
	 * Only the MEDIA_MOUNTED state counts; read-only and other states give false.
	 */
	private static boolean externalStorageMounted() {
    	boolean result = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
			result = true;
		}
        return result;
    }
	
	/**
	 * Checks in order: external storage, a list, a valid row, not a live stream, and telephony for
	 * type 1, which is RingtoneManager.TYPE_RINGTONE. Each failure shows its own toast. On success
	 * the item, its folder and the type go to SetRingtoneService.
	 */
	private void setTrackAsSound(int position, int type) {
		if (externalStorageMounted()) {
            if (playlist == null) {
		    	Toast.makeText(this, R.string.error_no_playlist,
		                Toast.LENGTH_LONG).show();
	        	return;
            }
            AudioItem item
				= playlist.isValidIndex(position) ?
					playlist.getItem(position) : null;
			if (item == null) {
		    	Toast.makeText(this, R.string.error_could_not_get_selected_item,
		                Toast.LENGTH_LONG).show();
	        	return;
			}
			if (item.type.isLive()) {
				Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		    	return;
			}
			if (!hasTelephony()
					&& type == 1) {
				Toast.makeText(this,
					R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
				return;
			}
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.mivorio.dev661033.app724090.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.mivorio.dev661033.app724090.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.mivorio.dev661033.app724090.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
			return;
        }
    	Toast.makeText(this,
    		getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
            Toast.LENGTH_LONG).show();
	}

    /**
     * Both callers assign playlist before calling, so playlist and newPlaylist are the same object
     * here. If the service has a list, newPlaylist takes the service's current track and player
     * state. A service playing an unrelated list keeps it and the method returns. Otherwise the
     * new list is handed to the service.
     */
    private void syncWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service list that is not isSameAs the new one belongs to other content and
                    // is left untouched.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's own index is trusted only when its item at that index
                    // matches the service's current item. Otherwise the current item is searched
                    // in the new list, first as an item and then by URL. Example: index 3 holds
                    // track X while Y plays, and Y sits at 5 in the new list, so 5 is used.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found leaves the new list's cursor where it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
	
	/**
	 * Registered for all five cache broadcasts; each one redraws the rows.
	 */
	public class AudioCacheServiceReceiver
			extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The rows show the cache state, so each change redraws them.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
			// Entries read from disk after the sync ran are brought in line with the playlist too.
			if ("com.mivorio.dev661033.app724090.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				if (cacheStateTask != null) {
					cacheStateTask.cancel(true);
					cacheStateTask = null;
				}
				startCacheSync();
			}
		}
	}
	
	/**
	 * Applies load, expand and error results from the playlist manager. The results arrive as
	 * local broadcasts, and the manager hands the list itself over through getCurrentPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev661033.app724090.Audio243620.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: true when the service has no list or
                // holds the old one. Only then does the service get the new list below.
                boolean sourcePlaylistMatches
                    = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
				// getCurrentPlaylist can return null, for example if another receiver already took the
				// list; then nothing changes.
				Playlist loadedPlaylist = Audio243620_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing first keeps the service's current track marked in the rows that
					// refreshPlaylistAdapter is about to draw.
					syncWithService(playlist);
					refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleModeOrDefault());
                    updateRepeatIcon(getRepeatModeOrDefault());
                    // The loaded list is written back right away, with the modes just applied to
                    // it.
                    savePlaylist();
                    if (sourcePlaylistMatches) {
                        audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
                    }

                    refreshPlayerUi();
		            if (audioService != null && isPlayingPlaylist()
		                    && audioService.getState() == AudioService.PlayerState.Paused) {
			            if (blinkTimer != null) blinkTimer.start();
		            }
				}
			} else if ("com.mivorio.dev661033.app724090.Audio243620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A list that could not be loaded is built again through expandPlaylist.
				expandPlaylist();
			} else if ("com.mivorio.dev661033.app724090.Audio243620.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sourcePlaylistMatches
						= audioService != null && (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
				Playlist loadedPlaylist = Audio243620_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleModeOrDefault());
                    updateRepeatIcon(getRepeatModeOrDefault());
                    if (sourcePlaylistMatches) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no list was handed over.
                stopRefreshAnimation();
			} else if (!"com.mivorio.dev661033.app724090.Audio243620.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev661033.app724090.Audio243620.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws if the status extra is not a PlaylistStatus name. Only
				// ERROR_EXPANDING stops the spinner.
				String statusText
					= intent.getStringExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_LOADING:
                            break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
					
				}
			}
		}
	}
	
	/**
	 * Every broadcast is ignored while the service plays a list other than ours, so the strip
	 * never shows another activity's track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

	    	if (!isPlayingPlaylist())
	    		return;
            
			if ("com.mivorio.dev661033.app724090.broadcast.STATE_CHANGED".equals(action)) {
				String stateName
					= intent.getStringExtra("com.mivorio.dev661033.app724090.extra.STATE");
			    intent.getIntExtra("com.mivorio.dev661033.app724090.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or unknown.
				AudioService.PlayerState state
					= AudioService.PlayerState.valueOf(stateName);
				switch (state) {
					// Preparing shows the pause button, stops blinking and resets progress to 0:00
					// before the new track starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayPauseVisible(true);
                        stopBlinking();
	
			            if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					// Stopped resets the bar and time and blanks a real title, but leaves the
					// no_track text in place.
					case Stopped:
						if (seekBar == null) {
							seekBar
								= (SeekBar)findViewById(R.id.seekbar);
	                    }
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						setPlayPauseVisible(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(
                            getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
						break;
					case Playing:
						refreshPlayerUi();
						setPlayPauseVisible(true);
	                    stopBlinking();
						break;
					// Paused shows play and starts the blinking time until another state stops it.
					case Paused:
						setPlayPauseVisible(false);
	                    if (blinkTimer != null)
							blinkTimer.start();
						break;
				}
                // Rows are redrawn on every state change so the current row's marker follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev661033.app724090.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev661033.app724090.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev661033.app724090.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra(
                    "com.mivorio.dev661033.app724090.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, a real title already showing is
                // blanked instead of replaced.
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlayerState.Stopped
                          && statusText != null && !statusText.equals(
                          getString(R.string.no_track))) {
                        newTitle = "";
                    }
                }
                setTrackTitle(newTitle);
			} else if (!"com.mivorio.dev661033.app724090.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev661033.app724090.broadcast.ERROR".equals(action)) {
				// Error messages replace the title line; a missing message leaves it unchanged.
				String message
					= intent.getStringExtra("com.mivorio.dev661033.app724090.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	
	/**
	 * Swaps the refresh item for a progress layout. If the menu does not exist yet, the flag makes
	 * onCreateOptionsMenu start it later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(
					refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, null);
		startProgressWhenReady = false;
	}
	
    /**
     * Brings cache entries in line with the playlist and the player. doInBackground reads the
     * activity's fields from a worker thread, and onPostExecute redraws the rows only when
     * something changed and the task was not cancelled.
     */
    final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {
		Audio243620 activity;
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (isCancelled()) return;
			if (result && activity.recyclerView != null) {
	            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
		        if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;
			if (activity.playlist == null || activity.audioCacheService == null) {
				return changed;
			}
			// Pinned entries whose file is missing, or with keeping disabled, lose their
			// downloaded mark. A plain DOWNLOADED entry is marked downloaded when keeping is on
			// and its file exists, and is reset to NONE otherwise.
			boolean keepFiles = CacheSettings.isEnabled();
			boolean autoCache = CacheSettings.isDownloadAllowed();
			if (activity.audioService != null) {
	            boolean isPlaying = activity.playlist.isSameAs(activity.audioService
	                .getPlaylist());
	            // When the service plays another list, an empty item is compared instead, so no
	            // row counts as current.
	            AudioItem currentItem = isPlaying
	                ? activity.audioService.getCurrentItem() : AudioItem.empty();
				final int count = activity.playlist.size();
				for (int i = 0; i < count; i++) {
					if (isCancelled()) return changed;
					AudioItem item = activity.playlist.getItem(i);
					if (item == null)
			            continue;
					String url = item.url;
		            boolean isCurrent = item.isSameAs(currentItem);
		            if (activity.audioCacheService.contains(url)) {
	            		CacheItem cacheItem = activity.audioCacheService.getItem(url);
						boolean pinnedFile = cacheItem.keepOffline;
						if (pinnedFile) {
			                boolean pinned = keepFiles && activity.isCachedFile(
			            		cacheItem.fileName);
							if (!pinned) {
								activity.audioCacheService.setDownloaded(url, false);
								changed = true;
							}
						} else {
		            		CacheItem.CacheState state = cacheItem.state;
		            		if (state == CacheItem.CacheState.DOWNLOADED) {
				                boolean canPin = keepFiles && activity.isCachedFile(
				            		cacheItem.fileName);
								if (canPin) {
									activity.audioCacheService.setDownloaded(
                                        url, true);
								} else {
									activity.audioCacheService.setState(
                                        url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
		            	}
	            		CacheItem.CacheState state = cacheItem.state;
	            		// Queued entries are downloaded when auto-caching is allowed and the item
	            		// is cacheable and not live. A row still marked PLAYING or STREAMING that
	            		// is no longer the current track becomes STOPPED.
	            		if (autoCache && state == CacheItem.CacheState.QUEUED) {
	                        if (item.isCacheable() && !item.type.isLive()) {
	            	            activity.audioCacheService.download(item.url);
	                        }
		                } else if ((state == CacheItem.CacheState.PLAYING
		                    || state == CacheItem.CacheState.STREAMING)
		                	&& (!isPlaying || !isCurrent)) {
	                        activity.audioCacheService.setState(
                                url, CacheItem.CacheState.STOPPED);
	                        changed = true;
	                    }
		            }
		            // The current row takes STREAMING or PLAYING from the service, or PAUSED when
		            // paused; other service states leave it as it is.
		            if (isPlaying && isCurrent) {
                        if (activity.audioService.isPlaying()) {
    						if (activity.audioService.isStreaming()) {
    	                        activity.audioCacheService.setState(
                                    url, CacheItem.CacheState.STREAMING);
    						} else {
    	                        activity.audioCacheService.setState(
                                    url, CacheItem.CacheState.PLAYING);
    						}
    						changed = true;
    	                } else if (activity.audioService.isPaused()) {
    						activity.audioCacheService.setState(
                                url, CacheItem.CacheState.PAUSED);
							changed = true;
                        }
		            }
				}
			} else {
				// Without a playback service only the pinned and downloaded checks run; player
				// states are not touched.
				final int count = activity.playlist.size();
	            for (int i = 0; i < count; i++) {
					if (isCancelled()) return changed;
					AudioItem item = activity.playlist.getItem(i);
					if (item == null)
			            continue;
		            String url = item.url;
		            if (activity.audioCacheService.contains(url)) {
	            		CacheItem cacheItem = activity.audioCacheService.getItem(url);
						boolean pinnedFile = cacheItem.keepOffline;
						if (pinnedFile) {
			                boolean pinned = keepFiles && activity.isCachedFile(
			            		cacheItem.fileName);
							if (!pinned) {
								activity.audioCacheService.setDownloaded(url, false);
								changed = true;
							}
						} else {
		            		CacheItem.CacheState state = cacheItem.state;
		            		if (state == CacheItem.CacheState.DOWNLOADED) {
				                boolean canPin = keepFiles && activity.isCachedFile(
				            		cacheItem.fileName);
								if (canPin) {
									activity.audioCacheService.setDownloaded(url, true);
								} else {
									activity.audioCacheService.setState(
                                        url, CacheItem.CacheState.NONE);
								}
								changed = true;
		            		}
		            	}
		            }
	            }
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Launch-intent track to start once a list and the service are both present; -1 means none.
	 */
	private int autoPlayTrack = -1;

    /**
     * Built with the activity on the main thread, so runnables posted to it touch views safely.
     */
    private final Handler handler = new Handler();
    
    private Blinker blinkTimer
        = new Blinker(new Runnable() {

            @Override
            public void run() {
                if (timeCurrentView != null) {
                    // Each tick flips the elapsed-time label. Since blinkVisible starts false, the
                    // first tick hides it.
                    if (blinkVisible)
                        timeCurrentView.setVisibility(View.VISIBLE);
                    else
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    
    /**
     * The blinker stops with the time left visible.
     */
    private void stopBlinking() {
    	// Nothing is done before the time view has been looked up.
    	if (blinkTimer == null || timeCurrentView == null)
    		return;
    	blinkTimer.stop();
        timeCurrentView.setVisibility(View.VISIBLE);
    }
    
    private boolean blinkVisible = false;
    
    /**
     * Reposts itself every 1000 ms on the seek bar while the service is playing, and stops once it
     * is not or the bar is gone. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater
        = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    
    /**
     * Looks up the seek bar again on each call. Everything is enabled only while the service plays
     * our list. Then the bar's maximum is the duration, the title is refreshed only when no real
     * title is showing, and the progress updater starts if playing. In any other case the strip is
     * reset to no track.
     */
    private void refreshPlayerUi() {    
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags seek, and only while the service plays our list; the
                            // time label follows the drag in any case.
                            if (fromUser && audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                        
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            
                        }
                        
                        @Override
                        public void onStopTrackingTouch(SeekBar arg0) {
                            
                        }
                        
                    });
                setPlayPauseVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    
    /**
     * Asks the manager to load the saved JSON list; the tolerance is sent as MAX_AGE_MILLISECS.
     */
    private void requestPlaylistLoad(long staleTolerance) {
        Intent intent;
        intent = new Intent(
                "com.mivorio.dev661033.app724090.Audio243620.PlaylistManager.action.LOAD", null,
                this, Audio243620_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME",
                "Audio243620_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.MAX_AGE_MILLISECS", staleTolerance);
        startService(intent);
    }
    
    /**
     * The intent carries only the file name, so the list goes through setCurrentPlaylist before
     * the service starts. Load, expand and save all use the same JSON file name.
     */
    private void savePlaylist() {
        Intent svc
            = new Intent("com.mivorio.dev661033.app724090.Audio243620.PlaylistManager.action.SAVE",
                    null, this,
                        Audio243620_PlaylistManager.class);
        svc.putExtra("com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME",
                "Audio243620_playlist.json");
        Audio243620_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svc);
    }
    
    /**
     * Keys in the activity's own preferences file, written by saveListState.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";

    private void setPlayPauseVisible(boolean playing) {
        // Pause shows only when the caller says playing and the service plays our list; exactly
        // one of the two buttons is visible.
        boolean isPlaying = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String message) {
	    if (message == null || message.length() == 0)
	        return;
	    // One Toast is reused, so fast repeated taps replace the text instead of queuing more
	    // toasts.
	    if (toast == null)
	        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
	        toast.setText(message);
	        toast.show();
	    }
	}

	private void setTotalTime(String text) {
		if (timeTotalView == null)
			timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(text);
	}

	private void setCurrentTime(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * statusText is updated even when the view is missing, so saved state and the no_track checks
	 * stay right.
	 */
	private void setTrackTitle(String message) {
		statusText = message;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(message);
	}

}
