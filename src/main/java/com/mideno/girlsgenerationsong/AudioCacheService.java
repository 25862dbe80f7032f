/*
 * Keeps a map of cached audio items for one active cache file and drives separate downloader,
 * saver, loader and updater services, talking to them through in-process local broadcasts.
 * Requests arrive through onStartCommand actions or the bound API, and downloadAudio starts
 * FileDownloader, counts the request in activeDownloads and shows a foreground progress
 * notification. The nested receivers turn the helpers' results into item status changes on the
 * active map and rebroadcast them under AudioCache actions. Maps are also kept in a static table
 * by file name: startSaver registers the map under the name it hands to the saver, and LOADED
 * handling looks the loaded map up there. Terminal download results call finishDownload, which
 * saves a changed map and leaves the foreground once the count reaches zero; onCreate must run
 * first because it creates the broadcast manager and registers every receiver.
 */
package com.mideno.girlsgenerationsong;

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
 * Clients reach the AudioCacheApi methods either by binding, since onBind hands out a
 * ServiceBinder around this instance, or by start intents handled in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
  /**
   * Handles FileDownloader results. A broadcast is acted on only when its AUDIO_CACHE_FILENAME
   * names the current file or the active map already tracks its URI; results for other files are
   * otherwise only forwarded to AudioCacheUpdater.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // If we're not tracking the transfer item, ignore the message.
      String audiocacheFileName = intent.getStringExtra(
        "com.mideno.girlsgenerationsong.extra.AUDIO_CACHE_FILENAME"
      );
      // A missing filename never counts as current, so such a broadcast is handled only when the
      // URI itself is tracked.
      boolean isCurrentCache = audiocacheFileName != null &&
        audiocacheFileName.equals(currentFile);
      // DOWNLOADED starts a new if chain below, but the actions are distinct strings, so at most
      // one branch runs for each broadcast.
      if ("com.mideno.girlsgenerationsong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.mideno.girlsgenerationsong.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 &&
          (isCurrentCache || cacheMap.isTracked(fromUri))) {
          String toPath = intent.getStringExtra(
            "com.mideno.girlsgenerationsong.extra.TO_PATH"
          );
          cacheMap.setStatus(fromUri,
            CacheItem.CacheStatus.DOWNLOADING);
          // The pending set may already hold this URI from downloadAudio; it is a set, so adding
          // it again has no effect, and this still marks downloads that the active map tracks.
          addPendingDownload(fromUri);
          broadcastDownloading(fromUri, toPath);
        }
      }
      if ("com.mideno.girlsgenerationsong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mideno.girlsgenerationsong.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 &&
          (isCurrentCache || cacheMap.isTracked(fromUri))) {
          String toPath = intent.getStringExtra(
            "com.mideno.girlsgenerationsong.extra.TO_PATH"
          );
          cacheMap.setDownloaded(fromUri, true);
          cacheMap.setStatus(fromUri,
            CacheItem.CacheStatus.DOWNLOADED);
          // The autoplay PendingIntent travels in the broadcast extras, so it fires even though
          // this service never stored it; a cancelled PendingIntent is ignored.
          boolean autoplay = intent.getBooleanExtra(
            "com.mideno.girlsgenerationsong.extra.AUTOPLAY",
            false
          );
          if (autoplay) {
            PendingIntent autoplayIntent = intent.getParcelableExtra(
              "com.mideno.girlsgenerationsong.extra.AUTOPLAY_INTENT"
            );
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
                // Ignore this exception.
              }
            }
          }
          // Read before removePendingDownload, because removing the key would make
          // isPendingDownload false and the counter would never be decremented for this download.
          boolean finishDownload = isCurrentCache ||
            isPendingDownload(fromUri);
          removePendingDownload(fromUri);
          broadcastDownloaded(fromUri, toPath);
          if (finishDownload) {
            finishDownload();
          }
        }
        // For a download tagged with another file, the original extras go to AudioCacheUpdater so
        // that file's saved cache can record the item. This runs whether or not the URI was
        // handled above, and requestSetDownloaded drops it when the filename, URI or path is
        // empty.
        if (!isCurrentCache) {
          String toPath = intent.getStringExtra(
            "com.mideno.girlsgenerationsong.extra.TO_PATH"
          );
          requestSetDownloaded(
            audiocacheFileName,
            fromUri,
            toPath,
            intent
          );
        }
      } else if ("com.mideno.girlsgenerationsong.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.mideno.girlsgenerationsong.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 &&
          (isCurrentCache || cacheMap.isTracked(fromUri))) {
          long progressBytes = intent.getLongExtra(
            "com.mideno.girlsgenerationsong.extra.PROGRESS_BYTES", 0
          );
          long totalBytes = intent.getLongExtra(
            "com.mideno.girlsgenerationsong.extra.TOTAL_BYTES", 0
          );
          String toPath = intent.getStringExtra(
            "com.mideno.girlsgenerationsong.extra.TO_PATH"
          );
          // The notification shows only the last path segment, e.g. "/data/cache/x.mp3" becomes
          // "x.mp3"; with no path the text is empty.
          String fileName = toPath != null ? baseName(toPath) : "";
          // Both byte counts are narrowed to int for the bar, e.g. 512000 of 2048000 bytes draws a
          // quarter-full bar.
          Notification notification = getNotificationBuilder()
            .setContentText(fileName)
            .setProgress((int) totalBytes, (int) progressBytes, false)
            .build();
          // Uses the same id that startForeground used, so each update replaces the foreground
          // notification instead of adding another.
          notificationManager.notify(
            R.id.audio_download_notification,
            notification
          );
        }
      } else if ("com.mideno.girlsgenerationsong.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mideno.girlsgenerationsong.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 &&
          (isCurrentCache || cacheMap.isTracked(fromUri))) {
          // The counter is decremented only for downloads this service counted, i.e. those tagged
          // with the current file or still in the pending set.
          cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
          if (isCurrentCache || isPendingDownload(fromUri)) {
            removePendingDownload(fromUri);
            finishDownload();
          }
        }
      } else if ("com.mideno.girlsgenerationsong.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.mideno.girlsgenerationsong.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 &&
          (isCurrentCache || cacheMap.isTracked(fromUri))) {
          cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
          String errorMessage = intent.getStringExtra(
            "com.mideno.girlsgenerationsong.extra.ERROR_MESSAGE"
          );
          // With no message the generic ERROR broadcast goes out instead, whose FILE extra is
          // empty.
          if (errorMessage != null && errorMessage.length() > 0) {
            // The error message is passed on in the file extra.
            Intent errorIntent = new Intent();
            errorIntent.setAction(
              "com.mideno.girlsgenerationsong.AudioCache.broadcast.ERROR"
            );
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra(
              "com.mideno.girlsgenerationsong.extra.FILE",
              errorMessage
            );
            broadcastManager.sendBroadcast(
              errorIntent
            );
          } else {
            broadcastError();
          }
          if (isCurrentCache || isPendingDownload(fromUri)) {
            removePendingDownload(fromUri);
            finishDownload();
          }
        }
      }
    }
  }

  /**
   * Accepts results only for the file named in savingFile; every outcome clears savingFile and, if
   * a file is waiting in queuedFile, starts its load now that the save has ended.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mideno.girlsgenerationsong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra(
          "com.mideno.girlsgenerationsong.extra.FILENAME"
        );
        if (filename != null && filename.equals(savingFile)) {
          // Only a successful save moves lastSaveTime forward, so after a cancel or error
          // hasChanged stays true and the next saveCacheIfChanged tries again.
          lastSaveTime = System.currentTimeMillis();
          broadcastSaved(filename);
          savingFile = "";
          if (queuedFile != null && queuedFile.length() > 0) {
            loadCache(queuedFile);
            queuedFile = "";
          }
        }
      } else if ("com.mideno.girlsgenerationsong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra(
          "com.mideno.girlsgenerationsong.extra.FILENAME"
        );
        if (filename != null && filename.equals(savingFile)) {
          broadcastCancelled(filename);
          savingFile = "";
          if (queuedFile != null && queuedFile.length() > 0) {
            loadCache(queuedFile);
            queuedFile = "";
          }
        }
      } else if ("com.mideno.girlsgenerationsong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra(
          "com.mideno.girlsgenerationsong.extra.FILENAME"
        );
        if (filename != null && filename.equals(savingFile)) {
          broadcastError();
          savingFile = "";
          if (queuedFile != null && queuedFile.length() > 0) {
            loadCache(queuedFile);
            queuedFile = "";
          }
        }
      }
    }
  }

  /**
   * Handles two kinds of load: merge-and-delete loads started by requestLoad, which fold another
   * file into the active map, and plain loads of the current file started by loadCache.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mideno.girlsgenerationsong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra(
          "com.mideno.girlsgenerationsong.extra.FILENAME"
        );
        boolean mergeAndDelete = intent.getBooleanExtra(
          "com.mideno.girlsgenerationsong.extra.MERGE_AND_DELETE", false
        );
        // Merge loads return here without touching loadingFile, since requestLoad never sets it; a
        // failed merge sends no LOADED broadcast.
        if (mergeAndDelete) {
          if (mergeCache(filename)) {
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
          }
          return;
        }
        // A plain load is applied only while its file is still current; a result for a file the
        // service has since switched away from is not applied.
        if (filename != null && filename.length() > 0 &&
          filename.equals(currentFile)) {
          // Picks up the map now registered under this name; if it is a different object from the
          // active map, the active entries, including items tracked while the load ran, are merged
          // into it before it becomes active.
          switchCache(filename, true);
          if (filename.equals(queuedFile)) {
            queuedFile = "";
          }
          lastChangeTime = System.currentTimeMillis();
          broadcastLoaded(filename);
          loadingFile = "";
        }
      } else if ("com.mideno.girlsgenerationsong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra(
          "com.mideno.girlsgenerationsong.extra.FILENAME"
        );
        if (filename != null && filename.equals(loadingFile)) {
          broadcastCancelled(filename);
          loadingFile = "";
        }
      } else if ("com.mideno.girlsgenerationsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(
        action
      )) {
        String filename = intent.getStringExtra(
          "com.mideno.girlsgenerationsong.extra.FILENAME"
        );
        boolean mergeAndDelete = intent.getBooleanExtra(
          "com.mideno.girlsgenerationsong.extra.MERGE_AND_DELETE", false
        );
        // Recording the miss in preferences makes later requestLoad calls for this file return at
        // once.
        if (mergeAndDelete) {
          markNotFound(AudioCacheService.this, filename);
          return;
        }
        if (filename != null && filename.equals(loadingFile)) {
          broadcastError();
          loadingFile = "";
        }
      } else if ("com.mideno.girlsgenerationsong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra(
          "com.mideno.girlsgenerationsong.extra.FILENAME"
        );
        boolean mergeAndDelete = intent.getBooleanExtra(
          "com.mideno.girlsgenerationsong.extra.MERGE_AND_DELETE", false
        );
        // Errors from merge loads are dropped; plain-load errors are reported only for the file in
        // loadingFile.
        if (!mergeAndDelete) {
          if (filename != null && filename.equals(loadingFile)) {
            broadcastError();
            loadingFile = "";
          }
        }
      }
    }
  }

  /**
   * Handles replies from AudioCacheUpdater, whose KEY extra carries the URI that
   * requestSetDownloaded sent.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mideno.girlsgenerationsong.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra(
          "com.mideno.girlsgenerationsong.extra.KEY"
        );
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra(
            "com.mideno.girlsgenerationsong.extra.PATH"
          );
          boolean autoplay = intent.getBooleanExtra(
            "com.mideno.girlsgenerationsong.extra.AUTOPLAY",
            false
          );
          if (autoplay) {
            PendingIntent autoplayIntent = intent.getParcelableExtra(
              "com.mideno.girlsgenerationsong.extra.AUTOPLAY_INTENT"
            );
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
                // Ignore this exception.
              }
            }
          }
          // When the downloader receiver already finished this URI because the active map tracked
          // it, the key is no longer pending, so only DOWNLOADED is repeated and activeDownloads
          // is not decremented twice.
          if (!isPendingDownload(key)) {
            broadcastDownloaded(key, path);
            return;
          }
          removePendingDownload(key);
          broadcastDownloaded(key, path);
          finishDownload();
        }
      } else if ("com.mideno.girlsgenerationsong.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra(
          "com.mideno.girlsgenerationsong.extra.KEY"
        );
        if (key != null && key.length() > 0) {
          // Cancel and error replies only release the counter for a still-pending key; no status
          // or broadcast is produced here.
          if (isPendingDownload(key)) {
            removePendingDownload(key);
            finishDownload();
          }
        }
      } else if ("com.mideno.girlsgenerationsong.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra(
          "com.mideno.girlsgenerationsong.extra.KEY"
        );
        if (key != null && key.length() > 0) {
          if (isPendingDownload(key)) {
            removePendingDownload(key);
            finishDownload();
          }
        }
      }
    }
  }

  /**
   * Name of the file whose map is active; empty until setCurrentFile or switchCache sets it, and
   * stamped on every download this service starts.
   */
  private String currentFile = "";
  /**
   * Name of the file a plain load is running for, or empty when none; it is null until onCreate
   * sets it to empty.
   */
  private String loadingFile;
  /**
   * Name of the file a save is running for, or empty; startSaver refuses a second save of the same
   * name while it is set.
   */
  private String savingFile;
  /**
   * A file waiting to be loaded once the running save ends; loadCache clears it when it starts
   * that file.
   */
  private String queuedFile = "";
  /**
   * Stamped by every status change and by loads and merges; compared with lastSaveTime by
   * hasChanged.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  /**
   * Number of download requests holding the foreground state; downloadAudio increments it and
   * finishDownload decrements it, never below zero.
   */
  private int activeDownloads;
  private NotificationManager notificationManager;
  /**
   * Created once and reused, so progress updates change the same builder's text and bar.
   */
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Given to every map this service makes active so that delete results come back as DELETED or
   * ERROR broadcasts.
   */
  private AudioCacheMap.DeleteCallback mapListener = new
    AudioCacheMap.DeleteCallback() {
    @Override
    public void onDeleteResult(String from_uri, String to_path,
      boolean result) {
      if (result) {
        broadcastDeleted(from_uri, to_path);
      } else {
        broadcastErrorMessage(from_uri, getString(
          R.string.unable_to_delete_file,
          to_path
        ));
      }
    }
  };

  // The cache map of the current file:
  AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
  /**
   * Attached to every map this service makes active. Each status change stamps lastChangeTime, so
   * the map counts as unsaved, then broadcasts STATUS_CHANGE with the key in the FILE extra and
   * passes the change to statusListener when one is set.
   */
  private StatusListener mapStatusCallback = new StatusListener() {
    @Override
    public void setStatus(String key, CacheItem.CacheStatus status) {
      lastChangeTime = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction(
        "com.mideno.girlsgenerationsong.AudioCache.broadcast.STATUS_CHANGE"
      );
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(
        "com.mideno.girlsgenerationsong.extra.STATUS",
        status.name()
      );
      intent.putExtra(
        "com.mideno.girlsgenerationsong.extra.FILE",
        key
      );
      broadcastManager.sendBroadcast(
        intent
      );
      if (statusListener != null) {
        statusListener.setStatus(key, status);
      }
    }
  };

  // Cache maps registered by file name:
  private static Map<String, AudioCacheMap> cacheMaps;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * URIs whose terminal result should call finishDownload; created on first add and set back to
   * null when it empties.
   */
  private Set<String> pendingDownloads;

  /**
   * Set in onCreate; every broadcast helper and receiver registration uses it.
   */
  LocalBroadcastManager broadcastManager;
  private StatusListener statusListener;

  /**
   * Empty names are ignored, a null map removes the entry, and any other map replaces what was
   * stored. The table is static, so entries outlive a single service instance.
   */
  public static void registerCacheMap(String fileName, AudioCacheMap map) {
    if (fileName == null || fileName.length() <= 0) {
      return;
    }
    if (cacheMaps == null) {
      cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
    }
    if (cacheMaps != null) {
      if (map != null) {
        cacheMaps.put(fileName, map);
      } else {
        cacheMaps.remove(fileName);
      }
    }
  }

  /**
   * Returns null for an empty name or when nothing was ever registered.
   */
  public static AudioCacheMap getCacheMap(String fileName) {
    if (fileName == null || fileName.length() <= 0 || cacheMaps == null) {
      return null;
    }
    return cacheMaps.get(fileName);
  }

  /**
   * E.g. a status change at 5000 ms after a save at 4000 ms gives true; a SAVED reply at 6000 ms
   * makes it false until the next change.
   */
  private boolean hasChanged() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Returns everything after the last separator; backslashes are looked for only when there is no
   * '/', and a path with neither comes back unchanged, e.g. "C:\dir\b.ogg" gives "b.ogg".
   */
  private static String baseName(String path) {
    if (path == null) {
      return "";
    }
    int pos = path.lastIndexOf('/');
    if (pos < 0) {
      pos = path.lastIndexOf('\\');
    }
    if (pos >= 0) {
      path = path.substring(pos + 1);
    }
    return path;
  }

  /**
   * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE extra.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction(
      "com.mideno.girlsgenerationsong.AudioCache.broadcast.ERROR"
    );
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(
      "com.mideno.girlsgenerationsong.extra.FILE",
      ""
    );
    broadcastManager.sendBroadcast(
      intent
    );
  }

  /**
   * Unlike the downloader error path, which puts the message in FILE, this puts the message in
   * ERROR_MESSAGE and the key in FILE.
   */
  final void broadcastErrorMessage(String key, String errorMessage) {
    Intent intent = new Intent();
    intent.setAction(
      "com.mideno.girlsgenerationsong.AudioCache.broadcast.ERROR"
    );
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(
      "com.mideno.girlsgenerationsong.extra.ERROR_MESSAGE",
      errorMessage
    );
    intent.putExtra(
      "com.mideno.girlsgenerationsong.extra.FILE",
      key
    );
    broadcastManager.sendBroadcast(
      intent
    );
  }

  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction(
      "com.mideno.girlsgenerationsong.AudioCache.broadcast.CANCELLED"
    );
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(
      "com.mideno.girlsgenerationsong.extra.FILENAME",
      filename
    );
    broadcastManager.sendBroadcast(
      intent
    );
  }

  /**
   * The DOWNLOADING, DOWNLOADED and DELETED helpers all carry FROM_URI and TO_PATH, so listeners
   * can match an event to both the URI and the local file.
   */
  final void broadcastDownloading(String from_uri, String to_path) {
    Intent intent = new Intent();
    intent.setAction(
      "com.mideno.girlsgenerationsong.AudioCache.broadcast.DOWNLOADING"
    );
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(
      "com.mideno.girlsgenerationsong.extra.FROM_URI",
      from_uri
    );
    intent.putExtra(
      "com.mideno.girlsgenerationsong.extra.TO_PATH",
      to_path
    );
    broadcastManager.sendBroadcast(
      intent
    );
  }

  final void broadcastDownloaded(String from_uri, String to_path) {
    Intent intent = new Intent();
    intent.setAction(
      "com.mideno.girlsgenerationsong.AudioCache.broadcast.DOWNLOADED"
    );
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(
      "com.mideno.girlsgenerationsong.extra.FROM_URI",
      from_uri
    );
    intent.putExtra(
      "com.mideno.girlsgenerationsong.extra.TO_PATH",
      to_path
    );
    broadcastManager.sendBroadcast(
      intent
    );
  }

  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(
      "com.mideno.girlsgenerationsong.AudioCache.broadcast.LOADED"
    );
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(
      "com.mideno.girlsgenerationsong.extra.FILENAME",
      filename
    );
    broadcastManager.sendBroadcast(
      intent
    );
  }

  final void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(
      "com.mideno.girlsgenerationsong.AudioCache.broadcast.SAVED"
    );
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(
      "com.mideno.girlsgenerationsong.extra.FILENAME",
      filename
    );
    broadcastManager.sendBroadcast(
      intent
    );
  }

  final void broadcastDeleted(String from_uri, String to_path) {
    Intent intent = new Intent();
    intent.setAction(
      "com.mideno.girlsgenerationsong.AudioCache.broadcast.DELETED"
    );
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(
      "com.mideno.girlsgenerationsong.extra.FROM_URI",
      from_uri
    );
    intent.putExtra(
      "com.mideno.girlsgenerationsong.extra.TO_PATH",
      to_path
    );
    broadcastManager.sendBroadcast(
      intent
    );
  }

  /**
   * Returns false when there is no map or key, when ConnectionPrefs forbids downloads, or when the
   * key is not cached. A true result means deletion started or was not needed; the outcome arrives
   * later as a broadcast.
   */
  public final boolean deleteCache(String key) {
    if (this.cacheMap == null || key == null || key.length() <= 0 ||
      !ConnectionPrefs.isDownloadAllowed() ||
      !this.cacheMap.isCached(key)) {
      return false;
    }
    // With no stored path there is nothing to remove, so true is returned and the item's status is
    // left as it is.
    final String path = this.cacheMap.getPath(key);
    if (path == null || path.length() <= 0) {
      return true;
    }
    // A file that is already gone is reset to not downloaded and READY at once, without a DELETED
    // broadcast.
    File f = new File(path);
    if (f.exists()) {
      // Runs when FileDeleteTask reports back; only a successful delete resets the item to READY
      // and not downloaded, while a failure sends the message built from unable_to_delete_file and
      // the path.
      DeleteResultListener listener = new DeleteResultListener() {
        @Override
        public void onResult(boolean result) {
          if (result) {
            cacheMap.setDownloaded(key, false);
            cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
            broadcastDeleted(key, path);
          } else {
            broadcastErrorMessage(key, getString(
              R.string.unable_to_delete_file,
              path
            ));
          }
        }
      };
      FileDeleteTask task = new FileDeleteTask(
        listener
      );
      task.execute(path);
    } else {
      this.cacheMap.setDownloaded(key, false);
      this.cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
    }
    return true;
  }

  /**
   * Returns true without a second count when the URI is already pending. The counter is raised and
   * the foreground started before any check, so every early return below calls finishDownload to
   * undo that.
   */
  public final boolean downloadAudio(String url, boolean overwrite,
    boolean autoplay, PendingIntent autoplayIntent) {
    if (isPendingDownload(url)) {
      return true;
    }
    Notification notification = getNotificationBuilder()
      .setContentText("")
      .build();
    // Each call raises the count and calls startForeground with the same id, so several downloads
    // share one notification.
    ++activeDownloads;
    startForeground(R.id.audio_download_notification, notification);
    if (this.cacheMap == null) {
      finishDownload();
      return false;
    }
    if (url == null || url.length() <= 0) {
      finishDownload();
      return false;
    }
    // An item that is cached and still on disk is answered with ALREADY_IN_CACHE and READY; if its
    // file has vanished the request goes on to download it again.
    if (!overwrite && this.cacheMap.isCached(url)) {
      String path = this.cacheMap.getPath(url);
      File f = new File(path);
      if (f.exists()) {
        this.cacheMap.setStatus(url, CacheItem.CacheStatus.READY);
        Intent intent = new Intent();
        intent.setAction(
          "com.mideno.girlsgenerationsong.AudioCache.broadcast.ALREADY_IN_CACHE"
        );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
          "com.mideno.girlsgenerationsong.extra.FROM_URI",
          url
        );
        intent.putExtra(
          "com.mideno.girlsgenerationsong.extra.TO_PATH",
          path
        );
        broadcastManager.sendBroadcast(
          intent
        );
        finishDownload();
        return true;
      }
    }
    // Checked after the cache lookup, so already-cached items are still reported while downloads
    // are disallowed.
    if (!ConnectionPrefs.isDownloadAllowed()) {
      finishDownload();
      return false;
    }
    // QUEUED is set before the downloader starts because cancelDownload only sends a cancel for
    // QUEUED or DOWNLOADING items.
    this.cacheMap.setStatus(url, CacheItem.CacheStatus.QUEUED);
    File f = new File(this.cacheMap.cacheDir());
    f.mkdirs();
    // The temporary name is stored as the item's pending path before TO_PATH is read back from the
    // map below.
    String tempname = this.cacheMap.tempPathFor(url);
    this.cacheMap.setPendingPath(url, tempname);
    Intent intent = new Intent(
      this,
      FileDownloader.class
    );
    intent.putExtra(
      "com.mideno.girlsgenerationsong.extra.FROM_URI",
      url
    );
    intent.putExtra(
      "com.mideno.girlsgenerationsong.extra.TO_PATH",
      this.cacheMap.getPath(url)
    );
    intent.putExtra(
      "com.mideno.girlsgenerationsong.extra.ACCEPT_HEADER",
      "audio/*"
    );
    intent.putExtra(
      "com.mideno.girlsgenerationsong.extra.AUTOPLAY",
      autoplay
    );
    // Tags the download with the file that was current when it started, so the receiver can tell
    // later whether the result still belongs to the active map.
    intent.putExtra(
      "com.mideno.girlsgenerationsong.extra.AUDIO_CACHE_FILENAME",
      this.currentFile
    );
    intent.putExtra(
      "com.mideno.girlsgenerationsong.extra.TIMESTAMP",
      System.currentTimeMillis()
    );
    if (autoplayIntent != null) {
      intent.putExtra(
        "com.mideno.girlsgenerationsong.extra.AUTOPLAY_INTENT",
        autoplayIntent
      );
    }
    intent.putExtra(
      "com.mideno.girlsgenerationsong.extra.OVERWRITE", overwrite
    );
    ArrayList<String> mime_types = new ArrayList<String>();
    mime_types.add("text/html");
    intent.putStringArrayListExtra(
      "com.mideno.girlsgenerationsong.extra.UNACCEPTABLE_MIME_TYPES", mime_types
    );
    // The URI is added to the pending set only once the downloader has been asked to start.
    startService(intent);
    addPendingDownload(url);
    return true;
  }

  /**
   * Only asks FileDownloader to cancel; status and counter change later when its CANCELLED
   * broadcast arrives.
   */
  public final void cancelDownload(String url) {
    if (this.cacheMap == null || url == null || url.length() <= 0) {
      return;
    }
    CacheItem.CacheStatus status = this.cacheMap.getStatus(url);
    // Items in any other state, including unknown ones, get no cancel request.
    if (status == CacheItem.CacheStatus.QUEUED ||
      status == CacheItem.CacheStatus.DOWNLOADING) {
      Intent intent = new Intent(
        "com.mideno.girlsgenerationsong.FileDownloader.action.CANCEL",
        null,
        getApplicationContext(),
        FileDownloader.class
      );
      intent.putExtra(
        "com.mideno.girlsgenerationsong.extra.FROM_URI", url
      );
      intent.putExtra(
        "com.mideno.girlsgenerationsong.extra.TIMESTAMP", System.currentTimeMillis()
      );
      intent.putExtra(
        "com.mideno.girlsgenerationsong.extra.AUDIO_CACHE_FILENAME", currentFile
      );
      startService(intent);
    }
  }

  /**
   * Same as downloadAudio with no overwrite and no autoplay.
   */
  public final boolean queueDownload(String url) {
    return downloadAudio(url, false, false, null);
  }

  /**
   * filename must not be null, because its length is read before any check.
   */
  public final void setCurrentFile(String filename) {
    if (filename.length() <= 0) {
      return;
    }
    // With no active map the new file's map is taken without merging anything.
    if (this.cacheMap == null) {
      switchCache(filename, false);
      return;
    }
    if (filename.equals(this.currentFile)) {
      return;
    }
    // When no file was current yet, the entries tracked so far are merged into the new file's map,
    // so nothing tracked before the first file is lost.
    if (this.currentFile == null || this.currentFile.length() <= 0) {
      switchCache(filename, true);
    } else {
      // Switching away registers and saves the old map, then switches without carrying its entries
      // over; the old map stays registered, so a later switch back finds it without a load.
      registerCacheMap(this.currentFile, this.cacheMap);
      saveCache(this.currentFile);
      switchCache(filename, false);
    }
  }

  /**
   * Asks AudioCacheLoader to merge another file into the active map. A file already merged or
   * found missing carries a notfound_ flag in preferences and is skipped, as is the current file.
   */
  public final void requestLoad(String filename) {
    if (filename.length() <= 0) {
      return;
    }
    boolean notFound = false;
    SharedPreferences prefs = this.getSharedPreferences(
      "AudioCacheService",
      Context.MODE_PRIVATE
    );
    if (prefs != null) {
      notFound = prefs.getBoolean(
        "notfound_" + filename,
        false
      );
    }
    if (notFound || filename.equals(currentFile)) {
      return;
    }
    Intent intent = new Intent(
      this,
      AudioCacheLoader.class
    );
    intent.putExtra(
      "com.mideno.girlsgenerationsong.extra.FILENAME",
      filename
    );
    intent.putExtra(
      "com.mideno.girlsgenerationsong.extra.MERGE_AND_DELETE", true
    );
    startService(intent);
  }

  final boolean isPendingDownload(String key) {
    return (
      this.pendingDownloads != null &&
      key != null &&
      this.pendingDownloads.contains(key)
    );
  }

  /**
   * Handles a finished merge load and returns false when the name is empty or current or no map
   * was registered for it. Otherwise mergeFrom is called on the loaded map with the active map as
   * argument, and the loaded map becomes the active one.
   */
  final boolean mergeCache(String filename) {
    if (filename == null || filename.length() <= 0 ||
      filename.equals(currentFile)) {
      return false;
    }
    AudioCacheMap map = getCacheMap(filename);
    if (map == null) {
      return false;
    }
    // The loaded map gets this service's callbacks so its later status changes and deletes are
    // reported.
    map.deleteCallback = mapListener;
    map.statusCallback = this.mapStatusCallback;
    if (map != this.cacheMap && this.cacheMap != null) {
      map.mergeFrom(this.cacheMap);
    }
    this.cacheMap = map;
    // The merged map is registered under the current file's name, so saves and later lookups find
    // it there.
    registerCacheMap(this.currentFile, this.cacheMap);
    // getFileStreamPath resolves the name inside the app's private files directory; the file is
    // deleted asynchronously and a failed delete is not reported.
    File f = getFileStreamPath(filename);
    final String path = f.getAbsolutePath();
    if (f.exists()) {
      DeleteResultListener listener = new DeleteResultListener() {
        @Override
        public void onResult(boolean result) {
          // The result of deleting the merged file is ignored.
        }
      };
      FileDeleteTask task = new FileDeleteTask(
        listener
      );
      task.execute(path);
    }
    // The notfound_ flag is set after a successful merge as well, so requestLoad will not load the
    // same file again.
    SharedPreferences prefs = this.getSharedPreferences(
      "AudioCacheService",
      Context.MODE_PRIVATE
    );
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putBoolean(
          "notfound_" + filename,
          true
        );
        edit.apply();
      }
    }
    // The source name is unregistered; its map lives on only under the current file's name.
    if (cacheMaps != null) {
      cacheMaps.remove(filename);
    }
    return true;
  }

  /**
   * The delegating methods below fall back to an empty item, false, "" or no action when there is
   * no map, as after onDestroy.
   */
  public final CacheItem getCacheItem(String key) {
    if (this.cacheMap == null) {
      return CacheItem.empty();
    }
    return this.cacheMap.getItem(key);
  }

  public final boolean isTracked(String key) {
    if (this.cacheMap == null) {
      return false;
    }
    return this.cacheMap.isTracked(key);
  }

  public final boolean isCached(String from_uri) {
    if (this.cacheMap == null) {
      return false;
    }
    return this.cacheMap.isCached(from_uri);
  }

  public final void setStatus(
    String from_uri, CacheItem.CacheStatus status) {
    if (this.cacheMap == null) {
      return;
    }
    this.cacheMap.setStatus(from_uri, status);
  }

  public final void setDownloaded(String from_uri, boolean downloaded) {
    if (this.cacheMap == null) {
      return;
    }
    this.cacheMap.setDownloaded(from_uri, downloaded);
  }

  public final void setProgress(
    String from_uri, int progressPercent) {
    if (this.cacheMap == null) {
      return;
    }
    this.cacheMap.setProgress(from_uri, progressPercent);
  }

  public final String getCachePath(String fileName) {
    if (this.cacheMap == null) {
      return "";
    }
    return this.cacheMap.getPath(fileName);
  }

  private void saveCache(String filename) {
    startSaver(filename, this.cacheMap);
  }

  /**
   * Empty names and null maps are ignored, and so is a save of the file already being saved. The
   * map is registered under the name before the saver starts, and savingFile is set so the saver
   * receiver accepts only that file's result.
   */
  private void startSaver(
    String filename, AudioCacheMap map) {
    if (filename == null || filename.length() <= 0 || map == null) {
      return;
    }
    if (filename.equals(this.savingFile)) {
      return;
    }
    Intent i = new Intent(
      this,
      AudioCacheSaver.class
    );
    registerCacheMap(filename, map);
    i.putExtra(
      "com.mideno.girlsgenerationsong.extra.FILENAME",
      filename
    );
    this.savingFile = filename;
    ContextCompat.startForegroundService(this, i);
  }

  /**
   * A load of the file already in loadingFile is ignored; otherwise loadingFile is set, the loader
   * started and a matching queuedFile cleared.
   */
  private void loadCache(String filename) {
    if (filename == null || filename.length() <= 0 ||
      filename.equals(this.loadingFile)) {
      return;
    }
    Intent i = new Intent(
      this,
      AudioCacheLoader.class
    );
    i.putExtra(
      "com.mideno.girlsgenerationsong.extra.FILENAME",
      filename
    );
    this.loadingFile = filename;
    startService(i);
    if (filename.equals(queuedFile)) {
      queuedFile = "";
    }
  }

  /**
   * Saves the active map under currentFile only when a change has come after the last successful
   * save.
   */
  private void saveCacheIfChanged() {
    if (hasChanged()) {
      startSaver(this.currentFile, this.cacheMap);
    }
  }

  /**
   * Static, so it takes the context whose preferences hold the flags; the key format matches
   * requestLoad, e.g. "notfound_songs.dat", and apply writes it asynchronously.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences(
        "AudioCacheService",
        Context.MODE_PRIVATE
      );
      if (prefs != null) {
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
          edit.putBoolean(
            "notfound_" +
            filename,
            true
          );
          edit.apply();
        }
      }
    }
  }

  /**
   * With no registered map, a new map, holding the current entries when merge is set, is
   * registered and a load started. LOADED later calls this again with merge=true. currentFile is
   * set last, after the map is in place.
   */
  private void switchCache(String filename, boolean merge) {
    AudioCacheMap map = getCacheMap(filename);
    if (map == null) {
      AudioCacheMap entries = this.cacheMap;
      this.cacheMap = new AudioCacheMap(mapListener);
      if (merge && entries != null) {
        this.cacheMap.mergeFrom(entries);
      }
      this.cacheMap.statusCallback = this.mapStatusCallback;
      registerCacheMap(filename, this.cacheMap);
      loadCache(filename);
    } else {
      // A map that is already registered is reused as is, with this service's callbacks attached
      // in place of any earlier ones.
      map.deleteCallback = mapListener;
      map.statusCallback = this.mapStatusCallback;
      // Nothing is merged when the registered map is the active map itself.
      if (merge && this.cacheMap != null && map != this.cacheMap) {
        map.mergeFrom(this.cacheMap);
      }
      this.cacheMap = map;
    }
    this.currentFile = filename;
  }

  /**
   * The set is created on the first add after being released as empty.
   */
  private void addPendingDownload(String key) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<String>();
    }
    pendingDownloads.add(key);
  }

  /**
   * Releasing the empty set means isPendingDownload relies on its null check.
   */
  private void removePendingDownload(String key) {
    if (pendingDownloads != null) {
      pendingDownloads.remove(key);
      if (pendingDownloads.isEmpty()) {
        pendingDownloads = null;
      }
    }
  }

  /**
   * Built on first use for the "audio_cache" channel created in onCreate; it is ongoing and alerts
   * only once, so frequent progress updates stay silent.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(
        getApplicationContext(),
        "audio_cache"
      )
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
   * E.g. with two downloads running the count drops 2 to 1 and the notification stays; at 1 to 0
   * the map is saved if changed and stopForeground(true) removes the notification. Extra calls
   * clamp the count at zero.
   */
  private void finishDownload() {
    --activeDownloads;
    if (activeDownloads <= 0) {
      activeDownloads = 0;
      saveCacheIfChanged();
      stopForeground(true);
    }
  }

  /**
   * Empty filename, key or path cancels the request. All extras of the source broadcast are copied
   * first, so the three values set afterwards win over any copied ones.
   */
  private void requestSetDownloaded(String filename,
    String key, String path, Intent sourceIntent) {
    if (filename == null || filename.length() == 0) {
      return;
    }
    if (key == null || key.length() == 0) {
      return;
    }
    if (path == null || path.length() == 0) {
      return;
    }
    Intent intent = new Intent(
      "com.mideno.girlsgenerationsong.AudioCacheUpdater.action.SET_DOWNLOADED",
      null,
      getApplicationContext(),
      AudioCacheUpdater.class
    );
    if (sourceIntent != null) {
      intent.putExtras(sourceIntent.getExtras());
    }
    intent.putExtra("com.mideno.girlsgenerationsong.extra.AUDIO_CACHE_FILENAME", filename);
    intent.putExtra("com.mideno.girlsgenerationsong.extra.KEY", key);
    intent.putExtra("com.mideno.girlsgenerationsong.extra.PATH", path);
    // Started as a foreground service, like the saver in startSaver.
    ContextCompat.startForegroundService(this, intent);
  }

  /**
   * Each bind gets a new ServiceBinder around this instance.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<AudioCacheService>(this);
  }
  /**
   * Sets up the broadcast manager, notification channel and receivers; each receiver is registered
   * only when its field is null, and loadingFile and savingFile start out empty.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager =  (NotificationManager) getSystemService(
      Context.NOTIFICATION_SERVICE
    );
    // Notification channels exist only on Android O and later; this one is low importance, hidden
    // on the lock screen and shows no badge, lights or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel audioCacheChannel = new NotificationChannel(
        "audio_cache",
        getString(R.string.audio_manager_notification_channel),
        NotificationManager.IMPORTANCE_LOW
      );
      audioCacheChannel.setLockscreenVisibility(
        Notification.VISIBILITY_SECRET
      );
      audioCacheChannel.setShowBadge(false);
      audioCacheChannel.enableLights(false);
      audioCacheChannel.enableVibration(false);
      notificationManager.createNotificationChannel(audioCacheChannel);
    }
    // The field initialiser has normally already made a map; this replaces only a missing one or
    // the shared emptyMap.
    if (this.cacheMap == null || this.cacheMap == AudioCacheMap.emptyMap) {
      this.cacheMap = new AudioCacheMap(mapListener);
    }
    // The status callback is attached here because field initialisers run in declaration order and
    // cacheMap is initialised before mapStatusCallback exists.
    this.cacheMap.statusCallback = this.mapStatusCallback;
    if (downloaderReceiver == null) {
      IntentFilter filter =
        new IntentFilter("com.mideno.girlsgenerationsong.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mideno.girlsgenerationsong.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.mideno.girlsgenerationsong.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mideno.girlsgenerationsong.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mideno.girlsgenerationsong.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(
          downloaderReceiver, filter
        );
      }
    }
    if (saverReceiver == null) {
      IntentFilter filter =
        new IntentFilter("com.mideno.girlsgenerationsong.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.mideno.girlsgenerationsong.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.mideno.girlsgenerationsong.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(
          saverReceiver, filter
        );
        this.savingFile = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter filter =
        new IntentFilter("com.mideno.girlsgenerationsong.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.mideno.girlsgenerationsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.mideno.girlsgenerationsong.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.mideno.girlsgenerationsong.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(
          loaderReceiver, filter
        );
        this.loadingFile = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter filter =
        new IntentFilter("com.mideno.girlsgenerationsong.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.mideno.girlsgenerationsong.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.mideno.girlsgenerationsong.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(
          updaterReceiver, filter
        );
      }
    }
  }
  /**
   * Receivers go first, so the final save's SAVED reply is not received here and lastSaveTime
   * stays as it was. The active map's callbacks are cleared because the static table can keep the
   * map alive after this instance is gone.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(
        downloaderReceiver
      );
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(
        saverReceiver
      );
      saverReceiver = null;
      this.savingFile = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(
        loaderReceiver
      );
      loaderReceiver = null;
      this.loadingFile = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(
        updaterReceiver
      );
      updaterReceiver = null;
    }
    saveCacheIfChanged();
    if (this.cacheMap != null) {
      this.cacheMap.statusCallback = null;
      this.cacheMap.deleteCallback = null;
    }
    this.cacheMap = null;
    super.onDestroy();
  }
  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }
  /**
   * intent and its action must not be null, since getAction().equals is called with no check.
   * START and SET_ITEM do nothing beyond starting the service.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (action.equals("com.mideno.girlsgenerationsong.AudioCache.action.START")) {
      // Nothing to do for the START action.
    } else if (action.equals("com.mideno.girlsgenerationsong.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra(
        "com.mideno.girlsgenerationsong.extra.FILENAME"
      );
      // SAVE_CACHE and LOAD_CACHE fall back to the current file when no name is given; with
      // neither, the empty name is ignored further down.
      if ((filename == null || filename.length() == 0) &&
        this.currentFile != null && this.currentFile.length() > 0) {
        filename = this.currentFile;
      }
      boolean only_if_changed = intent.getBooleanExtra(
        "com.mideno.girlsgenerationsong.extra.ONLY_IF_CHANGED", false
      );
      // With ONLY_IF_CHANGED set, the save is skipped unless hasChanged reports unsaved changes.
      if (!only_if_changed || hasChanged()) {
        saveCache(filename);
      }
    } else if (action.equals("com.mideno.girlsgenerationsong.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra(
        "com.mideno.girlsgenerationsong.extra.FILENAME"
      );
      if ((filename == null || filename.length() == 0) &&
        this.currentFile != null && this.currentFile.length() > 0) {
        filename = this.currentFile;
      }
      loadCache(filename);
    } else if (action.equals("com.mideno.girlsgenerationsong.AudioCache.action.SET_ITEM")) {
      // Do nothing.
    } else if (action.equals("com.mideno.girlsgenerationsong.AudioCache.action.DOWNLOAD")) {
      downloadAudio(
        intent.getStringExtra("com.mideno.girlsgenerationsong.extra.FROM_URI"),
        intent.getBooleanExtra("com.mideno.girlsgenerationsong.extra.OVERWRITE", false),
        intent.getBooleanExtra("com.mideno.girlsgenerationsong.extra.AUTOPLAY", false),
        intent.getParcelableExtra("com.mideno.girlsgenerationsong.extra.AUTOPLAY_INTENT")
      );
    } else if (action.equals("com.mideno.girlsgenerationsong.AudioCache.action.DELETE")) {
      deleteCache(
        intent.getStringExtra("com.mideno.girlsgenerationsong.extra.FROM_URI")
      );
    }
    // START_NOT_STICKY means the system does not recreate the service after killing it unless new
    // start intents are pending.
    return Service.START_NOT_STICKY;
  }
  @Override
  public void onTaskRemoved(Intent intent) {
    super.onTaskRemoved(intent);
  }
  /**
   * Returning true makes the system call onRebind when clients bind again.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }
}
