/*
 * Keeps per-screen audio download caches as a background Android service: AudioCacheMap objects
 * hold each URI's cached file, download state and progress, and a static registry keyed by cache
 * file name lets other services find them by name. Clients call the CacheSession methods through
 * the binder, or send actions that onStartCommand dispatches. Downloads, saves, loads and
 * cross-file updates run in the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services. Their results come back as local broadcasts to the inner receivers,
 * which update the current map, rebroadcast AudioCache events and release the foreground hold. A
 * change timestamp and a save timestamp decide when the current map is written out again.
 */
package com.mivorio.dev661033.app724090;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Two entry points reach the same state: bound clients call the public methods on this instance
 * through the LocalBinder, and startService intents go through onStartCommand; both run on the
 * main thread, as the local receivers do.
 */
public class AudioCacheService extends Service implements CacheSession
{
	//
	// statics
	//

	static int getDefaultCacheSize()
	{
		return 1024;
	}

	/**
	 * Static, so it outlives any one service instance; created on first put and never cleared,
	 * only pruned entry by entry through putCacheMap(name, null) or mergeCache.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * A null or empty name is ignored. A null map removes the entry rather than storing null,
	 * which ConcurrentHashMap would reject.
	 */
	public static void putCacheMap(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			if (cacheMaps != null)
			{
				if (map != null)
					cacheMaps.put(filename, map);
				else
					cacheMaps.remove(filename);
			}
		}
	}

	public static AudioCacheMap getCacheMap(String filename)
	{
		// Returns null both for an unknown name and when nothing has been registered yet, so
		// callers test only for null.
		return ((filename != null && filename.length() > 0) && cacheMaps != null ?  cacheMaps.get(filename) : null);
	}


	//
	// variables
	//

	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so PROGRESS updates and later downloads change the same builder and
	 * the notification keeps its title, icon and flags.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Name of the cache file the current map belongs to; empty until openCache first runs.
	 * Downloads are tagged with it, and the receivers compare against it to tell their own
	 * downloads from other files'.
	 */
	private String currentFileName = "";
	/**
	 * A cache file to load once the outstanding save finishes; each saver result loads it and then
	 * clears it.
	 */
	private String queuedFileName = "";
	/**
	 * Name of the save in flight, empty when none; repeat saves of that name are dropped and
	 * results for other names are ignored.
	 */
	private String saverFileName;
	/**
	 * Name of the load in flight, with the same rules as saverFileName for loads.
	 */
	private String loaderFileName;

	/**
	 * URIs with an outstanding download. Set to null once it empties, so a null set means there
	 * are none.
	 */
	private Set<String> pendingKeys;
	/**
	 * Number of foreground holds taken by showForeground and not yet released by completeDownload.
	 */
	private int activeDownloads;
	/**
	 * lastChangeTime is set on every status change and each load or merge; lastSaveTime is set
	 * when a save result arrives. Their order is what isDirty compares.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	LocalBroadcastManager broadcastManager;
	/**
	 * Optional client listener; statusListener forwards each state change to it after
	 * broadcasting.
	 */
	private CacheSession.StatusListener listener;

    @Override
    public void onCreate()
    {
		super.onCreate();

		// Obtained first because every receiver below registers with it, and every broadcast this
		// class sends goes through it, so events stay inside this process.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager =  (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel id "audio_cache" must match the one given to the notification builder, or
		// notifications on API 26+ have no channel to post to.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Create the NotificationChannel, but only on API 26+ because
			// the NotificationChannel class is new and not in the support library
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The sentinel EMPTY map is replaced too, so the service always starts with a writable map
		// of its own.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		// The statusListener field is declared after cacheMap, so it was still null when the
		// cacheMap initializer ran; it has to be attached here.
		cacheMap.statusListener = statusListener;

		// Each block runs only if its receiver is unset; onDestroy unregisters the receivers and
		// resets them to null.
		if (downloaderReceiver == null)
		{
			IntentFilter broadcastFilter;

			broadcastFilter =  new IntentFilter("com.mivorio.dev661033.app724090.FileDownloader.broadcast.DOWNLOADED");
			broadcastFilter.addAction("com.mivorio.dev661033.app724090.FileDownloader.broadcast.DOWNLOADING");
			broadcastFilter.addAction("com.mivorio.dev661033.app724090.FileDownloader.broadcast.PROGRESS");
			broadcastFilter.addAction("com.mivorio.dev661033.app724090.FileDownloader.broadcast.CANCELLED");
			broadcastFilter.addAction("com.mivorio.dev661033.app724090.FileDownloader.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, broadcastFilter);
		}

		if (saverReceiver == null)
		{
			IntentFilter broadcastFilter;

			broadcastFilter =  new IntentFilter("com.mivorio.dev661033.app724090.AudioCacheSaver.broadcast.SAVED");
			broadcastFilter.addAction("com.mivorio.dev661033.app724090.AudioCacheSaver.broadcast.CANCELLED");
			broadcastFilter.addAction("com.mivorio.dev661033.app724090.AudioCacheSaver.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, broadcastFilter);
				// saverFileName is null until this line, so it is reset to empty as soon as the
				// receiver can report save results.
				saverFileName = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter broadcastFilter;

			broadcastFilter = new IntentFilter("com.mivorio.dev661033.app724090.AudioCacheLoader.broadcast.LOADED");
			broadcastFilter.addAction("com.mivorio.dev661033.app724090.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			broadcastFilter.addAction("com.mivorio.dev661033.app724090.AudioCacheLoader.broadcast.CANCELLED");
			broadcastFilter.addAction("com.mivorio.dev661033.app724090.AudioCacheLoader.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, broadcastFilter);
				loaderFileName = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter broadcastFilter;

			broadcastFilter =  new IntentFilter("com.mivorio.dev661033.app724090.AudioCacheUpdater.broadcast.SAVED");
			broadcastFilter.addAction("com.mivorio.dev661033.app724090.AudioCacheUpdater.broadcast.CANCELLED");
			broadcastFilter.addAction("com.mivorio.dev661033.app724090.AudioCacheUpdater.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, broadcastFilter);
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		// Expects an intent that carries an action. START and SET_ITEM only start the service; the
		// other actions map onto the public methods.
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev661033.app724090.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.mivorio.dev661033.app724090.AudioCache.action.SAVE_CACHE"))
		{
			String name = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.FILENAME");
			// A SAVE_CACHE or LOAD_CACHE without a FILENAME extra acts on the current cache file.
			// If none is open either, the name stays empty and saveCache or loadCache ignores it.
			if ((name == null || name.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				name = currentFileName;
			// With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
			// completed save; without it, the save always runs.
			if (!intent.getBooleanExtra("com.mivorio.dev661033.app724090.extra.ONLY_IF_CHANGED", false) || isDirty())
				saveCache(name);
		}
		else if (action.equals("com.mivorio.dev661033.app724090.AudioCache.action.LOAD_CACHE"))
		{
			String name = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.FILENAME");
			if ((name == null || name.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				name = currentFileName;
			loadCache(name);
		}
		else if (action.equals("com.mivorio.dev661033.app724090.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.mivorio.dev661033.app724090.AudioCache.action.DOWNLOAD"))
		{
			// Unlike download(), this path can pass overwrite and the autoplay flag and
			// PendingIntent, which travel to the downloader and come back in its DOWNLOADED
			// broadcast.
			startDownload(
				intent.getStringExtra("com.mivorio.dev661033.app724090.extra.FROM_URI"),
				intent.getBooleanExtra("com.mivorio.dev661033.app724090.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.mivorio.dev661033.app724090.extra.AUTOPLAY", false),
				(PendingIntent)intent.getParcelableExtra("com.mivorio.dev661033.app724090.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("com.mivorio.dev661033.app724090.AudioCache.action.DELETE"))
		{
			delete(intent.getStringExtra("com.mivorio.dev661033.app724090.extra.FROM_URI"));
		}

    	// The service is not restarted after being killed; the start intent carries no state it
    	// would need to replay.
    	return Service.START_NOT_STICKY;
    }


	//
	// helpers
	//

	private void showForeground(Notification notification)
	{
		// Each call is one hold that completeDownload must release. The same notification id is
		// used by the PROGRESS updates, so they replace this notification in place.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	private void saveIfDirty()
	{
		// Saves under the current name only; with no cache open the name is empty and startSave
		// does nothing.
		if (isDirty())
			saveCache(currentFileName);
	}

	private void saveCache(String name)
	{
		startSave(name, cacheMap);
	}

	private void startSave(String name, AudioCacheMap map)
	{
		// Empty names and a null map are ignored. A second save of the name already being saved is
		// dropped, not queued; saverFileName is cleared only by a saver result.
		if (name != null && name.length() > 0 && map != null)
		{
			if (name == null || !name.equals(saverFileName))
			{
				Intent intent =  new Intent(this, AudioCacheSaver.class);
				// The saver is given only the file name, so the map is published in the static
				// registry under that name first.
				putCacheMap(name, map);
				intent.putExtra("com.mivorio.dev661033.app724090.extra.FILENAME", name);
				saverFileName = name;
				// Started as a foreground service, which lets it be started while the app is in
				// the background on API 26+.
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	final void loadCache(String name)
	{
		// Works like startSave: a load of the name already loading is skipped. Loading the queued
		// name here also clears the queue, so the saver receiver will not start it a second time.
		if (name != null && name.length() > 0)
		{
			if (name == null || !name.equals(loaderFileName))
			{
				Intent intent =  new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev661033.app724090.extra.FILENAME", name);
				loaderFileName = name;
				startService(intent);
				if (name.equals(queuedFileName))
					queuedFileName = "";
			}
		}
	}

	public final void requestMerge(String name)
	{
		// Expects a non-null name. Files marked not found and the current file are skipped; the
		// loader is told MERGE_AND_DELETE, and its LOADED result is handled by mergeCache.
		if (name.length() > 0)
		{
			if (!isNotFound(this, name)  && !name.equals(this.currentFileName))
			{
				Intent intent =  new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev661033.app724090.extra.FILENAME", name);
				intent.putExtra("com.mivorio.dev661033.app724090.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	private void persistCurrent()
	{
		// Registers the current map under its own name before saving, so reopening this name later
		// finds it in the registry instead of loading from disk.
		putCacheMap(currentFileName, cacheMap);
		saveCache(currentFileName);
	}

	/**
	 * If no map is registered under the name, a new one is registered and a load is started; with
	 * merge, it starts with the current map's entries. When LOADED arrives, this runs again with
	 * merge=true, and the entries gathered meanwhile are merged into the map found in the registry.
	 */
	private void setCurrent(String name, boolean merge)
	{
		AudioCacheMap newCache = getCacheMap(name);
		if (newCache == null)
		{
			// The old map is kept only as a merge source; the new map is registered before the
			// load starts so that the LOADED handler finds it.
			AudioCacheMap gathered = cacheMap;
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			cacheMap.statusListener = statusListener;
			if (merge && gathered != null)
				cacheMap.merge(gathered);
			putCacheMap(name, cacheMap);
			loadCache(name);
		}
		else
		{
			// The map may have been registered without this service's listeners, so they are
			// rebound so that its status changes and deletions reach this service.
			newCache.deleteListener = deleteListener;
			newCache.statusListener = statusListener;
			if (merge && cacheMap != null)
			{
				// merge from the current to the new instead of replacing it
				if (newCache != cacheMap)
					newCache.merge(cacheMap);
			}
			cacheMap = newCache;
		}
		currentFileName = name;
	}

	public final void openCache(String name)
	{
		// Expects a non-null name. Opening the current name does nothing.
		if (name.length() > 0)
		{
			if (cacheMap != null)
			{
				if (name.equals(currentFileName))
					return;
				// Switching from an open file: the old map is saved and left in the registry, and
				// the new file starts with either its registered map or an empty one that is then
				// loaded.
				if (currentFileName != null && currentFileName.length() > 0)
					persistCurrent();
				else
				{
					// First open: entries gathered before any file was named are carried into the
					// new file. For example, openCache("a") with current "" calls setCurrent("a",
					// true), which copies the default map into a new map registered as "a" and
					// loads "a".
					setCurrent(name, true);
					return;
				}
			}
			// Also reached when cacheMap is null, after onDestroy, so no merge is attempted.
			setCurrent(name, false);
		}
	}

	private boolean isDirty()
	{
		// Both start at 0, so a fresh service is clean. Example: change at 1000 and save at 1200
		// is clean; another change at 1300 makes it dirty again.
		return lastChangeTime > lastSaveTime;
	}

 	private void addPending(String key)
 	{
		if (pendingKeys == null)
			pendingKeys = new ArraySet<String>();
		pendingKeys.add(key);
 	}

	final boolean isPending(String key)
	{
		return (pendingKeys != null && key != null && pendingKeys.contains(key));
	}

	private void removePending(String key)
	{
		// Removing an unknown key is harmless; dropping the empty set keeps isPending's null check
		// as the empty case.
		if (pendingKeys != null)
		{
			pendingKeys.remove(key);
			if (pendingKeys.isEmpty())
				pendingKeys = null;
		}
	}

	public final boolean download(final String from_uri)
	{
		// Uses the cache check, takes no autoplay and sends no open intent.
		return startDownload(from_uri, false, false, null);
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			// Low-key ongoing notification for the foreground service: it alerts once, shows no
			// time and cannot be swiped away while downloads run.
			notificationBuilder =
				new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Returns true when the URI is already pending, is served from the cache, or has been queued.
	 * Returns false when the URI is empty, there is no map, or caching is disabled. The foreground
	 * notification is shown before any of these checks, and taken back where nothing is queued.
	 */
	public final boolean startDownload(final String from_uri, final boolean overwrite, final boolean open_after, PendingIntent open_intent)
	{
		// A URI already in flight returns before the foreground hold is taken, so repeat requests
		// do not raise activeDownloads.
		if (isPending(from_uri))
			return true;

		// The hold is taken before the checks below; the cache-hit and failure paths release it at
		// once through completeDownload.
		Notification dlNotification = getNotificationBuilder().setContentText("").build();
		showForeground(dlNotification);

		if (cacheMap != null && from_uri != null && from_uri.length() > 0)
		{
			// With overwrite set, or when the recorded file no longer exists on disk, control
			// falls through to a fresh download.
			if (!overwrite)
			{
				if (cacheMap.isDownloaded(from_uri))
				{
					final String to_name = cacheMap.getPath(from_uri);
					if (new File(to_name).exists())
					{
						cacheMap.setState(from_uri, CacheItem.CacheState.READY);
						broadcastAlreadyInCache(from_uri, to_name);
						completeDownload();
						return true;
					}
				}
			}

			// With caching disabled, nothing is queued and the method returns false even for a
			// valid URI.
			if (CacheSettings.isEnabled())
			{
				cacheMap.setState(from_uri, CacheItem.CacheState.QUEUED);
				new File(cacheMap.getDirectory()).mkdirs();

				// A new target file name is recorded for the URI before the downloader starts, so
				// getPath below returns the new location.
				String target_name = cacheMap.createFileName(from_uri);
				cacheMap.setFileName(from_uri, target_name);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev661033.app724090.extra.FROM_URI", from_uri);
				intent.putExtra("com.mivorio.dev661033.app724090.extra.TO_PATH", cacheMap.getPath(from_uri));
				intent.putExtra("com.mivorio.dev661033.app724090.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev661033.app724090.extra.AUTOPLAY", open_after);
				// Tags the download with the current cache file; the receivers compare this tag
				// with currentFileName to decide whether the result belongs to the open map.
				intent.putExtra("com.mivorio.dev661033.app724090.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.mivorio.dev661033.app724090.extra.TIMESTAMP", System.currentTimeMillis());
				if (open_intent != null)
					intent.putExtra("com.mivorio.dev661033.app724090.extra.AUTOPLAY_INTENT", open_intent);
				// The downloader is always sent false here; the overwrite argument only decides
				// whether the cache check above is skipped.
				intent.putExtra("com.mivorio.dev661033.app724090.extra.OVERWRITE", false);
				ArrayList<String>unacceptables = new ArrayList<String>();
				unacceptables.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev661033.app724090.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
				startService(intent);

				// Marked pending only after the downloader is started. The foreground hold stays
				// until a DOWNLOADED, CANCELLED or ERROR result releases it.
				addPending(from_uri);
				return true;
			}
		}

		completeDownload();
		return false;
	}

	public final void cancelDownload(String from_uri)
	{
		// Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast,
		// not this method, changes the state and releases the hold.
		if (cacheMap != null && from_uri != null && from_uri.length() > 0)
		{
			final CacheItem.CacheState state = cacheMap.getState(from_uri);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
			{
				final Intent intent = new Intent("com.mivorio.dev661033.app724090.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev661033.app724090.extra.FROM_URI", from_uri);
				intent.putExtra("com.mivorio.dev661033.app724090.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev661033.app724090.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	public final boolean delete(final String key)
	{
		// Returns true for any item marked downloaded, even when the path is empty or the deletion
		// is still running; false when disabled, empty or not downloaded.
		if (cacheMap != null && key != null && key.length() > 0 && CacheSettings.isEnabled())
		{
			if (cacheMap.isDownloaded(key))
			{
				final String path = cacheMap.getPath(key);
				if (path != null && path.length() > 0)
				{
					if (new File(path).exists())
					{
						// The file is deleted off the main thread; the result arrives later
						// through the callback.
						new FileDeleteTask(new FileDeleteTask.DeleteCallback()
						{
							@Override
							public void onResult(boolean success)
							{
								if (success)
								{
									// cacheMap is read when the callback runs, so if another file
									// was opened meanwhile, the flags are reset on that map.
									cacheMap.setDownloaded(key, false);
									cacheMap.setState(key, CacheItem.CacheState.READY);
									broadcastDeleted(key, path);
								}
								else
									broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
							}
						}).execute(path);
					}
					else
					{
						// A missing file only needs the flags reset; no DELETED broadcast is sent
						// for it.
						cacheMap.setDownloaded(key, false);
						cacheMap.setState(key, CacheItem.CacheState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	public final String getCacheDirectory()
	{
		return cacheMap != null ? cacheMap.getDirectory() : "";
	}

	/**
	 * The path of a file name in the cache directory, such as a CacheItem's fileName.
	 */
	public final String getCachePath(String fileName)
	{
		// Example: directory "/files/audio" and "a.mp3" give "/files/audio/a.mp3"; with no map the
		// directory is "" and the result is "/a.mp3".
		return getCacheDirectory() + "/" + fileName;
	}

	public final CacheItem getItem(String key)
	{
		// With no map, returns CacheItem.empty() rather than null.
		return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
	}

	public final boolean contains(String key)
	{
		return cacheMap != null ? cacheMap.contains(key) : false;
	}

	public final boolean isDownloaded(String key)
	{
		return cacheMap != null ? cacheMap.isDownloaded(key) : false;
	}

	public final void setDownloaded(String key, boolean downloaded)
	{
		if (cacheMap != null)
			cacheMap.setDownloaded(key, downloaded);
	}

	public final void setProgress(String key, int progress)
	{
		if (cacheMap != null)
			cacheMap.setProgress(key, progress);
	}

	public final void setState(String key, CacheItem.CacheState state)
	{
		if (cacheMap != null)
			cacheMap.setState(key, state);
	}

	public final void setProgressAndState(String key, int progress, CacheItem.CacheState state)
	{
		if (cacheMap != null)
			cacheMap.setProgressAndState(key, progress, state);
	}

	public final String getPath(String key)
	{
		return cacheMap != null ? cacheMap.getPath(key) : "";
	}

	public final String getFileName(String key)
	{
		return cacheMap != null ? cacheMap.getFileName(key) : "";
	}

	/**
	 * Handles results from the downloader service for both the open map and downloads tagged with
	 * other cache files.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String fileName = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.AUDIO_CACHE_FILENAME");
			// True only when the download was started while the same cache file was open;
			// otherwise the URI still counts when the current map contains it.
			boolean inCache = (fileName != null && fileName.equals(currentFileName));

			if ("com.mivorio.dev661033.app724090.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String from_uri = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 && (inCache || cacheMap.contains(from_uri)))
				{
					String to_path = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.TO_PATH");
					cacheMap.setState(from_uri, CacheItem.CacheState.DOWNLOADING);
					// Also marks downloads started elsewhere as pending, but takes no foreground
					// hold for them.
					addPending(from_uri);
					broadcastDownloading(from_uri, to_path);
				}
			}

			if ("com.mivorio.dev661033.app724090.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String from_uri = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0)
				{
					if (inCache || cacheMap.contains(from_uri))
					{
						String to_path = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.TO_PATH");
						cacheMap.setDownloaded(from_uri, true);
						cacheMap.setState(from_uri, CacheItem.CacheState.DOWNLOADED);

						// The PendingIntent is sent only after the item is marked downloaded, so
						// the opened target sees the file as ready; a cancelled intent is ignored.
						if (intent.getBooleanExtra("com.mivorio.dev661033.app724090.extra.AUTOPLAY", false))
						{
							PendingIntent open_intent = intent.getParcelableExtra("com.mivorio.dev661033.app724090.extra.AUTOPLAY_INTENT");
							if (open_intent != null)
							{
								try
								{
									open_intent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}

						// Decided before removePending, which would otherwise make isPending false
						// and skip the release.
						boolean removeAndComplete = inCache || isPending(from_uri);

						removePending(from_uri);
						broadcastDownloaded(from_uri, to_path);
						if (removeAndComplete)
							completeDownload();

					}

					// A download tagged with another cache file is also written into that file by
					// the updater, even when the current map has already taken the result.
					if (!inCache)
					{
						String to_path = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.TO_PATH");
						startUpdater(fileName, from_uri, to_path, intent);
					}
				}

			}

			if ("com.mivorio.dev661033.app724090.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String from_uri = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 && (inCache || cacheMap.contains(from_uri)))
				{
					// Byte counts go into the bar as ints. Example: total 5,000,000 and done
					// 1,250,000 show the bar a quarter full, with the target's file name as text.
					final long done = intent.getLongExtra("com.mivorio.dev661033.app724090.extra.PROGRESS_BYTES", 0);
					final long total = intent.getLongExtra("com.mivorio.dev661033.app724090.extra.TOTAL_BYTES", 0);

					String to_path = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.TO_PATH");
					String name = "";
					if (to_path != null)
						name = fileNameOf(to_path);

					Notification dlNotification = getNotificationBuilder()
						.setContentText(name)
						.setProgress((int)total, (int)done, false)
						.build();
					notificationManager.notify(R.id.audio_download_notification, dlNotification);
				}
				// PROGRESS, CANCELLED and ERROR return early; DOWNLOADING and DOWNLOADED fall
				// through to the later checks, which do not match them.
				return;
			}

			if ("com.mivorio.dev661033.app724090.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String from_uri = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 && (inCache || cacheMap.contains(from_uri)))
				{
					cacheMap.setState(from_uri, CacheItem.CacheState.CANCELLED);
					// The hold is released only for a download that is still pending or belongs to
					// the open file, which keeps the count matched to showForeground calls.
					if (inCache || isPending(from_uri))
					{
						removePending(from_uri);
						completeDownload();
					}
				}
				return;
			}

			if ("com.mivorio.dev661033.app724090.FileDownloader.broadcast.ERROR".equals(action))
			{
				String from_uri = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 && (inCache || cacheMap.contains(from_uri)))
				{
					cacheMap.setState(from_uri, CacheItem.CacheState.ERROR);
					final String message = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.ERROR_MESSAGE");
					// A message from the downloader is passed on as is; otherwise a generic
					// AudioCache ERROR is sent.
					if (message != null && message.length() > 0)
					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev661033.app724090.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev661033.app724090.extra.ERROR_MESSAGE", message);
						broadcastManager.sendBroadcast(broadcast);
					}
					else
						broadcastError();
					if (inCache || isPending(from_uri))
					{
						removePending(from_uri);
						completeDownload();
					}
				}
				return;
			}

		}
	}

	private void completeDownload()
	{
		// Releases one hold. At zero the count is clamped so extra releases cannot drive it
		// negative, the map is saved if dirty, and the notification is removed with the foreground
		// state.
		activeDownloads--;
		if (activeDownloads <= 0)
		{
			activeDownloads = 0;
			saveIfDirty();
			stopForeground(true);
		}
	}

	private void startUpdater(final String fileName, final String from_uri, final String to_path, Intent intent)
	{
		// Updates without a cache file name, a URI or a path are dropped.
		if (fileName == null || fileName.isEmpty())
			return;
		if (from_uri == null || from_uri.isEmpty())
			return;
		if (to_path == null || to_path.isEmpty())
			return;

		Intent update = new Intent("com.mivorio.dev661033.app724090.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

		// All extras of the downloader broadcast are copied, so AUTOPLAY and AUTOPLAY_INTENT reach
		// the updater and come back in its SAVED broadcast; the three extras below override the
		// copied values.
		if (intent != null)
			update.putExtras(intent.getExtras());

		update.putExtra("com.mivorio.dev661033.app724090.extra.AUDIO_CACHE_FILENAME", fileName);
		update.putExtra("com.mivorio.dev661033.app724090.extra.KEY", from_uri);
		update.putExtra("com.mivorio.dev661033.app724090.extra.PATH", to_path);

		ContextCompat.startForegroundService(AudioCacheService.this, update);
	}

	/**
	 * Handles results of writing a download into another cache file.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev661033.app724090.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.PATH");
					// The download was written to another screen's file: the registry's copy of
					// that file is dropped, so that the next open loads the file.
					String file = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.AUDIO_CACHE_FILENAME");
					if (file != null && !file.equals(currentFileName))
						putCacheMap(file, null);

					if (intent.getBooleanExtra("com.mivorio.dev661033.app724090.extra.AUTOPLAY", false))
					{
						PendingIntent open_intent = intent.getParcelableExtra("com.mivorio.dev661033.app724090.extra.AUTOPLAY_INTENT");
						if (open_intent != null)
						{
							try
							{
								open_intent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}

					// Either way clients get a DOWNLOADED broadcast; the hold is released only if
					// the URI was still pending.
					if (isPending(key))
					{
						removePending(key);
						broadcastDownloaded(key, path);
						completeDownload();
					}
					else
						broadcastDownloaded(key, path);
				}
			}

			if ("com.mivorio.dev661033.app724090.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key))
				{
					removePending(key);
					completeDownload();
				}
				return;
			}

			if ("com.mivorio.dev661033.app724090.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key))
				{
					removePending(key);
					completeDownload();
				}
				return;
			}

		}
	}

	private boolean mergeCache(String fileName)
	{
		// The current file and empty names are not merged. Returns false when no map is registered
		// under the loaded name when LOADED arrives.
		if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName))
		{
			AudioCacheMap cm = AudioCacheService.getCacheMap(fileName);
			if (cm != null)
			{
				cm.deleteListener = deleteListener;
				cm.statusListener = statusListener;
				// Entries gathered in the current map go into the loaded map, which then becomes
				// current under the current name, so the loaded file's name is given up.
				if (cm != cacheMap && cacheMap != null)
					cm.merge(cacheMap);
				cacheMap = cm;
				AudioCacheService.putCacheMap(currentFileName, cacheMap);

				// The loaded file is removed from app-private storage and marked not found, so
				// requestMerge will not try it again.
				File file = getFileStreamPath(fileName);
				final String path = file.getAbsolutePath();
				if (file.exists())
				{
					new FileDeleteTask(new FileDeleteTask.DeleteCallback()
					{
						@Override
						public void onResult(boolean success)
						{
						}
					}).execute(path);
				}
				markNotFound(this, fileName);

				// Removed directly from the registry, so later lookups of the merged name return
				// null.
				if (fileName != null && fileName.length() > 0 && cacheMaps != null)
					cacheMaps.remove(fileName);
				return true;
			}
		}
		return false;
	}

	/**
	 * Handles loader results both for plain loads, matched against loaderFileName or
	 * currentFileName, and for merge loads started by requestMerge.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev661033.app724090.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.FILENAME");
				if (fileName != null && fileName.length() > 0)
				{
					if (intent.getBooleanExtra("com.mivorio.dev661033.app724090.extra.MERGE_AND_DELETE", false))
					{
						// A successful merge counts as a change, so the merged map is dirty and
						// the next save writes it out.
						if (mergeCache(fileName))
						{
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}

					else if (fileName.equals(currentFileName))
					{
						// A load for the open file merges what was gathered during the load into
						// the registered map. A LOADED for any other name is ignored, and
						// loaderFileName keeps its value.
						setCurrent(fileName, true);
						if (fileName.equals(queuedFileName))
							queuedFileName = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loaderFileName = "";
					}
				}
			}

			if ("com.mivorio.dev661033.app724090.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.FILENAME");
				// Only the load being tracked is reported; results for other names are dropped.
				if (fileName != null && fileName.equals(loaderFileName))
				{
					broadcastCancelled(fileName);
					loaderFileName = "";
				}
				return;
			}

			if ("com.mivorio.dev661033.app724090.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.FILENAME");
				// For a merge load, a missing file is recorded so requestMerge skips it from now
				// on; merge loads send no client error.
				if (intent.getBooleanExtra("com.mivorio.dev661033.app724090.extra.MERGE_AND_DELETE", false))
				{
					// SAVE FILE NOT EXISTS AS SHARED PREFERENCE
					markNotFound(AudioCacheService.this, fileName);
				}
				else
				{
					if (fileName != null && fileName.equals(loaderFileName))
					{
						broadcastError();
						loaderFileName = "";
					}
				}
			}

			if ("com.mivorio.dev661033.app724090.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.FILENAME");
				if (!intent.getBooleanExtra("com.mivorio.dev661033.app724090.extra.MERGE_AND_DELETE", false))
				{
					if (fileName != null && fileName.equals(loaderFileName))
					{
						broadcastError();
						loaderFileName = "";
					}
				}
			}

		}
	}

	private static void markNotFound(Context context, String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
			// Stored in the private preferences file "AudioCacheService" (mode 0 is MODE_PRIVATE)
			// under "notfound_" plus the name; apply() writes asynchronously.
			SharedPreferences data = context.getSharedPreferences("AudioCacheService", 0);
			if (data != null)
			{
				SharedPreferences.Editor editor = data.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_"+fileName, true);
					editor.apply();
				}
			}
		}
	}

	private static boolean isNotFound(Context context, String fileName)
	{
		// False for a null or empty name and for any name never marked.
		boolean notFound = false;
		if (fileName != null && fileName.length() > 0)
		{
			SharedPreferences data = context.getSharedPreferences("AudioCacheService", 0);
			if (data != null)
				notFound = data.getBoolean("notfound_"+fileName, false);
		}
		return notFound;
	}

	/**
	 * Each saver result for the tracked file clears saverFileName and then starts the queued load,
	 * if any, so a load waits for a save to finish.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev661033.app724090.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.FILENAME");
				if (fileName != null && fileName.equals(saverFileName))
				{
					// Only SAVED updates lastSaveTime; after CANCELLED or ERROR the map stays
					// dirty.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(fileName);
					saverFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						AudioCacheService.this.loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
				return;
			}

			if ("com.mivorio.dev661033.app724090.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.FILENAME");
				if (fileName != null && fileName.equals(saverFileName))
				{
					broadcastCancelled(fileName);
					saverFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						AudioCacheService.this.loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
				return;
			}

			if ("com.mivorio.dev661033.app724090.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev661033.app724090.extra.FILENAME");
				if (fileName != null && fileName.equals(saverFileName))
				{
					broadcastError();
					saverFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						AudioCacheService.this.loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
				return;
			}

		}
	}

    @Override
    public void onDestroy()
    {
		// The receivers are unregistered first, so results of saves or downloads still running are
		// no longer observed here.
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saverFileName = "";
		}

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loaderFileName = "";
		}

		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Must run before cacheMap is cleared below, because saveCache reads it; the saver gets
		// the map through the static registry.
		saveIfDirty();

		if (cacheMap != null)
		{
			// The listeners are detached because the map may stay reachable from the registry
			// after this service is gone.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();

	}

    @Override
    public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Bound clients get this service as a CacheSession.
		return new LocalBinder<CacheSession>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes Android call onRebind for later binds instead of onBind.
		return true;
	}

	final void broadcastDownloading(final String from_uri, final String to_path)
	{
		// The DOWNLOADING, DOWNLOADED, ALREADY_IN_CACHE and DELETED broadcasts carry the URI and
		// the local path; SAVED, LOADED and CANCELLED carry the cache file name.
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev661033.app724090.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev661033.app724090.extra.FROM_URI", from_uri);
		intent.putExtra("com.mivorio.dev661033.app724090.extra.TO_PATH", to_path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(final String from_uri, final String to_path)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev661033.app724090.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev661033.app724090.extra.FROM_URI", from_uri);
		intent.putExtra("com.mivorio.dev661033.app724090.extra.TO_PATH", to_path);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(final String from_uri, final String to_path)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev661033.app724090.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev661033.app724090.extra.FROM_URI", from_uri);
		intent.putExtra("com.mivorio.dev661033.app724090.extra.TO_PATH", to_path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev661033.app724090.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev661033.app724090.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev661033.app724090.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev661033.app724090.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev661033.app724090.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev661033.app724090.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(final String from_uri, final String to_path)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev661033.app724090.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev661033.app724090.extra.FROM_URI", from_uri);
		intent.putExtra("com.mivorio.dev661033.app724090.extra.TO_PATH", to_path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev661033.app724090.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sent when no message is available; FILE is set to an empty string here.
		intent.putExtra("com.mivorio.dev661033.app724090.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fileName, String error)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev661033.app724090.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev661033.app724090.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.mivorio.dev661033.app724090.extra.FILE", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/*
	***************************************************************************
	******************************* statics ***********************************
	***************************************************************************
	*/

	final static String fileNameOf(String path)
	{
		if (path == null)
			return "";
		// Slashes are tried first; backslashes are used only when no slash is present. Example:
		// "/a/b/song.mp3" gives "song.mp3", "c:\\x\\y.mp3" gives "y.mp3", and "song.mp3" is
		// returned as is.
		int i = path.lastIndexOf('/');
		if (i < 0)
			i = path.lastIndexOf('\\');
		if (i >= 0)
			return path.substring(i + 1);
		return path;
	}

	/*
	***************************************************************************
	******************************* listeners *********************************
	***************************************************************************
	*/

	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onDelete(String key, String name, boolean success)
		{
			// Reports the map's own deletions as DELETED broadcasts or as an error message naming
			// the file.
			if (success)
				broadcastDeleted(key, name);
			else
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, name));
		}
	};

	/**
	 * Declared after deleteListener, so that listener is already set when this initializer runs;
	 * statusListener, declared below, is not yet.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

	private CacheSession.StatusListener statusListener =  new CacheSession.StatusListener()
	{
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState state)
		{
			// Every state change marks the map dirty, which is what isDirty and the
			// ONLY_IF_CHANGED save test.
			lastChangeTime = System.currentTimeMillis();

			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev661033.app724090.AudioCache.broadcast.STATUS_CHANGE");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The state is sent by enum name, and the URI goes in the FILE extra.
			broadcast.putExtra("com.mivorio.dev661033.app724090.extra.STATUS", state.name());
			broadcast.putExtra("com.mivorio.dev661033.app724090.extra.FILE", key);
			broadcastManager.sendBroadcast(broadcast);

			if (listener != null)
				listener.onStatusChanged(key, state);
		}
	};
}
