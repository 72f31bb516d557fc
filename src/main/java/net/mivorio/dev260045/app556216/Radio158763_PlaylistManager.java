/*
 * Runs playlist loading, expanding and saving as queued background work and reports each outcome
 * through local broadcasts. A caller starts the service with an intent whose action picks load,
 * expand, save or cancel. onHandleIntent handles these one at a time on the worker thread, while
 * onStartCommand catches a cancel earlier on the main thread. setStatus keeps a PlaylistStatus in
 * the instance and also persists it to private preferences, so static helpers can query it without
 * a service instance. A loaded or expanded playlist goes into a static field, which later expand
 * and save requests read.
 */
package net.mivorio.dev260045.app556216;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio158763_PlaylistManager extends IntentService
{
   /**
    * onHandleIntent and onStartCommand compare an incoming action with these names by equals, so
    * any other action string falls through and does nothing.
    */
   private static final String ACTION_PREFIX =
      "net.mivorio.dev260045.app556216.Radio158763.PlaylistManager.";
   private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
   private static final String EXTRA_PREFIX =
      "net.mivorio.dev260045.app556216.PlaylistManager.extra.";
   private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
   /**
    * The value is in milliseconds. Zero or less turns off the staleness check in loadPlaylist.
    */
   private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   /**
    * Broadcasts carry the PlaylistStatus as its name string under this key, so receivers can map
    * it back with valueOf.
    */
   private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
   private static final String EXTRA_SAVE_AFTER = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
   private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
   private static final String BROADCAST_PREFIX =
      "net.mivorio.dev260045.app556216.Radio158763.PlaylistManager.broadcast.";
   /**
    * These are sent only through LocalBroadcastManager, so only receivers registered in this app
    * process get them.
    */
   private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
   private static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
   private static final String BROADCAST_EXPANDED	= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
   /**
    * This preferences file holds a single key, "STATUS", which setStatus writes and getStatus
    * reads.
    */
   private static final String PREFS_NAME =
      "net.mivorio.dev260045.app556216.Radio158763.PlaylistManager";

   /**
    * The field is static so the playlist outlives any one service instance and can be reached
    * through getCurrentPlaylist. The load and expand handlers on the worker thread replace it, and
    * save reads it.
    */
   private static Playlist currentPlaylist;
   /**
    * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
    * while onHandleIntent is running on the worker thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   private volatile PlaylistStatus status;
   /**
    * Once set by a cancel, this is never cleared, so every later load or expand handled by the
    * same instance reports a cancel.
    */
   private volatile boolean cancelled;
   /**
    * This is assigned in onCreate, which runs before any intent is handled, so every broadcast
    * path can use it.
    */
   private android.support.v4.content.LocalBroadcastManager broadcastManager;
   // ========================================================================
   public Radio158763_PlaylistManager()
   {
      super("Radio158763_PlaylistManager");
      // This initial value exists only in memory. The persisted status stays unchanged until the
      // first setStatus call.
      status = PlaylistStatus.UNKNOWN;
   }
   // ========================================================================
   static Intent createLoadIntent(Context context, String playlistFilename)
   {
      Intent i = new Intent(ACTION_LOAD, null, context, Radio158763_PlaylistManager.class);
      i.putExtra(EXTRA_FILENAME, playlistFilename);
      // A max age of 0 skips the age check, so a load started through this factory never reports
      // STALE. An intent without the extra gets the one-day default instead.
      i.putExtra(EXTRA_MAX_AGE, (long)0);
      return i;
   }
   // ========================================================================
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;

      // Persist the status so that getStatus(ContextWrapper) can read it.
      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

      if (prefs != null)
      {
         SharedPreferences.Editor ed = prefs.edit();
         if (ed != null)
         {
            ed.putString("STATUS", status.name());
            // commit writes synchronously, so the new status is already persisted by the time any
            // broadcast that follows it goes out.
            ed.commit();
         }
      }
   }
   // ========================================================================
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }
   // ========================================================================
   static PlaylistStatus getStatus(ContextWrapper context)
   {
      // If nothing has been persisted yet, the result is UNKNOWN.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

      if (prefs != null && prefs.contains("STATUS"))
      {
         // setStatus stores status.name(), so valueOf maps the stored string back to the same
         // constant.
         status = PlaylistStatus.valueOf(
            prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }
   // ========================================================================
   static boolean isExpanding(ContextWrapper context)
   {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }
   // ========================================================================
   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }
   // ========================================================================
   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }
   // ========================================================================
   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }
   // ========================================================================
   private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis)
   {
      Playlist playlist = null;

      // The loader is stored in the field before load runs, so a cancel in onStartCommand or
      // onDestroy can flag it while the load is in progress.
      loader = new Playlist.PlaylistLoader();
      if (loader == null) {
    	  return playlist;
      }

      try
      {
         // The time is taken before loading. The playlist's age is later measured against this
         // moment.
         long timestamp = System.currentTimeMillis();
         loader.load(this, playlistFilename);

         // Returns null with the status left as LOADING. The caller treats a cancelled loader as a
         // cancel.
         if (loader.isCancelled() || loader.hasFailed()) {
        	 return playlist;
         }
         else
         {
            // Example: a loader timestamp two hours old with the default maximum gives age
            // 7,200,000, which is below 86,400,000, so the playlist is fresh. A timestamp in the
            // future gives a negative age and is treated as stale.
            long age = timestamp - loader.timestamp;
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
            {
               setStatus(PlaylistStatus.STALE);
               return null;
            }
            // The playlist object is built only after the staleness check passes. A stale file
            // yields null with status STALE.
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears about the playlist before onHandleIntent sends the loaded
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
         }
      }
      catch (FileNotFoundException e)
      {
         // A missing file is kept apart from other I/O errors, so receivers can tell NOT_FOUND
         // from ERROR_LOADING.
         setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_LOADING);
      }

      return playlist;
   }
   // ========================================================================
   @Override
   public void onCreate()
   {
      super.onCreate();
      broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }
   // ========================================================================
   @Override
   public void onDestroy()
   {
      // If shutting down before loading or expanding is finished,
      // interrupt it.
      if (status != PlaylistStatus.SAVING && loader != null &&
         (loader.isRunning() || loader.isPending()))
      {
         // savePlaylist reuses the loader field, so the SAVING check keeps the loader of a save in
         // progress from being flagged as cancelled.
         loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (expander != null && (expander.isRunning() || expander.isPending()))
      {
         expander.cancel();
      }
      super.onDestroy();
   }
   // ========================================================================
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent == null) return;
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
         // LOADING is persisted before the filename is checked, so isLoadingOrExpanding already
         // returns true while this request runs.
         setStatus(PlaylistStatus.LOADING);
         String filename = intent.getStringExtra(EXTRA_FILENAME);
         // When the extra is absent, the maximum age is one day: 1000 × 60 × 60 × 24 = 86,400,000
         // ms.
         long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, (long)1000*60*60*24);
         if (filename == null || "".equals(filename))
         {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
         }
         else
         {
            Playlist playlist = loadPlaylist(filename, maxAge);
            // A cancel, a cancelled loader or a cancelled expander all report CANCELLED_LOADING instead
            // of the loaded result.
            if (cancelled
               ||
               (loader != null && loader.isCancelled())
               ||
               (expander != null && expander.isCancelled()))
            {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
            }
            else // !cancelled and !loader.isCancelled() and !expander.isCancelled()
            {
               if (playlist == null)
               {
                  // This broadcast carries whatever status loadPlaylist left, for example STALE or
                  // NOT_FOUND. A failed loader leaves LOADING.
                  Intent errorIntent = new Intent();
                  errorIntent.setAction(BROADCAST_NOT_LOADED);
                  errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  errorIntent.putExtra(EXTRA_STATUS, status.name());
                  errorIntent.putExtra(EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(errorIntent);
               }
               else
               {
                  if (playlist != null)
                  {
                     Intent completionIntent = new Intent();
                     completionIntent.setAction(BROADCAST_LOADED);
                     completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // currentPlaylist is replaced only by a successful load, before the broadcast
                     // is sent, so receivers calling getCurrentPlaylist see the new playlist.
                     currentPlaylist = playlist;
                     completionIntent.putExtra(EXTRA_FILENAME, filename);
                     completionIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(completionIntent);
                  }
               }
            }
         }
      }
      else if (ACTION_EXPAND.equals(action))
      {
         setStatus(PlaylistStatus.EXPANDING);
         // Expanding works on the playlist left by an earlier load or by setCurrentPlaylist.
         // Without one, it fails at once with ERROR_EXPANDING.
         Playlist playlist = currentPlaylist;
         if (playlist == null)
         {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
         }
         String origId = playlist.id;
         // Each of the four array ids must be supplied. 0 is not a valid resource id, so
         // getStringArray throws Resources.NotFoundException for a missing extra.
         int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
         int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
         int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
         int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
         String filename = intent.getStringExtra(EXTRA_FILENAME);
         boolean willSave = false;
         // An empty filename disables saving. A null filename still reads the flag, and
         // savePlaylist then reports ERROR_SAVING.
         if (!"".equals(filename))
         {
            willSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);
         }
         Playlist expandedPlaylist = null;
         if (cancelled)
         {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
         }
         else
         {
            Resources res = getResources();
            if (res != null)
            {
               // The expander copies folder, url, title and base from the source playlist, so the
               // expanded playlist keeps those fields.
               expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
               if (expander != null)
               {
                  String[] files = res.getStringArray(filesResId);
                  String[] titles = res.getStringArray(titlesResId);
                  String[] descriptions = res.getStringArray(descriptionsResId);
                  String[] trackTypes = res.getStringArray(trackTypesResId);
                  expander.folder = playlist.folder;
                  expander.url = playlist.url;
                  expander.title = playlist.title; 
                  expander.base = playlist.base;
                  expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
               }
            }
         }
         // After a cancel, the error names origId, the playlist that was being expanded, since no
         // expanded result exists.
         if (expander != null && expander.isCancelled())
         {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, origId);
            return;
         }
         if (expandedPlaylist != null)
         {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (expandedPlaylist != null)
            {
               Intent completionIntent = new Intent();
               completionIntent.setAction(BROADCAST_EXPANDED);
               completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
               completionIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
               // currentPlaylist is swapped for the expanded playlist before the broadcast goes
               // out, so receivers see the expanded version.
               currentPlaylist = expandedPlaylist;
               broadcastManager.sendBroadcast(completionIntent);
            }
            // Saving happens after the expanded broadcast, so the status then moves on from
            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
            if (willSave) savePlaylist(expandedPlaylist, filename);
         }
         else
         {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, origId);
         }
      }
      else if (ACTION_SAVE.equals(action))
      {
         setStatus(PlaylistStatus.SAVING);
         String filename = intent.getStringExtra(EXTRA_FILENAME);
         // This saves whatever currentPlaylist holds. A null playlist or a missing filename ends
         // as ERROR_SAVING.
         savePlaylist(currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
         // Cancelling is handled in onStartCommand.
      }
   }
   // ========================================================================
   private void savePlaylist(Playlist playlist, String filename)
   {
      boolean error = false;
      // A null playlist, a null filename or an empty filename skips the save, and the method
      // reports ERROR_SAVING.
      if (playlist == null || filename == null || "".equals(filename))
      {
         error = true;
      }
      else
      {
         // Status is set to SAVING again here because the expand path arrives with EXPANDED still
         // set.
         setStatus(PlaylistStatus.SAVING);
         // The playlist is wrapped in a loader because the loader performs the write.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader != null)
         {
            try
            {
               loader.save(this, filename);
               // SAVED is persisted before the completion broadcast is sent.
               setStatus(PlaylistStatus.SAVED);
               Intent completionIntent = new Intent();
               completionIntent.setAction(BROADCAST_SAVED);
               completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
               completionIntent.putExtra(EXTRA_FILENAME, filename);
               broadcastManager.sendBroadcast(completionIntent);
            }
            catch (IOException e)
            {
               e.printStackTrace();
               error = true;
            }
         }
      }
      if (error)
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }
   // ========================================================================
   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status is read from the field, so every caller sets the error status first.
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
      {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null)
      {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(intent);
   }
   // ========================================================================
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // onStartCommand runs on the main thread as soon as the intent arrives. A cancel therefore
      // flags running work at once instead of waiting in the queue behind it.
      if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
      {
         cancelled = true;
         if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
         if (expander != null) expander.cancel();
         // stopSelf() without a start id stops the service and leads to onDestroy, which also
         // cancels an unfinished loader or expander.
         stopSelf();
      }
      // The cancel intent is still passed to super, so it is also queued, and onHandleIntent then
      // ignores it.
      return super.onStartCommand(intent, flags, startId);
   }
   // ========================================================================
   public static String getActionPrefix()
   {
      // This lets code outside the class compose action names from the shared prefix.
      return ACTION_PREFIX;
   }
}
