/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches
 * on the action: loading goes through a Playlist.PlaylistFile store, expansion feeds string-array
 * resources into a Playlist.PlaylistExpander, and saving writes through a new store. Each step
 * records a PlaylistStatus both in a field and in private preferences, and other components read
 * that status back through the static getters. The static sharedPlaylist passes results between
 * actions: it is set when a load or expansion is broadcast, and expand and save read it. A cancel
 * arrives on the main thread through onStartCommand, which flags the volatile fields that the
 * worker checks after each step.
 */
package com.mivorio.dev661033.app724090;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio243610_PlaylistManager extends IntentService
{
	/**
	 * Each ACTION_ and BROADCAST_ name below is this prefix plus a suffix, such as ACTION_PREFIX +
	 * "action.LOAD"; getActionPrefix returns it.
	 */
	public final static String ACTION_PREFIX = "com.mivorio.dev661033.app724090.Audio243610.PlaylistManager.";

	public final static String ACTION_LOAD				= ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND			= ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE				= ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL			= ACTION_PREFIX + "action.CANCEL";

	public final static String BROADCAST_PLAYLIST_LOADED		= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED	= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED			= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_EXPANDED		= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_ERROR					= ACTION_PREFIX + "broadcast.ERROR";
	
	public final static String EXTRA_FILENAME							= "com.mivorio.dev661033.app724090.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS					= "com.mivorio.dev661033.app724090.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID						= "com.mivorio.dev661033.app724090.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID						= "com.mivorio.dev661033.app724090.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID				= "com.mivorio.dev661033.app724090.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING				= "com.mivorio.dev661033.app724090.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_TRACK_TYPES_RES_ID					= "com.mivorio.dev661033.app724090.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_STATUS								= "com.mivorio.dev661033.app724090.PlaylistManager.extra.STATUS";
	public final static String EXTRA_PLAYLIST_ID						= "com.mivorio.dev661033.app724090.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * 24 × 60 × 60 × 1000 = 86400000 ms, one day; it is used when a load intent carries no max-age
	 * extra.
	 */
	public final static long DEFAULT_MAX_AGE_MILLISECS = 86400000;

	/**
	 * The private preferences file that keeps the last status under OPTION_STATUS, so getStatus
	 * can read it with any ContextWrapper.
	 */
	private final static String PLAYLIST_MANAGER_OPTIONS	= "com.mivorio.dev661033.app724090.Audio243610.PlaylistManager";
	private final static String OPTION_STATUS				= "STATUS";

	/**
	 * Neither read nor write is synchronized; the worker thread sets it and the static accessors
	 * read it.
	 */
	private static Playlist sharedPlaylist = null;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private			volatile Playlist.PlaylistFile store;
	private			volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private			volatile Playlist.PlaylistExpander expander;
	private			volatile boolean cancelled;	// Only set by ACTION_CANCEL.
	private			LocalBroadcastManager broadcaster;

	static void setSharedPlaylist(Playlist playlist)
	{
		Audio243610_PlaylistManager.sharedPlaylist = playlist;
	}

	static Playlist getSharedPlaylist()
	{
		return Audio243610_PlaylistManager.sharedPlaylist;
	}

	public Audio243610_PlaylistManager()
	{
		super("Audio243610_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A store that is saving is left alone, so a write in progress is not marked cancelled; a
		// load that is pending or running is marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (store != null)
			{
				if (store.isPending() || store.isRunning())
				{
					store.state = Playlist.PlaylistFile.State.CANCELLED;
				}
			}
		}

		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a cancel reaches work
		// already in progress instead of waiting behind it. The cancel intent still goes to super
		// and later reaches onHandleIntent, where it does nothing. Nothing shown clears cancelled,
		// so for the rest of this instance's life any later load also ends as CANCELLED_LOADING.
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;

				if (store != null)
				{
					store.state = Playlist.PlaylistFile.State.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);

				final String 	filename 		= intent.getStringExtra(EXTRA_FILENAME);
				final long		maxAgeMillisecs	= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist		playlist		= null;

				// With a null filename the error broadcast carries no filename extra; an empty one
				// is included as given.
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}

				// This is checked after the load returns, so a cancel that arrived during the load
				// wins even over a playlist that was read.
				if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}

				if (playlist != null)
				{
					broadcastPlaylistLoaded(filename, playlist);
				}
				else
				{
					// The status in this broadcast tells receivers why: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastPlaylistNotLoaded(filename);
				}

			}
			else if (ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);

				// Expansion builds on sharedPlaylist, so a load or an earlier expansion must have
				// set it; otherwise the result is ERROR_EXPANDING with no extras in the error
				// broadcast.
				Playlist	playlist 	= Audio243610_PlaylistManager.sharedPlaylist;
				Playlist	expanded	= null;
				String		filename;
				String		playlistId	= null;

				if (playlist != null)
				{
					playlistId = playlist.id;
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}

				// Each of these four extras must name a string-array resource; a missing extra
				// leaves 0.
				int filesId			= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId		= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId	= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename			= intent.getStringExtra(EXTRA_FILENAME);
				
				boolean savePlaylist = false;
				// A null filename also passes this test; if saving is then requested, savePlaylist
				// rejects the null and reports ERROR_SAVING after the expansion has been
				// broadcast.
				if (!"".equals(filename))
				{
					savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				if (cancelled)
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null)
						{
							String[] files 			= resources.getStringArray(filesId);
							String[] titles			= resources.getStringArray(titlesId);
							String[] descriptions	= resources.getStringArray(descriptionsId);
							String[] trackTypes		= resources.getStringArray(trackTypesId);

							// The expander is seeded with the current playlist's track arrays
							// before addTracks receives the resource arrays, and build returns the
							// new playlist.
							expander.files = playlist.files;
							expander.titles = playlist.titles;
							expander.descriptions = playlist.descriptions;
							expander.trackTypes = playlist.trackTypes;
							expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel seen on the expander takes priority over any playlist that build
				// returned.
				if (expander != null && expander.isCancelled())
				{
					// Was cancelled part way through.
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);

				}
				else if (expanded != null)
				{
					this.setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(playlist);

					// broadcastPlaylistExpanded replaces sharedPlaylist with the expanded
					// playlist, then the optional save writes that playlist and sends its own
					// PLAYLIST_SAVED broadcast.
					broadcastPlaylistExpanded(expanded);

					if (savePlaylist)
					{
						savePlaylist(expanded, filename);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);

				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);

				// This saves whatever sharedPlaylist holds at the time; if it is null,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(Audio243610_PlaylistManager.sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Catered for by the onStartCommand().
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads and is fresh; a failure, cancel, stale file,
	 * missing file or IOException returns null, and the status records which case occurred. The
	 * current time is taken before loading, so time spent loading does not add to the age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		store = new Playlist.PlaylistFile();
		
		Playlist playlist = null;
		if (store != null)
		{
			try
			{
				long now = System.currentTimeMillis();

				store.load(this, filename);
				if (store.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

				// Returns without changing status further. The caller detects a cancel from the
				// store.
				if (store.isCancelled() || store.hasFailed())
				{
					return null;
				}

				// For example, with a maximum of 86400000, a timestamp 90000000 ms before now
				// gives an age above the limit, so the status is STALE and nothing is read. A
				// timestamp 1000 ms ahead gives -1000, which is also STALE. A maximum of 0 skips
				// the check.
				long age = now - store.timestamp;
				// With a positive maximum age, a file older than that or dated in the future is "stale".
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
				{
					this.setStatus(PlaylistStatus.STALE);
				}
				else
				{
					// Only a fresh file is read. FRESH is set and AudioService is told before the
					// caller broadcasts the result.
					playlist = store.read(this);

					this.setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);

				}
					
			}
			catch (FileNotFoundException e)
			{
				// Do nothing to playlist.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				// Do nothing to playlist.
				e.printStackTrace();

				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Setting SAVING first keeps onDestroy from cancelling this store. On success it sets SAVED,
	 * broadcasts and returns. An invalid playlist or filename, or an IOException, falls through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			this.setStatus(PlaylistStatus.SAVING);

			store = new Playlist.PlaylistFile(playlist);
			
			if (store == null)
			{
				return;
			}

			try
			{
				store.save(this, filename);

				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(filename);

				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);

	}

	/**
	 * The field is what broadcasts put in EXTRA_STATUS and what onDestroy checks. The preference
	 * copy is written with commit, which is synchronous, so getStatus sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		storeStatus(OPTION_STATUS, status);
	}
	
	private void storeStatus(String option, PlaylistStatus status)
	{
		SharedPreferences options = getSharedPreferences(PLAYLIST_MANAGER_OPTIONS, MODE_PRIVATE);
		if (options != null)
		{
			SharedPreferences.Editor editor = options.edit();
			if (editor != null)
			{
				editor.putString(option, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences options = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_OPTIONS, MODE_PRIVATE);
		if (options != null)
		{
			if (options.contains(OPTION_STATUS))
			{
				status = PlaylistStatus.valueOf(options.getString(OPTION_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true while EXPANDING.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true while EXPANDING.
	 */
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent load = new Intent(ACTION_LOAD, null, context, Audio243610_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// Zero turns off the staleness check.
		
		return load;
	}

	/**
	 * sharedPlaylist is set before sending, so a receiver that calls getSharedPlaylist on receipt
	 * gets this playlist. The intent itself carries only the filename and the id.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			
			sharedPlaylist = playlist;
			
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcast);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		
		broadcaster.sendBroadcast(broadcast);

	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_FILENAME, filename);
		
		broadcaster.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			
			sharedPlaylist = playlist;
			
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcast);
		}
	}
			
	/**
	 * EXTRA_STATUS is always present, but filename and playlist id are added only when non-null,
	 * so receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(broadcast);
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

}
