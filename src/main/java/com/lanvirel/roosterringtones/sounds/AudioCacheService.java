/*
 * Runs an Android service that owns the in-memory sound cache map and forwards cache queries and
 * updates to it. It turns download, delete, save and load requests into work done by helper
 * services or a delete task. Requests arrive as onStartCommand actions or as direct calls from
 * bound clients. Results come back as broadcasts caught by three receivers registered in onCreate;
 * these update the map and re-broadcast under this service's own action names. Save and load share
 * state: a load asked for during a save is parked in pendingFilename, and the saver receiver
 * starts it once the save finishes. Every status change on the map is relayed both as a
 * STATUS_CHANGE broadcast and to one optional listener.
 */
package com.lanvirel.roosterringtones.sounds;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.lanvirel.roosterringtones.sounds.CacheItem.Status;
import com.lanvirel.roosterringtones.sounds.FileDeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements PlaybackCallback itself, so a bound client can use the service as the cache; cache
 * calls go to the cache field and fall back to fixed values once onDestroy has nulled it.
 */
public class AudioCacheService extends Service
        implements PlaybackCallback {

    /**
     * Key used both in the intents sent to the saver and loader and in their result broadcasts, so
     * the receivers can match a result to the request that started it.
     */
    private static final String EXTRA_FILENAME = "com.lanvirel.roosterringtones.sounds.extra.FILENAME";
	
	private static final String ACTION_SAVE_CACHE = "com.lanvirel.roosterringtones.sounds.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE = "com.lanvirel.roosterringtones.sounds.AudioCache.action.LOAD_CACHE";
	/**
	 * START does nothing in onStartCommand, but starting the service with it runs onCreate, which
	 * registers the receivers.
	 */
	private static final String ACTION_START = "com.lanvirel.roosterringtones.sounds.AudioCache.action.START";
	
	/**
	 * Sent by download when the file is already on disk, with FROM_URI, TO_PATH and AUTOPLAY
	 * extras, in place of starting a new download.
	 */
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.lanvirel.roosterringtones.sounds.AudioCache.broadcast.ALREADY_IN_CACHE";
	
	public static final String ACTION_DOWNLOAD = "com.lanvirel.roosterringtones.sounds.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.lanvirel.roosterringtones.sounds.AudioCache.action.DELETE";
	public static final String ACTION_SET_ITEM = "com.lanvirel.roosterringtones.sounds.AudioCache.action.SET_ITEM";
	
	/**
	 * These re-announce results from the helper services and the delete task under this service's
	 * own action names.
	 */
	public static final String BROADCAST_SAVED = "com.lanvirel.roosterringtones.sounds.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED = "com.lanvirel.roosterringtones.sounds.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_DOWNLOADING = "com.lanvirel.roosterringtones.sounds.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.lanvirel.roosterringtones.sounds.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DELETED = "com.lanvirel.roosterringtones.sounds.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_CANCELLED = "com.lanvirel.roosterringtones.sounds.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.lanvirel.roosterringtones.sounds.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_STATUS_CHANGE = "com.lanvirel.roosterringtones.sounds.AudioCache.broadcast.STATUS_CHANGE";
	
	public static final String EXTRA_ERROR_MESSAGE = "com.lanvirel.roosterringtones.sounds.extra.ERROR_MESSAGE";
    public static final String EXTRA_AUTOPLAY = "com.lanvirel.roosterringtones.sounds.extra.AUTOPLAY";

    /**
     * Used by the SAVE_CACHE and LOAD_CACHE actions when the intent has no filename or an empty
     * one.
     */
    private static final String LOCAL_AUDIO_CACHE_FILENAME = "com.lanvirel.roosterringtones.sounds_cache.dat";
	
	/**
	 * Set by saveCache and cleared on any saver result and in onCreate and onDestroy. While set,
	 * loadCache parks its request, and a second save under the same filename is ignored.
	 */
	private boolean saving;
	private String savingFilename;

    /**
     * loadingFilename is what loader result broadcasts are matched against; results for any other
     * name are dropped.
     */
    private boolean loading;
	private String loadingFilename;

    /**
     * Name of the last load that completed; onDestroy saves the map back under it. While it is
     * still "" the save in onDestroy returns at its empty-name guard.
     */
    String loadedFilename = "";
	/**
	 * A single slot, so if two loads are parked during one save, the later name replaces the
	 * earlier one.
	 */
	String pendingFilename = "";
	
	/**
	 * Holds an AudioCacheMap, or null after onDestroy. saveCache casts it in order to parcel it,
	 * and a finished load replaces the whole object.
	 */
	PlaybackCallback cache = new AudioCacheMap();
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private ItemListener listener;
	
	private final Handler handler = new Handler();

    /**
     * Each delegating method here and below checks for a null cache and returns an empty item, "",
     * false or Status.NONE, or does nothing.
     */
    @Override
    public final CacheItem getItem(String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getCacheFolder() {
        return cache != null ? cache.getCacheFolder() : "";
    }

    @Override
    public final void setItemListener(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String uriString, int progress) {
        if (cache != null) {
            cache.setProgress(uriString, progress);
        }
    }

    @Override
    public final void setStatus(String uriString, int progress, Status status) {
        if (cache != null) {
            cache.setStatus(uriString, progress, status);
        }
    }

    @Override
    public final void setStatus(String uriString, Status status) {
        if (cache != null) {
            cache.setStatus(uriString, status);
        }
    }

    @Override
    public final void setPath(String fromUri, String toPath) {
        if (cache != null) {
            cache.setPath(fromUri, toPath);
        }
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * Returns true when the file is already cached on disk or when the downloader service was
     * started. It returns false for a null cache, an empty key or no network, and in that case
     * sends no broadcast and changes no status. overwrite only decides whether the on-disk
     * shortcut below is tried.
     */
    public final boolean download(String uriString, boolean overwrite, final boolean autoplay) {
        // uriString identifies the sound and is the key into the cache
		if (cache == null || uriString == null || uriString.length() <= 0) {
			return false;
		}
		
		// If the item is marked cached but its file has been removed, exists() is false and
		// control falls through to a fresh download.
		if (!overwrite && cache.isCached(uriString)) {
			final String localPath = cache.getPath(uriString);

            // Check if the file indeed exists on the system and return, as there's no point in continuing
			File file = new File(localPath);
            if (file.exists()) {
                // First, need to update the status
                cache.setStatus(uriString, Status.READY);
                // Broadcast the file is already in cache
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.lanvirel.roosterringtones.sounds.extra.FROM_URI", uriString);
                broadcast.putExtra("com.lanvirel.roosterringtones.sounds.extra.TO_PATH", localPath);
                broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);
                sendBroadcast(broadcast);

                // Don't re-download
                return true;
            }
		}
		
		// Download only starts when NetworkPolicy.isAvailable() returns true; otherwise the item
		// keeps its current status.
		if (NetworkPolicy.isAvailable()) {
			cache.setStatus(uriString, Status.QUEUED);

            // Ensure the directory exists locally
            (new File(cache.getCacheFolder())).mkdirs();

            // Generate the destination path
            String localPath = cache.generatePath(uriString);
			// The path is stored on the item before the downloader starts, so getPath and the
			// DOWNLOADED handler find it later.
			cache.setPath(uriString, localPath);

            // Build the intent
            Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.lanvirel.roosterringtones.sounds.extra.FROM_URI", uriString);
			intent.putExtra("com.lanvirel.roosterringtones.sounds.extra.TO_PATH", cache.getPath(uriString));
			intent.putExtra("com.lanvirel.roosterringtones.sounds.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra(EXTRA_AUTOPLAY, autoplay);
			// The downloader is always told not to overwrite, whatever this method's overwrite
			// argument was.
			intent.putExtra("com.lanvirel.roosterringtones.sounds.extra.OVERWRITE", false);
			// Register text/html as unacceptable
			ArrayList<String> unacceptableMimeTypes =	new ArrayList<String>();
			unacceptableMimeTypes.add("text/html");
			// text/html is passed to the downloader as a type it is told not to accept.
			intent.putStringArrayListExtra("com.lanvirel.roosterringtones.sounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

            // Start the service
            startService(intent);
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * The FILE extra is empty and no EXTRA_ERROR_MESSAGE is added, so receivers learn only that
	 * some operation failed.
	 */
	final void sendError() {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.lanvirel.roosterringtones.sounds.extra.FILE", "");
		sendBroadcast(errorIntent);
	}
	
	final void sendStatusChange(String fromUri, Status status) {
		Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_STATUS_CHANGE);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum name, so a receiver can turn it back with Status.valueOf.
		statusIntent.putExtra("com.lanvirel.roosterringtones.sounds.extra.STATUS", status.name());
		statusIntent.putExtra("com.lanvirel.roosterringtones.sounds.extra.FILE", fromUri);
		sendBroadcast(statusIntent);
	}
	
	@Override
	public final boolean contains(String uriString) {
		return cache != null ? cache.contains(uriString) : false;
	}
	
	@Override
	public final boolean isCached(String uriString) {
		return cache != null ? cache.isCached(uriString) : false;
	}
	
	@Override
	public final Status getStatus(String uriString) {
		return cache != null ? cache.getStatus(uriString) : Status.NONE;
	}
	
	@Override
	public final String getPath(String uriString) {
		return cache != null ? cache.getPath(uriString) : "";
	}
	
	@Override
	public final String getFileName(String uriString) {
		return cache != null ? cache.getFileName(uriString) : "";
	}
	
	@Override
	public final String generatePath(String uriString) {
		return cache != null ? cache.generatePath(uriString) : "";
	}
	
	@Override
	public final void remove(String uriString, boolean deleteFile) {
		if (cache != null) {
			cache.remove(uriString, deleteFile);
		}
	}
	
	/**
	 * Marks the item QUEUED at the given progress; the screen's refresh task starts its download.
	 */
	public final void queue(String uriString, int progress) {
		if (cache != null) {
			cache.setStatus(uriString, progress, Status.QUEUED);
		}
	}
	
	final void saveCache(String filename) {
		// Ignores empty names and a repeat of the save in flight: calling saveCache("a.dat") twice
		// before the saver answers starts only one save.
		if (filename == null || filename.length() <= 0 || cache == null || filename.equals(this.savingFilename)) {
			return;
		}
		final Intent intent = new Intent(this, AudioCacheSaver.class);
		// The whole map is parcelled into the intent, so the saver works on the map as it stands
		// at this moment.
		intent.putExtra("com.lanvirel.roosterringtones.sounds.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Both flags are set before the service starts, so a loadCache call in the meantime
        // already gets parked.
        saving = true;
		savingFilename = filename;
		startService(intent);
	}
	
	final void loadCache(String filename) {
		// A second request for the filename that is already loading is dropped, the same way
		// saveCache drops repeats.
		if (filename == null || filename.length() <= 0 || cache == null || filename.equals(this.loadingFilename)) {
			return;
		}
		// A load asked for during a save waits as pending; the save's receiver starts it.
		if (saving) {
			// For example, loadCache("b.dat") during a save only records "b.dat"; the SAVED,
			// CANCELLED or ERROR branch of the saver receiver then calls loadCache("b.dat").
			pendingFilename = filename;
			return;
		}
		final Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, filename);
        loading = true;
		loadingFilename = filename;
		startService(intent);
		// Clear the pending cache if the filenames are the same
		if (filename.equals(pendingFilename)) {
			pendingFilename = "";
		}
	}
	
	/**
	 * filename is the cache key, which onStartCommand takes from the FROM_URI extra. It returns
	 * false only for a null cache, an empty key or a key that is not cached. Otherwise it returns
	 * true right away, even while the file deletion is still running, and the outcome arrives as a
	 * DELETED or ERROR broadcast.
	 */
	public final boolean delete(final String filename) {
		if (cache == null || filename == null || filename.length() <= 0) {
			return false;
		}
		
		// Check first that the file is indeed in cache
		if (cache.isCached(filename)) {
			// Retrieve the path to the local file
			final String path = cache.getPath(filename);
			
			// Check it's indeed valid (shouldn't be null as the file is in cache)
			if (path == null || path.length() <= 0) {
				// With no stored path the item is left as it is, yet the call still reports
				// success.
				return true;
			}
			
			/* This time, unlike download, the job is entirely done inside the service
			 * There's no downloader or anything, so we need to do the change manually here
			 */
			
			// If the file doesn't exist, simply reset the item as if the deletion succeeded
			if (!(new File(path)).exists()) {
				// The item is reset directly; no DELETED broadcast is sent on this branch, only
				// the status-change relay fires.
				cache.setDownloaded(filename, false);
				cache.setStatus(filename, Status.READY);
			}
			else {
				// The callback gets the outcome of deleting path. On success it resets the item
				// the same way as the missing-file branch and also broadcasts DELETED with the old
				// path.
				FileDeleteTask task = new FileDeleteTask(new DeleteCallback() {
                    @Override
					public void onResult(boolean success) {
						if (success) {
							// First, erase the downloaded flag from the CacheItem
							cache.setDownloaded(filename, false);
							cache.setStatus(filename, Status.READY);
                            // Broadcast it on the system
                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_DELETED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.lanvirel.roosterringtones.sounds.extra.FROM_URI", filename);
                            intent.putExtra("com.lanvirel.roosterringtones.sounds.extra.TO_PATH", path);
                            sendBroadcast(intent);
                        }
						else {
							// Send an error with a localized string
							final String msg = getString(R.string.unable_to_delete_file, path);
                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_ERROR);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra(EXTRA_ERROR_MESSAGE, msg);
                            intent.putExtra("com.lanvirel.roosterringtones.sounds.extra.FILE", filename);
                            sendBroadcast(intent);
                        }
					}
				});
				task.execute(new String[]{path});
			}
		}
		else {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Used only by the saver and loader receivers; download cancellations only change the item
	 * status.
	 */
	final void sendCancelled(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder built around this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
        // Attach the listener when the service starts
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // The relay turns each status change into a STATUS_CHANGE broadcast and also passes it to
        // the external listener, if one is set.
        cache.setItemListener(new ItemListener() {
            @Override
            public void onStatusChanged(String fromUri, Status status) {
                sendStatusChange(fromUri, status);
                if (listener != null) {
                    listener.onStatusChanged(fromUri, status);
                }
            }
        });

        // Each receiver is built and registered only while its field is null; onDestroy
        // unregisters it and nulls the field again.
        if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanvirel.roosterringtones.sounds.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.lanvirel.roosterringtones.sounds.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.lanvirel.roosterringtones.sounds.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.lanvirel.roosterringtones.sounds.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			registerPrivateReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanvirel.roosterringtones.sounds.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.lanvirel.roosterringtones.sounds.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.lanvirel.roosterringtones.sounds.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			registerPrivateReceiver(saverReceiver, filter);
            // Save and load state is reset together with its receiver, so no stale in-flight name
            // blocks the first request.
            saving = false;
			savingFilename = "";
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanvirel.roosterringtones.sounds.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.lanvirel.roosterringtones.sounds.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.lanvirel.roosterringtones.sounds.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			registerPrivateReceiver(loaderReceiver, filter);
            loading = false;
			loadingFilename = "";
		}
	}

	private void registerPrivateReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// The overload that takes the RECEIVER_NOT_EXPORTED flag exists only from TIRAMISU on;
		// with this flag, broadcasts from other apps do not reach these receivers.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
        // Receivers are removed first, so no result broadcast can touch the cache after it is
        // nulled below.
        if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
            saving = false;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
            loading = false;
			loadingFilename = "";
		}

		// Runs after the saving flags were reset above, so an earlier save with the same name in
		// flight does not block this final save.
		saveCache(loadedFilename);

		// On destroy, un-attach the listener
		if (cache != null) {
			// The listener is detached so the map no longer calls back into this destroyed
			// service.
			cache.setItemListener(null);
		}
		
		// From here on, delegating methods return their fallbacks, and download, delete, saveCache
		// and loadCache return at their null-cache guards.
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals(ACTION_START)) {
			// Nothing to do
		}
		else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0) {
				// Example: a SAVE_CACHE intent with no extra saves to LOCAL_AUDIO_CACHE_FILENAME.
				filename = LOCAL_AUDIO_CACHE_FILENAME;
			}
			saveCache(filename);
		}
		else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0) {
				filename = LOCAL_AUDIO_CACHE_FILENAME;
			}
			loadCache(filename);
		}
		else if (action.equals(ACTION_SET_ITEM)) {
			// Not handled
		}
		else if (action.equals(ACTION_DOWNLOAD)) {
			final String fromUri = intent.getStringExtra("com.lanvirel.roosterringtones.sounds.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.lanvirel.roosterringtones.sounds.extra.OVERWRITE",
                    false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			// The boolean result is ignored, so a request with an empty URI or no network ends
			// silently.
			download(fromUri, overwrite, autoplay);
		}
		else if (action.equals(ACTION_DELETE)) {
			final String fromUri = intent.getStringExtra("com.lanvirel.roosterringtones.sounds.extra.FROM_URI");
			delete(fromUri);
		}
		
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// unless new start intents are pending.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all of them
		// had unbound.
		return true;
	}

    /**
     * Receives the results of loading a previously saved audio cache
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lanvirel.roosterringtones.sounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Did we finish loading the cache file?
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only a result for the load in flight is used; results for other names leave the
                // state untouched.
                if (filename != null && filename.equals(loadingFilename)) {
                    // Remember the filename of the loaded cache
                    loadedFilename = filename;
                    // The loaded map replaces the current one, and the relay is attached to the
                    // new object below so status changes keep flowing.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.lanvirel.roosterringtones.sounds.extra.AUDIO_CACHE");
                    // Clear the pending cache if the filenames are the same as we've just loaded it
                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }
                    cache.setItemListener(new ItemListener() {
                        @Override
                        public void onStatusChanged(String fromUri, Status status) {
                            sendStatusChange(fromUri, status);
                            if (listener != null) {
                                listener.onStatusChanged(fromUri, status);
                            }
                        }
                    });
                    // Send a broadcast so that the files can display themselves
                    Intent loadBroadcast = new Intent();
                    loadBroadcast.setAction(BROADCAST_LOADED);
                    loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    loadBroadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(loadBroadcast);
                    // Loading is done
                    loading = false;
                    loadingFilename = "";
                }
            }
            else if ("com.lanvirel.roosterringtones.sounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    sendCancelled(filename);
                    loading = false;
                    loadingFilename = "";
                }
            }
            else if ("com.lanvirel.roosterringtones.sounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    sendError();
                    loading = false;
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Receives the results of saving the audio cache to disk
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lanvirel.roosterringtones.sounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Did we finish saving the cache file?
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Results for a name other than the save in flight are ignored.
                if (filename != null && filename.equals(savingFilename)) {
                    // Broadcast the event
                    Intent saveBroadcast = new Intent();
                    saveBroadcast.setAction(BROADCAST_SAVED);
                    saveBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    saveBroadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(saveBroadcast);
                    // Allow saving again after the saving is done
                    saving = false;
                    savingFilename = "";
                    // Launch the pending cache, if we're in queue
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.lanvirel.roosterringtones.sounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    sendCancelled(filename);
                    saving = false;
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.lanvirel.roosterringtones.sounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    sendError();
                    saving = false;
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Listens to download events
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Downloading
            if ("com.lanvirel.roosterringtones.sounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.lanvirel.roosterringtones.sounds.extra.FROM_URI");
                // Every download branch requires the URI to be in the current map, so results for
                // items that are not in it are dropped.
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("com.lanvirel.roosterringtones.sounds.extra.TO_PATH");
                    // The helper's progress is re-broadcast under this service's action along with
                    // its TO_PATH.
                    cache.setStatus(fromUri, Status.DOWNLOADING);
                    // Broadcast it to the system
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_DOWNLOADING);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.lanvirel.roosterringtones.sounds.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.lanvirel.roosterringtones.sounds.extra.TO_PATH", toPath);
                    sendBroadcast(broadcast);
                }
            }
            // Downloaded
            if ("com.lanvirel.roosterringtones.sounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.lanvirel.roosterringtones.sounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("com.lanvirel.roosterringtones.sounds.extra.TO_PATH");
                    // The downloaded flag is set before the status, so by the time the status
                    // changes the item already reads as downloaded.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, Status.DOWNLOADED);
                    // Broadcast it to the system
                    final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_DOWNLOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.lanvirel.roosterringtones.sounds.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.lanvirel.roosterringtones.sounds.extra.TO_PATH", toPath);
                    broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);
                    sendBroadcast(broadcast);
                }
            }
            // Cancelled
            else if ("com.lanvirel.roosterringtones.sounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.lanvirel.roosterringtones.sounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    // A cancelled download only changes the status; the relay sends the resulting
                    // STATUS_CHANGE broadcast.
                    cache.setStatus(fromUri, Status.CANCELLED);
                }
            }
            // Error
            else if ("com.lanvirel.roosterringtones.sounds.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.lanvirel.roosterringtones.sounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    cache.setStatus(fromUri, Status.ERROR);
                    final String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // Pass the error message on if there is one
                    if (error != null && error.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ERROR);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_ERROR_MESSAGE, error);
                        broadcast.putExtra("com.lanvirel.roosterringtones.sounds.extra.FILE", fromUri);
                        sendBroadcast(broadcast);
                    }
                    else {
                        sendError();
                    }
                }
            }
        }
    }
}
