/*
 * Keeps a map of audio items keyed by source URI, starts their downloads through FileDownloader,
 * and has the map written and read by the AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
 * services. Those services report back through local broadcasts. Four inner receivers, registered
 * in onCreate, turn those reports into changes to cacheMap, the pendingUrls set and the
 * activeDownloads count, and send AudioCache.* broadcasts of their own. A static registry maps
 * cache file names to maps, so a map can be handed to the saver by name and adopted again when a
 * file becomes current. The service stays foreground while activeDownloads is above zero. When the
 * count falls back to zero, the map is saved if lastChangeTime is newer than lastSaveTime.
 */
package xyz.fenbetra;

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

public class AudioCacheService extends Service implements CacheController {

	/**
	 * Static, so it outlives any one service instance. It stays null until the first registerMap
	 * call, and until then getMap returns null. onDestroy detaches listeners from its maps but
	 * keeps the entries.
	 */
	private static Map<String,AudioCacheMap> cacheRegistry = null;

	/**
	 * With a live service the save check runs at once. Otherwise the service is started with
	 * SAVE_CACHE and ONLY_IF_CHANGED, so onStartCommand saves only when hasChanged is true. With
	 * no FILENAME extra it saves under currentFilename. A null context does nothing.
	 */
	static void requestSave(Context context, AudioCacheService service) {
		if (context == null)
			return;
		if (service != null)
			service.saveIfChanged();
		else {
			Intent intent = new Intent("xyz.fenbetra.AudioCache.action.SAVE_CACHE",
				null,context.getApplicationContext(),AudioCacheService.class);
			intent.putExtra("xyz.fenbetra.extra.ONLY_IF_CHANGED",true);
			context.startService(intent);
		}
	}

	/**
	 * A null or empty name is ignored. A null map removes the entry for that name, and a second
	 * map for the same name replaces the first.
	 */
	public static void registerMap(String filename, AudioCacheMap map) {
		if (filename == null || filename.length() <= 0)
			return;
		if (cacheRegistry == null)
			cacheRegistry = new ConcurrentHashMap<>();
		if (cacheRegistry == null)
			return;
		if (map != null)
			cacheRegistry.put(filename,map);
		else
			cacheRegistry.remove(filename);
	}

	/**
	 * Returns null for a null or empty name, and also before any map has been registered.
	 */
	public static AudioCacheMap getMap(String filename) {
		if (filename != null && filename.length() > 0 && cacheRegistry != null)
			return cacheRegistry.get(filename);
		return null;
	}

	/**
	 * Saves the current map under currentFilename only when a change is newer than the last save.
	 * Example: lastChangeTime 5000 and lastSaveTime 4000 leads to a save. lastSaveTime moves only
	 * when the SAVED broadcast arrives, so a repeat call before then still sees a change, but
	 * startSaver drops it because savingFilename already holds the name.
	 */
	private void saveIfChanged() {
		if (hasChanged()) {
			startSaver(currentFilename,cacheMap);
		}
	}

	/**
	 * Flags the name in the private "AudioCacheService" preferences under "notfound_" plus the
	 * name. checkAndLoad reads the flag and then skips that file. apply() writes in the
	 * background.
	 */
	static private void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0)
			return;
		SharedPreferences prefs =
			context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putBoolean("notfound_" + filename,true);
		editor.apply();
	}

	/**
	 * Null or empty names and null maps are ignored.
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		if (filename == null || filename.length() <= 0)
			return;
		if  (map == null)
			return;
		// Only one save is tracked at a time. A second request for the name being saved is dropped
		// until the saver's SAVED, CANCELLED or ERROR broadcast clears savingFilename.
		if (filename.equals(savingFilename))
			return;
		Intent intent = new Intent(this,AudioCacheSaver.class);
		// The map is registered under the name before the saver starts, so the registry holds the
		// very map being written under that name.
		AudioCacheService.registerMap(filename,map);
		intent.putExtra("xyz.fenbetra.extra.FILENAME",filename);
		savingFilename = filename;
		ContextCompat.startForegroundService(this,intent);
	}

	/**
	 * Used for both loader and saver cancellations, and carries only the file name.
	 */
	final void sendCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("xyz.fenbetra.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("xyz.fenbetra.extra.FILENAME",filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A map already registered under the name is reused and bound to this service's listeners.
	 * Otherwise a fresh map is registered and filled by an asynchronous load. With merge set, the
	 * entries of the previous current map are folded into the reused or fresh one.
	 */
	private void setCurrent(String filename, boolean merge) {
		AudioCacheMap registeredMap = AudioCacheService.getMap(filename);
		if (registeredMap == null) {
			// The old map is kept aside before being replaced, so that with merge set its entries
			// can be folded into the fresh map.
			AudioCacheMap previousMap = cacheMap;
			cacheMap = new AudioCacheMap(deleteListener);
			if (merge)
				cacheMap.merge(previousMap);
			cacheMap.statusListener = statusCallback;
			AudioCacheService.registerMap(filename,cacheMap);
			// The load is asynchronous. When its LOADED broadcast arrives for the current name,
			// the loader receiver calls setCurrent(filename, true) again, and that call takes the
			// registered-map branch below.
			loadFile(filename);
		}
		else {
			registeredMap.deleteListener = deleteListener;
			registeredMap.statusListener = statusCallback;
			// Skipped when the registered map is already current, so a map is never merged into
			// itself.
			if (merge && cacheMap != null && registeredMap != cacheMap)
				registeredMap.merge(cacheMap);
			cacheMap = registeredMap;
		}
		// Set last in both branches, after the map it names is in place.
		currentFilename = filename;
	}

	final void sendDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("xyz.fenbetra.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("xyz.fenbetra.extra.FROM_URI",fromUri);
		intent.putExtra("xyz.fenbetra.extra.TO_PATH",toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Strictly greater. Both times start at 0, so a new service reports no change until
	 * statusCallback or a merge load sets lastChangeTime.
	 */
	private boolean hasChanged() {
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Built once and reused. Each PROGRESS update changes only the text and the progress bar on
	 * this same builder. The "audio_cache" channel id matches the channel that onCreate creates on
	 * Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			String title = getString(R.string.status_downloading);
			String channel = "audio_cache";
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),channel)
				.setContentTitle(title).setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * URIs whose downloads are counted in activeDownloads. It is created on demand by addPending,
	 * and every removal path sets it back to null once it is empty, so null means nothing is
	 * pending.
	 */
	private Set<String> pendingUrls;
	/**
	 * Outside listener. statusCallback forwards each status change to it when it is non-null.
	 */
	private CacheController.StatusListener statusListener;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Given to every map that this service creates or adopts. A successful delete sends DELETED,
	 * and a failed one sends ERROR with a message that names the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener =
		new AudioCacheMap.DeleteListener() {
			@Override
			public final void onDeleteResult(String fromUri, String toPath, boolean success)
			{
				if (success)
					AudioCacheService.this.sendDeleted(fromUri,toPath);
				else {
					String message = AudioCacheService.this.getString(
						R.string.unable_to_delete_file,toPath);
					AudioCacheService.this.sendErrorMessage(fromUri,message);
				}
			}
		};

	/**
	 * An event is handled for the current map when its AUDIO_CACHE_FILENAME extra equals
	 * currentFilename, or when the current map already has the URI. downloadWithOptions fills that
	 * extra from currentFilename at start, so a download begun under an earlier file is still
	 * tracked if its URI is in the present map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("xyz.fenbetra.extra.AUDIO_CACHE_FILENAME");
			// False when the extra is missing, so such events depend on hasItem alone.
			boolean isCurrentAudioCache = (filename != null && filename.equals(currentFilename));
			if ("xyz.fenbetra.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("xyz.fenbetra.extra.FROM_URI");
				// DOWNLOADING also counts in a download started elsewhere for a known URI and adds
				// it to the pending set, so it is counted out when it finishes.
				if (fromUri != null && fromUri.length() > 0 && (isCurrentAudioCache || cacheMap.hasItem(fromUri))) {
					String toPath = intent.getStringExtra("xyz.fenbetra.extra.TO_PATH");
					cacheMap.setStatus(fromUri,CacheItem.Status.DOWNLOADING);
					// Counted only if not already pending. A download started by
					// downloadWithOptions is already counted and pending, so its DOWNLOADING
					// broadcast leaves the count at 1, and repeated DOWNLOADING broadcasts for one
					// URI count it once.
					if (!isPending(fromUri))
						activeDownloads++;
					addPending(fromUri);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("xyz.fenbetra.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("xyz.fenbetra.extra.FROM_URI",fromUri);
					downloadingIntent.putExtra("xyz.fenbetra.extra.TO_PATH",toPath);
					broadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			if ("xyz.fenbetra.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("xyz.fenbetra.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrentAudioCache || cacheMap.hasItem(fromUri))) {
					String toPath = intent.getStringExtra("xyz.fenbetra.extra.TO_PATH");
					// The downloaded flag marks the file as kept in the map, separately from the
					// status.
					cacheMap.setDownloaded(fromUri,true);
					cacheMap.setStatus(fromUri,CacheItem.Status.DOWNLOADED);
					// Cancellation of the PendingIntent is ignored. For a URI the current map
					// knows, the updater receiver skips autoplay, so it fires once.
					if (intent.getBooleanExtra("xyz.fenbetra.extra.AUTOPLAY",false)) {
						PendingIntent autoplayIntent =
							intent.getParcelableExtra("xyz.fenbetra.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException exc) { }
						}
					}
					// Worked out before the URI leaves the pending set, since isPending is false
					// after removal. For the current file the count drops even when the URI was
					// not pending.
					boolean decrement = (isCurrentAudioCache || isPending(fromUri));
					if (pendingUrls != null) {
						pendingUrls.remove(fromUri);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}
					sendDownloaded(fromUri,toPath);
					if (decrement) {
						activeDownloads--;
						// When the count reaches zero, it is clamped to 0, the map is saved if
						// changed, and the foreground state ends with its notification removed.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				if (!isCurrentAudioCache) {
					// Record the download in the cache file it was started for
					String toPath = intent.getStringExtra("xyz.fenbetra.extra.TO_PATH");
					// A missing file name, URI or path means no update is started. This path runs
					// even when the block above already handled the URI because the current map
					// has it.
					if (filename != null && !filename.isEmpty() &&
						fromUri != null && !fromUri.isEmpty() &&
						toPath != null && !toPath.isEmpty()) {
						// All the downloader extras are copied, including AUTOPLAY and
						// AUTOPLAY_INTENT, so the updater's SAVED broadcast can carry them back to
						// AudioCacheUpdaterReceiver.
						Intent setDownloadedIntent =
							new Intent("xyz.fenbetra.AudioCacheUpdater.action.SET_DOWNLOADED",
									   null,getApplicationContext(),AudioCacheUpdater.class);
						if (intent != null)
							setDownloadedIntent.putExtras(intent.getExtras());
						setDownloadedIntent.putExtra("xyz.fenbetra.extra.AUDIO_CACHE_FILENAME",filename);
						setDownloadedIntent.putExtra("xyz.fenbetra.extra.KEY",fromUri);
						setDownloadedIntent.putExtra("xyz.fenbetra.extra.PATH",toPath);
						ContextCompat.startForegroundService(AudioCacheService.this,setDownloadedIntent);
					}
				}
			}
			// Progress is shown only in the notification. No broadcast is sent and the map is not
			// changed.
			if ("xyz.fenbetra.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("xyz.fenbetra.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrentAudioCache || cacheMap.hasItem(fromUri))) {
					long progress =
						intent.getLongExtra("xyz.fenbetra.extra.PROGRESS_BYTES",0);
					long size =
						intent.getLongExtra("xyz.fenbetra.extra.TOTAL_BYTES",0);
					String fileDownloaded = "";
					String toPath = intent.getStringExtra("xyz.fenbetra.extra.TO_PATH");
					if (toPath != null) {
						fileDownloaded = toPath;
						// Keeps only the part after the last '/', or after the last '\\' when
						// there is no '/'. Example: "/data/cache/a1.mp3" has its last '/' at index
						// 11, so the text becomes "a1.mp3".
						int n = fileDownloaded.lastIndexOf('/');
						if (n < 0)
							n = fileDownloaded.lastIndexOf('\\');
						if (n >= 0)
							fileDownloaded = fileDownloaded.substring(n + 1);
					}
					// Missing byte extras default to 0. Both values are cast to int for the
					// progress bar.
					Notification notification = getNotificationBuilder()
						.setContentText(fileDownloaded)
						.setProgress((int) size,(int) progress,false).build();
					// Uses the same id as the startForeground call in downloadWithOptions, so it
					// replaces the foreground notification rather than posting a second one.
					notificationManager.notify(R.id.audio_download_notification,notification);
				}
			}
			// The status is always set to CANCELLED, but the count and pending set change only for
			// current-file or pending URIs.
			if ("xyz.fenbetra.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("xyz.fenbetra.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrentAudioCache || cacheMap.hasItem(fromUri))) {
					cacheMap.setStatus(fromUri,CacheItem.Status.CANCELLED);
					if (isCurrentAudioCache || isPending(fromUri)) {
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			// Sends a broadcast carrying the downloader's message when there is one, and the
			// generic sendError broadcast otherwise. The count is then handled as for a cancel.
			if ("xyz.fenbetra.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("xyz.fenbetra.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrentAudioCache || cacheMap.hasItem(fromUri))) {
					cacheMap.setStatus(fromUri,CacheItem.Status.ERROR);
					String errorMessage = intent.getStringExtra("xyz.fenbetra.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						// The message is passed on in the ERROR_MESSAGE extra
						Intent errorIntent = new Intent();
						errorIntent.setAction("xyz.fenbetra.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("xyz.fenbetra.extra.ERROR_MESSAGE",errorMessage);
						errorIntent.putExtra("xyz.fenbetra.extra.FROM_URI",fromUri);
						broadcastManager.sendBroadcast(errorIntent);
					}
					else
						sendError();
					if (isCurrentAudioCache || isPending(fromUri)) {
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * A set, so adding a URI that is already pending has no effect.
	 */
	private void addPending(String fromUri) {
		if (pendingUrls == null)
			pendingUrls = new ArraySet<String>();
		pendingUrls.add(fromUri);
	}

	final void sendDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("xyz.fenbetra.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("xyz.fenbetra.extra.FROM_URI",fromUri);
		intent.putExtra("xyz.fenbetra.extra.TO_PATH",toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * False for a null URI or when nothing is pending.
	 */
	final boolean isPending(String fromUri) {
		return (pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri));
	}

	/**
	 * Returns -1 once onDestroy has set cacheMap to null.
	 */
	@Override
	public final int getProgress(String fromUri) {
		if (cacheMap != null)
			return cacheMap.getProgress(fromUri);
		return -1;
	}

	public final void setProgress(String fromUri, int progress) {
		if (cacheMap != null)
			cacheMap.setProgress(fromUri,progress);
	}

	@Override
	public final CacheItem.Status getStatus(String fromUri) {
		if (cacheMap != null)
			return cacheMap.getStatus(fromUri);
		return CacheItem.Status.NONE;
	}

	public final void setStatus(String fromUri, CacheItem.Status status) {
		if (cacheMap != null)
			cacheMap.setStatus(fromUri,status);
	}

	/**
	 * "Keep" maps onto the map's downloaded flag, the same flag a finished download sets.
	 */
	public final void setKeep(String fromUri, boolean keep) {
		if (cacheMap != null)
			cacheMap.setDownloaded(fromUri,keep);
	}

	/**
	 * Never overwrites and passes no autoplay PendingIntent.
	 */
	public final boolean download(String fromUri, boolean autoplay) {
		return downloadWithOptions(fromUri,false,autoplay,null);
	}

	/**
	 * A URI already pending returns true without being counted again. Only a download that is
	 * started raises the count and makes the service foreground.
	 */
	public final boolean downloadWithOptions(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(fromUri))
			return true;

		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			// A file the map marks downloaded and that still exists is not fetched again. Its
			// status becomes READY, ALREADY_IN_CACHE is sent with its path, and the count does not
			// change. If the file is gone, the code falls through and downloads it again.
			if (!overwrite && cacheMap.isDownloaded(fromUri)) {
				String filePath = cacheMap.getFilePath(fromUri);
				if (new File(filePath).exists()) {
					cacheMap.setStatus(fromUri,CacheItem.Status.READY);
					Intent intent = new Intent();
					intent.setAction("xyz.fenbetra.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("xyz.fenbetra.extra.FROM_URI",fromUri);
					intent.putExtra("xyz.fenbetra.extra.TO_PATH",filePath);
					broadcastManager.sendBroadcast(intent);
					return true;
				}
			}
			// Without a network, or with a null or empty URI, the method returns false and sends
			// no broadcast.
			if (NetworkChecker.isAvailable()) {
				Notification notification = getNotificationBuilder()
					.setContentText("").build();
				// The count rises before startForeground, and the notification has empty text
				// until the first PROGRESS update.
				activeDownloads++;

				startForeground(R.id.audio_download_notification,notification);
				cacheMap.setStatus(fromUri,CacheItem.Status.QUEUED);
				// The result of mkdirs is ignored, including when the directory already exists.
				new File(cacheMap.getDirectory()).mkdirs();
				// The file name is stored in the map before getFilePath is called, so TO_PATH
				// points at the new name.
				String filename = cacheMap.makeFileName(fromUri);
				cacheMap.setFileName(fromUri,filename);
				Intent intent = new Intent(this,FileDownloader.class);
				intent.putExtra("xyz.fenbetra.extra.FROM_URI",fromUri);
				intent.putExtra("xyz.fenbetra.extra.TO_PATH",cacheMap.getFilePath(fromUri));
				intent.putExtra("xyz.fenbetra.extra.ACCEPT_HEADER","audio/*");
				intent.putExtra("xyz.fenbetra.extra.AUTOPLAY",autoplay);
				// Records which cache file the download belongs to, so the downloader receiver can
				// match its broadcasts even after setCurrentFile switches files.
				intent.putExtra("xyz.fenbetra.extra.AUDIO_CACHE_FILENAME",currentFilename);
				intent.putExtra("xyz.fenbetra.extra.TIMESTAMP",System.currentTimeMillis());
				if (autoplayIntent != null)
					intent.putExtra("xyz.fenbetra.extra.AUTOPLAY_INTENT",autoplayIntent);
				intent.putExtra("xyz.fenbetra.extra.OVERWRITE",false);
				ArrayList<String> unacceptable = new ArrayList<>();
				unacceptable.add("text/html");
				intent.putStringArrayListExtra("xyz.fenbetra.extra.UNACCEPTABLE_MIME_TYPES",unacceptable);
				AudioCacheService.this.startService(intent);
				addPending(fromUri);
				return true;
			}
		}
		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING items can be cancelled. Counts and status change later, when
	 * FileDownloader answers with its CANCELLED broadcast.
	 */
	public final void cancelDownload(String fromUri) {
		if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
			return;
		CacheItem.Status status = cacheMap.getStatus(fromUri);
		if (status != CacheItem.Status.QUEUED &&
			status != CacheItem.Status.DOWNLOADING)
			return;

		// Cancel the queued or running download
		Intent intent = new Intent("xyz.fenbetra.FileDownloader.action.CANCEL",
								   null,getApplicationContext(),FileDownloader.class);
		intent.putExtra("xyz.fenbetra.extra.FROM_URI",fromUri);
		intent.putExtra("xyz.fenbetra.extra.TIMESTAMP",System.currentTimeMillis());
		intent.putExtra("xyz.fenbetra.extra.AUDIO_CACHE_FILENAME",currentFilename);
		AudioCacheService.this.startService(intent);
		return;
	}

	/**
	 * Returns false with no map, an empty URI, no network, or an item that is not downloaded.
	 */
	public final boolean deleteCachedFile(final String fromUri) {
		if (cacheMap == null || fromUri == null || fromUri.length() <= 0 ||
			!NetworkChecker.isAvailable() || !cacheMap.isDownloaded(fromUri))
			return false;
		final String deleteFilePath = cacheMap.getFilePath(fromUri);
		// An empty stored path counts as done, and the map is left unchanged.
		if (deleteFilePath == null || deleteFilePath.length() <= 0)
			return true;
		// A file that is already gone only has its flags reset. No DELETED broadcast is sent.
		if (!new File(deleteFilePath).exists()) {
			cacheMap.setDownloaded(fromUri,false);
			cacheMap.setStatus(fromUri,CacheItem.Status.READY);
			return true;
		}

		// Delete the downloaded file in the background
		new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
			@Override
			public final void onComplete(boolean deleted) {
				if (deleted) {
					cacheMap.setDownloaded(fromUri,false);
					cacheMap.setStatus(fromUri,CacheItem.Status.READY);
					sendDeleted(fromUri,deleteFilePath);
				}
				else {
					String message = getString(R.string.unable_to_delete_file,deleteFilePath);
					sendErrorMessage(fromUri,message);
				}
			}
		}).execute(new String[] { deleteFilePath });
		// Returns before the background delete finishes. The result arrives through the callback
		// as DELETED or ERROR.
		return true;
	}

	/**
	 * Handles two kinds of load. Merge loads come from checkAndLoad with MERGE_AND_DELETE set, and
	 * plain loads come from loadFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("xyz.fenbetra.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("xyz.fenbetra.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete =
						intent.getBooleanExtra("xyz.fenbetra.extra.MERGE_AND_DELETE",false);
					// A merge happens only for a name other than the current one that has a map in
					// the registry. Otherwise nothing changes and no broadcast is sent.
					if (mergeAndDelete) {
						boolean merged = false;
						if (filename != null && filename.length() > 0 &&
							!filename.equals(currentFilename)) {
							AudioCacheMap oldMap = AudioCacheService.getMap(filename);
							if (oldMap != null) {
								// Merge the loaded map into the current one and drop its file
								oldMap.deleteListener = deleteListener;
								oldMap.statusListener = statusCallback;
								// The current map's entries go into the loaded map, and the loaded
								// map becomes current.
								if (oldMap != cacheMap && cacheMap != null)
									oldMap.merge(cacheMap);
								cacheMap = oldMap;
								// Re-registers the merged map under the current name, so the
								// current name's registry entry holds the merged map.
								AudioCacheService.registerMap(currentFilename,cacheMap);
								// The other file is deleted in the background with the result
								// ignored. It is then flagged as not found and dropped from the
								// registry, so checkAndLoad will not load it again.
								File file = getFileStreamPath(filename);
								String deleteFilePath = file.getAbsolutePath();
								if (file.exists()) {
									new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
										@Override
										public final void onComplete(boolean deleted) {
										}
									}).execute(new String[] { deleteFilePath });
								}
								AudioCacheService.markNotFound(AudioCacheService.this,filename);
								if (filename != null && filename.length() > 0 &&
									AudioCacheService.cacheRegistry != null) {
									AudioCacheService.cacheRegistry.remove(filename);
								}
								merged = true;
							}
						}
						if (merged) {
							// Marks a change so the next saveIfChanged writes the merged map under
							// the current name.
							lastChangeTime = System.currentTimeMillis();
							sendLoaded(filename);
						}
					}
					else {
						// A plain load is applied only if its name is still current. setCurrent
						// with merge adopts the registered map and folds in entries gathered while
						// loading.
						if (filename.equals(currentFilename)) {
							setCurrent(filename,true);
							if (filename.equals(queuedFilename))
								queuedFilename = "";
							lastChangeTime = System.currentTimeMillis();
							sendLoaded(filename);
							// Clears the in-progress name, so loadFile accepts this name again.
							loadingFilename = "";
						}
					}
				}
			}
			// Matched only against the file being loaded, so cancels for other names are ignored.
			if ("xyz.fenbetra.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("xyz.fenbetra.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					sendCancelled(filename);
					loadingFilename = "";
				}
			}
			// For a merge load, a missing file is flagged so checkAndLoad skips it from then on.
			// For a plain load of the loading file, a generic error is sent.
			if ("xyz.fenbetra.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("xyz.fenbetra.extra.FILENAME");
				boolean mergeAndDelete =
					intent.getBooleanExtra("xyz.fenbetra.extra.MERGE_AND_DELETE",false);
				if (mergeAndDelete) {
					AudioCacheService.markNotFound(AudioCacheService.this,filename);
				}
				else {
					if (filename != null && filename.equals(loadingFilename)) {
						sendError();
						loadingFilename = "";
					}
				}
			}
			// Errors from merge loads are ignored. Only the file being plainly loaded sends ERROR.
			if ("xyz.fenbetra.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("xyz.fenbetra.extra.FILENAME");
				boolean mergeAndDelete =
					intent.getBooleanExtra("xyz.fenbetra.extra.MERGE_AND_DELETE",false);
				if (!mergeAndDelete) {
					if (filename != null && filename.equals(loadingFilename)) {
						sendError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Results are matched against savingFilename. SAVED, CANCELLED and ERROR each clear it and
	 * then start the queued load, if one is set.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("xyz.fenbetra.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("xyz.fenbetra.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Only a successful save moves lastSaveTime. After a cancel or error,
					// hasChanged stays true and the next saveIfChanged tries again.
					lastSaveTime = System.currentTimeMillis();
					Intent noticeIntent = new Intent();
					noticeIntent.setAction("xyz.fenbetra.AudioCache.broadcast.SAVED");
					noticeIntent.addCategory(Intent.CATEGORY_DEFAULT);
					noticeIntent.putExtra("xyz.fenbetra.extra.FILENAME",filename);
					broadcastManager.sendBroadcast(noticeIntent);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			if ("xyz.fenbetra.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("xyz.fenbetra.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					sendCancelled(filename);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			if ("xyz.fenbetra.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("xyz.fenbetra.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					sendError();
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results of the SET_DOWNLOADED updates that the downloader receiver starts for
	 * downloads belonging to a cache file that is not current.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("xyz.fenbetra.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("xyz.fenbetra.extra.KEY");
				if (key != null && key.length() > 0) {
					String toPath = intent.getStringExtra("xyz.fenbetra.extra.PATH");
					// A URI the current map knows had its autoplay and DOWNLOADED from the downloader
					// receiver already.
					boolean reported = cacheMap.hasItem(key);
					// Autoplay fires here only for URIs the current map lacks, since the
					// downloader receiver already fired it for known URIs.
					if (intent.getBooleanExtra("xyz.fenbetra.extra.AUTOPLAY",false) && !reported) {
						PendingIntent autoplayIntent =
							intent.getParcelableExtra("xyz.fenbetra.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException exc) { }
						}
					}
					// The URI is no longer pending here when the downloader receiver removed it.
					if (isPending(key)) {
						// A URI that is still pending here was started under an earlier current
						// file and skipped by the downloader receiver. Example: download under
						// a.cache, switch to b.cache, and the URI stays pending until this SAVED
						// broadcast sends DOWNLOADED and counts it out.
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						sendDownloaded(key,toPath);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else if (!reported)
						sendDownloaded(key,toPath);
				}
			}
			// A cancelled or failed update counts a pending key out, with no broadcast.
			if ("xyz.fenbetra.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("xyz.fenbetra.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			if ("xyz.fenbetra.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("xyz.fenbetra.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Tells clients that a file is loaded or merged, giving its name.
	 */
	final void sendLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("xyz.fenbetra.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("xyz.fenbetra.extra.FILENAME",filename);
		AudioCacheService.this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A generic error with an empty FILE extra, used for load, save and download failures that
	 * have no message.
	 */
	final void sendError() {
		Intent intent = new Intent();
		intent.setAction("xyz.fenbetra.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("xyz.fenbetra.extra.FILE","");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Unlike sendError, this carries the URI in FROM_URI and the text in ERROR_MESSAGE.
	 */
	final void sendErrorMessage(String fromUri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("xyz.fenbetra.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("xyz.fenbetra.extra.ERROR_MESSAGE",errorMessage);
		intent.putExtra("xyz.fenbetra.extra.FROM_URI",fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Each accessor below falls back to false, "", CacheItem.empty() or nothing once cacheMap is
	 * null after onDestroy.
	 */
	public final boolean hasItem(String fromUri) {
		if (cacheMap != null)
			return cacheMap.hasItem(fromUri);
		return false;
	}

	public final boolean isInCache(String fromUri) {
		if (cacheMap != null)
			return cacheMap.isDownloaded(fromUri);
		return false;
	}

	public final String getFilePath(String fromUri) {
		if (cacheMap != null)
			return cacheMap.getFilePath(fromUri);
		return "";
	}

	public final CacheItem getCacheItem(String fromUri) {
		if (cacheMap != null)
			return cacheMap.getItem(fromUri);
		return CacheItem.empty();
	}

	/**
	 * Sets progress and status in one call to the map.
	 */
	public final void setItemProgress(String fromUri, int progress, CacheItem.Status status) {
		if (cacheMap != null)
			cacheMap.setProgressAndStatus(fromUri,progress,status);
	}

	/**
	 * Does nothing for an empty name or for the name already current.
	 */
	public final void setCurrentFile(String filename) {
		if (filename.length() <= 0)
			return;
		if (cacheMap != null) {
			if (filename.equals(currentFilename))
				return;
			// For the first file set, the entries gathered before any file was chosen are merged
			// into it.
			if (currentFilename == null || currentFilename.length() <= 0) {
				setCurrent(filename,true);
				return;
			}
			// When switching files, the outgoing map is registered and saved under its own name
			// before the switch, and the new file is taken without merging. Example: going from
			// a.cache to b.cache saves a.cache, then adopts or loads b.cache.
			AudioCacheService.registerMap(currentFilename,cacheMap);
			saveFile(currentFilename);
		}
		setCurrent(filename,false);
	}

	/**
	 * Merges another cache file into the current one, unless it was flagged not found or is the
	 * current name.
	 */
	public final void checkAndLoad(String filename) {
		if (filename.length() <= 0)
			return;
		boolean notFound = false;
		if (filename.length() > 0) {
			SharedPreferences prefs =
				getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
			if (prefs != null)
				notFound = prefs.getBoolean("notfound_" + filename,false);
		}
		if (notFound || filename.equals(currentFilename))
			return;
		// MERGE_AND_DELETE routes the loader's reply to the merge branch of
		// AudioCacheLoaderReceiver.
		Intent intent = new Intent(AudioCacheService.this,AudioCacheLoader.class);
		intent.putExtra("xyz.fenbetra.extra.FILENAME",filename);
		intent.putExtra("xyz.fenbetra.extra.MERGE_AND_DELETE",true);
		AudioCacheService.this.startService(intent);
	}

	/**
	 * Field initializers run in order, so deleteListener above is already set here. statusCallback
	 * is declared below and is attached in onCreate. The field is package-visible and set to null
	 * by onDestroy.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
	/**
	 * Empty until a file is chosen. setCurrentFile treats empty as the first switch.
	 */
	private String currentFilename = "";
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Null until onCreate sets it to "". It holds the name that loadFile is loading, and loadFile
	 * uses it to drop repeat requests.
	 */
	private String loadingFilename;
	/**
	 * A name whose load waits for the running save. The saver receiver starts it when the save
	 * ends.
	 */
	private String queuedFilename = "";
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Set to "" in onCreate. Holds the name being saved, so startSaver drops repeat requests.
	 */
	private String savingFilename;
	/**
	 * Each status change bumps lastChangeTime, which is what makes hasChanged and saveIfChanged
	 * see unsaved work.
	 */
	private CacheController.StatusListener statusCallback =
		new CacheController.StatusListener() {
			@Override
			public final void onStatusChanged(String cacheKey, CacheItem.Status status) {
				// The STATUS_CHANGE broadcast carries the status name and puts the cache key in
				// its FILE extra.
				lastChangeTime = System.currentTimeMillis();
				Intent intent = new Intent();
				intent.setAction("xyz.fenbetra.AudioCache.broadcast.STATUS_CHANGE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("xyz.fenbetra.extra.STATUS",status.name());
				intent.putExtra("xyz.fenbetra.extra.FILE",cacheKey);
				broadcastManager.sendBroadcast(intent);
				if (statusListener != null)
					statusListener.onStatusChanged(cacheKey,status);
			}
		};
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Downloads the service holds foreground for. Every decrement path clamps it at 0.
	 */
	private int activeDownloads = 0;
	/**
	 * Milliseconds from System.currentTimeMillis. Only their order matters, in hasChanged.
	 */
	private long lastChangeTime = 0, lastSaveTime = 0;
	/**
	 * The current name saves cacheMap, and any other name saves its registered map. A name with no
	 * map, or a null name, makes startSaver return.
	 */
	private void saveFile(String filename) {
		startSaver(filename, currentFilename.equals(filename) ? cacheMap : getMap(filename));
	}
	/**
	 * Each bind gets a new ServiceBinder built with this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}
	/**
	 * The broadcast manager is set up first, because the receivers and every send method use it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager =
			(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The channel must exist on O and later before startForeground posts with "audio_cache".
		// It is low importance, hidden on the lock screen, with no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String name = getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel =
				new NotificationChannel("audio_cache",name,
										NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Replaces a null or EMPTY map, then attaches statusCallback, which is not available when
		// the field is initialized.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(deleteListener);
		cacheMap.statusListener = statusCallback;
		// Each receiver is registered once. The null checks keep a repeat onCreate from
		// registering it twice.
		if (downloaderReceiver == null) {
			IntentFilter filter =
				new IntentFilter("xyz.fenbetra.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("xyz.fenbetra.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("xyz.fenbetra.FileDownloader.broadcast.PROGRESS");
			filter.addAction("xyz.fenbetra.FileDownloader.broadcast.CANCELLED");
			filter.addAction("xyz.fenbetra.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver,filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter =
				new IntentFilter("xyz.fenbetra.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("xyz.fenbetra.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("xyz.fenbetra.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver,filter);
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("xyz.fenbetra.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("xyz.fenbetra.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("xyz.fenbetra.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("xyz.fenbetra.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver,filter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter =
				new IntentFilter("xyz.fenbetra.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("xyz.fenbetra.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("xyz.fenbetra.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver,filter);
		}
	}
	/**
	 * Receivers are unregistered first, so no broadcast arrives after cacheMap is set to null.
	 */
	@Override
	public void onDestroy() {
		// Stop listening for updates
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Saves while cacheMap is still set.
		saveIfChanged();
		// Clearing the listeners means the maps, including those held by the static registry, no
		// longer refer to this destroyed service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		// Maps of earlier current files stay registered too.
		if (cacheRegistry != null)
			for (AudioCacheMap map : cacheRegistry.values()) {
				map.statusListener = null;
				map.deleteListener = null;
			}
		// From here on the public accessors return their fallbacks.
		cacheMap = null;
		super.onDestroy();
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	/**
	 * START only brings the service up.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("xyz.fenbetra.AudioCache.action.START")) {
		}
		else if (action.equals("xyz.fenbetra.AudioCache.action.SAVE_CACHE")) {
			// With no name given, the save falls back to the current file. ONLY_IF_CHANGED makes
			// it depend on hasChanged.
			String filename =
				intent.getStringExtra("xyz.fenbetra.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				if (currentFilename != null && currentFilename.length() > 0)
					filename = currentFilename;
			boolean save = true;
			if (intent.getBooleanExtra("xyz.fenbetra.extra.ONLY_IF_CHANGED",false))
				save = hasChanged();
			if (save)
				AudioCacheService.this.saveFile(filename);
		}
		else if (action.equals("xyz.fenbetra.AudioCache.action.LOAD_CACHE")) {
			// With no name given, the current file is loaded again.
			String filename =
				intent.getStringExtra("xyz.fenbetra.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				if (currentFilename != null && currentFilename.length() > 0)
					filename = currentFilename;
			AudioCacheService.this.loadFile(filename);
		}
		else if (action.equals("xyz.fenbetra.AudioCache.action.SET_ITEM")) {
		}
		else if (action.equals("xyz.fenbetra.AudioCache.action.DOWNLOAD")) {
			// The result of downloadWithOptions is ignored here. Failures show only as the missing
			// DOWNLOADING broadcasts.
			String fromUri = intent.getStringExtra("xyz.fenbetra.extra.FROM_URI");
			downloadWithOptions(fromUri,intent.getBooleanExtra("xyz.fenbetra.extra.OVERWRITE",false),
				intent.getBooleanExtra("xyz.fenbetra.extra.AUTOPLAY",false),
				intent.getParcelableExtra("xyz.fenbetra.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("xyz.fenbetra.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("xyz.fenbetra.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}
		// The system does not restart the service after killing it.
		return START_NOT_STICKY;
	}
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	/**
	 * Returning true makes the system call onRebind for later binds.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
	/**
	 * Null and empty names are ignored.
	 */
	final void loadFile(String filename) {
		if (filename != null && filename.length() > 0) {
			// A name already being loaded is not loaded twice.
			if (filename.equals(loadingFilename)) {
				return;
			}
			Intent intent = new Intent(this,AudioCacheLoader.class);
			intent.putExtra("xyz.fenbetra.extra.FILENAME",filename);
			// Set before starting the loader. The loader receiver clears it on LOADED for the
			// current name, and on CANCELLED, FILE_NOT_FOUND or ERROR.
			loadingFilename = filename;
			AudioCacheService.this.startService(intent);
			if (filename.equals(queuedFilename))
				queuedFilename = "";
		}
	}
	/**
	 * Set in onCreate. Every send method uses it, so none of them may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;
}
