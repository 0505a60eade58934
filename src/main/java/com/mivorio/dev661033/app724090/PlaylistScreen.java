/*
 * Base of the audio screens that show a playlist kept by a separate playlist service. On create,
 * the screen registers for the service's local broadcasts and asks it to load the screen's JSON
 * file. A loaded or expanded playlist becomes the list's adapter, while a not-loaded answer makes
 * the screen request an expansion from its resource arrays, saved afterwards. On stop, the current
 * playlist is handed back and saved. A tap or the info menu item stores the track and shows
 * progress dialog 3, whose preparation starts the fitting fetch; the subclass's helpers fill the
 * fields that dialog 2 displays.
 */
package com.mivorio.dev661033.app724090;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * An audio screen that shows its playlist, which its own playlist manager loads from the screen's
 * file or expands from the screen's track arrays, and the info of a track: the track-info tasks
 * answer the screen's own helpers, which fill the screen's fields; dialog 3 shows while they run,
 * dialog 2 shows the result.
 */
public abstract class PlaylistScreen extends MivorioActivity implements PlaylistAdapter.RowClickListener, PlaylistAdapter.RowMenuListener {
    /**
     * Prefix of the manager's intent extra keys; each extra name is this prefix plus a suffix such
     * as FILENAME.
     */
    private static final String EXTRA = "com.mivorio.dev661033.app724090.PlaylistManager.extra.";
    /**
     * The helper has no fields, so one instance serves every screen.
     */
    private static final MivorioActivity.ParentHelper parentHelper = new MivorioActivity.ParentHelper();

    private final Class<?> manager;
    private final String managerPrefix;
    private final int titleRes;
    private final int[] trackArrays;
    private final String playlistName;
    private final Handler handler = new Handler();
    private Playlist playlist;
    private RecyclerView recyclerView;
    private View trackInfoView;
    private AudioItem pendingTrack;
    /**
     * The running fetch is kept so the progress dialog or onDestroy can cancel it; it is null when
     * no fetch runs.
     */
    private TrackInfoTask pendingTask;
    /**
     * Scroll position of dialog 2, restored after a rotation and reset to 0 for each new result.
     */
    private int trackInfoScrollY;
    private BroadcastReceiver managerReceiver;

    /** trackArrays: the files, titles, descriptions and types; playlistName: its asset folder. */
    PlaylistScreen(Class<?> manager, String managerPrefix, int titleRes, int[] trackArrays, String playlistName) {
        this.manager = manager;
        this.managerPrefix = managerPrefix;
        this.titleRes = titleRes;
        this.trackArrays = trackArrays;
        this.playlistName = playlistName;
    }

    // The screen's playlist manager, under the names that it declares.
    abstract Playlist getManagerPlaylist();

    abstract void setManagerPlaylist(Playlist playlist);

    abstract boolean isManagerLoadingOrExpanding();

    abstract boolean isManagerSavingOrExpanding();

    // The screen's track-info helpers.
    abstract StreamInfoTask.OnStreamInfoListener streamInfoListener(AudioItem item);

    abstract OnTrackInfoListener trackInfoListener(AudioItem item);

    abstract Runnable infoFallback(AudioItem item);

    abstract Runnable infoErrorToast();

    // The screen's track-info fields, under the names that its helpers write.
    /** Sets the fields, in getTrackInfo's order, as showing. */
    abstract void setTrackInfo(String[] info);

    /** The fields: title, artist, album, year, stream and description. */
    abstract String[] getTrackInfo();

    /** The stream whose statistics could not be had, or null. */
    abstract String getLastBadStream();

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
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
    protected String getActivityTitleForAnalytics() {
        return getString(titleRes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Each screen has its own file, for example Audio243593_playlist.json for a class named
     * Audio243593.
     */
    private String playlistFile() {
        return getClass().getSimpleName() + "_playlist.json";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(titleRes);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The track info and a fetch that was running come back after a rotation.
        if (savedInstanceState != null) {
            // The fields are restored here in onCreate, before the activity restores its managed
            // dialogs.
            setTrackInfo(savedInstanceState.getStringArray("TrackInfo"));
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
        }
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Actions are matched by suffix; the filter below already limits them to this
                // screen's manager prefix.
                if (action.endsWith("PLAYLIST_LOADED") || action.endsWith("PLAYLIST_EXPANDED")) {
                    playlist = getManagerPlaylist();
                    // A fresh adapter is set each time, so a later load or expansion replaces the
                    // list.
                    recyclerView.setAdapter(new PlaylistAdapter(PlaylistScreen.this, PlaylistScreen.this,
                            PlaylistScreen.this, playlist, R.layout.audio_list_row_audio243593));
                } else if (action.endsWith("PLAYLIST_NOT_LOADED")) {
                    // Nothing usable was loaded, so the playlist is built from the track arrays
                    // instead.
                    expandPlaylist();
                }
            }
        };
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is requested, so the answer cannot arrive
        // unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(managerReceiver, filter);
        // The load is skipped while the manager is already busy, for example after a rotation;
        // that job's result still arrives through the receiver. The age limit is 24 * 60 * 60 *
        // 1000 = 86,400,000 ms.
        if (!isManagerLoadingOrExpanding()) {
            // A file of up to a day old is used; an older one is expanded anew.
            startService(new Intent(managerPrefix + "action.LOAD", null, this, manager)
                    .putExtra(EXTRA + "FILENAME", playlistFile())
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L));
        }
    }

    private void expandPlaylist() {
        // An expander given no tracks builds at once into an empty playlist carrying only this
        // screen's class name, playlist name and folder.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistName = playlistName;
        expander.ownerClassName = getClass().getName();
        setManagerPlaylist(expander.build());
        // The manager receives the empty playlist before this request, which passes the four array
        // ids in the constructor's order and saves the result to the same file that LOAD reads.
        startService(new Intent(managerPrefix + "action.EXPAND", null, this, manager)
                .putExtra(EXTRA + "FILES_RES_ID", trackArrays[0])
                .putExtra(EXTRA + "TITLES_RES_ID", trackArrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", trackArrays[2])
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackArrays[3])
                .putExtra(EXTRA + "FILENAME", playlistFile())
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending track survives a rotation, so the restored progress dialog can restart its
        // fetch.
        outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putStringArray("TrackInfo", getTrackInfo());
        // The scroll is saved only once dialog 2's view exists; otherwise the restore falls back
        // to 0.
        if (trackInfoView != null) {
            outState.putInt("TrackInfoScrollY", trackInfoView.findViewById(R.id.scrollview).getScrollY());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Nothing is saved before a playlist has arrived, nor while the manager is saving or
        // expanding. The manager is handed this playlist before SAVE, so the save writes it.
        if (playlist != null && !isManagerSavingOrExpanding()) {
            setManagerPlaylist(playlist);
            startService(new Intent(managerPrefix + "action.SAVE", null, this, manager).putExtra(EXTRA + "FILENAME", playlistFile()));
        }
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered first, so no later broadcast reaches the destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(managerReceiver);
        if (pendingTask != null) {
            pendingTask.cancel(true);
        }
        super.onDestroy();
    }

    /** A tap shows the track's info. */
    @Override
    public void onTrackSelected(int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            // The track itself is stored rather than its index. Preparing dialog 3 then starts the
            // fetch for it.
            pendingTrack = playlist.getItem(position);
            showDialog(3);
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            menu.setHeaderTitle(playlist.getItem(position).title);
            // Group 6 uses the row position as its item id, which onContextItemSelected reads
            // back.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 6) {
            // The info item takes the same path as a tap; the adapter's groups 11 to 19 go to the
            // superclass.
            onTrackSelected(item.getItemId());
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /** Drops the finished request: there is no fetch left to cancel. */
    void clearTrackInfo() {
        pendingTask = null;
        pendingTrack = null;
    }

    /** Opens the next info dialog at its top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /** The title of a live stream's info: the item's, then its song. */
    private String streamTitle(AudioItem item, StreamStats stats) {
        String nl = System.getProperty("line.separator");
        // With a song title, for example "Radio" and "Song", this gives Radio, a blank line, then
        // Song.
        return stats != StreamStats.none() && stats.getSongTitle().length() > 0 ? item.title + nl + nl + stats.getSongTitle() : item.title;
    }

    /** The text of a live stream's statistics, or "" without them. */
    private String streamText(StreamStats stats) {
        if (stats == StreamStats.none()) {
            return "";
        }
        String nl = System.getProperty("line.separator");
        // A non-zero status reads as online, and the listener figures fill the format arguments of
        // the string resources.
        return getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + nl + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
                + nl + getString(R.string.metadata_peak_listeners, stats.peakListeners)
                + nl + getString(R.string.metadata_max_listeners, stats.maxListeners)
                + nl + getString(R.string.metadata_bitrate, stats.bitrate);
    }

    /** Shows a live stream's statistics, or the item alone without them, in dialog 2. */
    void showTrackInfo(final AudioItem item, final StreamStats stats) {
        // The request is cleared at once, so a cancel that arrives after this finds no task.
        clearTrackInfo();
        // The dialog changes are posted to the handler created with the screen, so they run on the
        // main thread.
        handler.post(new Runnable() {
            public void run() {
                // The progress dialog is removed rather than dismissed, so it is rebuilt fresh
                // next time instead of being restored.
                removeDialog(3);
                // Artist, album and year are left empty, which hides their sections; the
                // statistics go in the stream slot.
                setTrackInfo(new String[]{streamTitle(item, stats), "", "", "", streamText(stats), item.description});
                prepareTrackInfoDialog();
                showDialog(2);
            }
        });
    }

    /** Shows the fields in dialog 2's views. Each section shows only with text: its heading, line and text go together. */
    void updateTrackInfoViews() {
        // Dialog 2's view exists only after the dialog is first created.
        if (trackInfoView == null) {
            return;
        }
        String[] info = getTrackInfo();
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(info[0] != null && info[0].length() > 0 ? info[0] : getString(R.string.track_has_no_title));
        // texts[i] pairs with views[i], in the order artist, album, year, stream, description.
        String[] texts = {info[1], info[2], info[3], info[4], info[5]};
        int[][] views = {{R.id.artist_heading, R.id.artist_line, R.id.artist_text}, {R.id.album_heading, R.id.album_line, R.id.album_text},
                {R.id.year_heading, R.id.year_line, R.id.year_text}, {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                {R.id.description_heading, R.id.description_line, R.id.description_text}};
        for (int i = 0; i < texts.length; i++) {
            int visibility = texts[i] != null && texts[i].length() > 0 ? View.VISIBLE : View.GONE;
            for (int id : views[i]) {
                trackInfoView.findViewById(id).setVisibility(visibility);
            }
            ((TextView) trackInfoView.findViewById(views[i][2])).setText(texts[i]);
        }
        // The saved scroll position is reapplied; it is 0 for a fresh result.
        trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The view is kept in a field so later preparations and onSaveInstanceState can reach
            // its fields and scroll view.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton("OK", null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Backing out of the progress dialog cancels the fetch and forgets the track.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                    }
                    clearTrackInfo();
                    // The dialog is removed so the next info request builds a new progress dialog.
                    removeDialog(3);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /** Dialog 3 starts the fetch of the pending track's info; dialog 2 shows the fields. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            updateTrackInfoViews();
            return;
        }
        if (id != 3) {
            return;
        }
        final AudioItem item = pendingTrack;
        if (item == null) {
            // When no track is stored, such as a restored dialog without a saved track, the screen
            // shows the error toast.
            handler.post(infoErrorToast());
        } else if (item.type.isLive()) {
            // A stream whose statistics failed before is shown without them.
            if (item.url.equals(getLastBadStream())) {
                showTrackInfo(item, StreamStats.none());
            } else {
                StreamInfoTask task = new StreamInfoTask(streamInfoListener(item));
                // The task is stored before execute, so a cancel can reach it as soon as it runs.
                pendingTask = task;
                task.execute(item.url);
            }
        } else if (item.isAsset()) {
            AssetMetadataTask task = new AssetMetadataTask(trackInfoListener(item));
            pendingTask = task;
            // The asset path is the folder plus the track url: folder Audio243593/playlist_11 with
            // url a.mp3 opens Audio243593/playlist_11/a.mp3.
            try {
                // Restarted on recreation, the fetch may run before the playlist is back.
                task.execute(getAssets().openFd((playlist != null ? playlist.folder : playlistName) + "/" + item.url));
            } catch (IOException e) {
                // An asset that cannot be opened ends the request and falls back to the subclass's
                // helper.
                clearTrackInfo();
                handler.post(infoFallback(item));
            }
        } else {
            // Any other track is a file whose tags are read from its url.
            MediaMetadataTask task = new MediaMetadataTask(trackInfoListener(item));
            pendingTask = task;
            task.execute(item.url);
        }
    }
}
