/*
 * Runs playlist work on the IntentService worker thread, one queued request at a time: loading a
 * playlist file, expanding the current playlist from string-array resources, and saving it to a
 * file. Each stage records a PlaylistStatus in a volatile field and in private SharedPreferences,
 * so the static query helpers can read progress from any ContextWrapper without a service
 * instance. Results go out as LocalBroadcastManager broadcasts carrying the filename, playlist id
 * or status name. The loaded or expanded playlist lives in a static field that EXPAND and SAVE
 * read, so until something has filled it they end in ERROR_EXPANDING or ERROR_SAVING. A CANCEL
 * request is acted on in onStartCommand on the main thread, setting flags the worker checks after
 * each step.
 */
package net.mivorio.dev260045.app556216;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio252735_PlaylistManager extends IntentService {
   private static final String ACTION_LOAD = "net.mivorio.dev260045.app556216.Radio252735.PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND = "net.mivorio.dev260045.app556216.Radio252735.PlaylistManager.action.EXPAND";
   private static final String ACTION_SAVE = "net.mivorio.dev260045.app556216.Radio252735.PlaylistManager.action.SAVE";
   private static final String ACTION_CANCEL = "net.mivorio.dev260045.app556216.Radio252735.PlaylistManager.action.CANCEL";
   private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app556216.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app556216.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app556216.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app556216.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app556216.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app556216.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app556216.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app556216.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_STATUS = "net.mivorio.dev260045.app556216.PlaylistManager.extra.STATUS";
   private static final String SHARED_PREFS_NAME = "net.mivorio.dev260045.app556216.Radio252735.PlaylistManager";
   private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
   private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app556216.Radio252735.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app556216.Radio252735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app556216.Radio252735.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app556216.Radio252735.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app556216.Radio252735.PlaylistManager.broadcast.ERROR";

   /**
    * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Replaced by every load and save; the main thread may mark it CANCELLED while the worker is
    * still using it.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set only by a CANCEL request and never cleared in this instance, so afterwards every LOAD
    * ends as CANCELLED_LOADING and every EXPAND returns early.
    */
   private volatile boolean cancelled;
   /**
    * Static so the playlist outlives this service instance, which IntentService stops once its
    * queue drains.
    */
   private static Playlist currentPlaylist;
   private LocalBroadcastManager broadcastManager;

   public Radio252735_PlaylistManager() {
      super("Radio252735_PlaylistManager");
   }

   /**
    * Matches the start of every ACTION_ and BROADCAST_ string, so receivers can filter on it; the
    * EXTRA_ keys lack the Radio252735 segment and do not match.
    */
   public static String getActionPrefix() {
      return "net.mivorio.dev260045.app556216.Radio252735.PlaylistManager.";
   }

   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(ACTION_LOAD, null, context, Radio252735_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // A max age of 0 makes loadPlaylist accept the file however old it is, whereas an intent
      // without this extra gets a 24-hour limit.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

      return intent;
   }

   /**
    * Returns null when the file is missing, unreadable, stale, cancelled or failed; a missing,
    * unreadable or stale file leaves its reason in status, while a cancelled or failed loader
    * leaves status at LOADING.
    */
   private Playlist loadPlaylist(String filename, long max_age) {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
         try {
            long start_time = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
               // Age runs from the file's recorded timestamp to the moment loading began; a
               // timestamp 7,200,000 ms before start gives age 7,200,000, inside the 86,400,000 ms
               // default.
               long age = start_time - loader.timestamp;
               // A negative age, from a timestamp later than the start time, counts as stale
               // unless max_age is 0 or less.
               if (max_age <= 0 || (age >= 0 && age <= max_age)) {
                  playlist = loader.createPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
               } else {
                  setStatus(PlaylistStatus.STALE);

                  return null;
               }
            }
         } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   static Playlist getCurrentPlaylist() {

      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Reads the name that setStatus stored, giving UNKNOWN when nothing has been stored yet.
    */
   static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      SharedPreferences shared_prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
      if (shared_prefs != null && shared_prefs.contains(SHARED_PREFS_KEY_STATUS)) {
         status = PlaylistStatus.valueOf(shared_prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   private void setStatus(PlaylistStatus status) {
      this.status = status;

      SharedPreferences shared_prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
      if (shared_prefs != null) {
         SharedPreferences.Editor prefs_editor = shared_prefs.edit();
         if (prefs_editor != null) {
            prefs_editor.putString(SHARED_PREFS_KEY_STATUS, status.name());
            // commit writes synchronously, so a getStatus call made right after this sees the new
            // value.
            prefs_editor.commit();
         }
      }
   }

   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = getStatus(contextWrapper);

      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = getStatus(contextWrapper);

      return status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = getStatus(contextWrapper);

      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * A null playlist or a null or empty filename skips writing and ends as ERROR_SAVING with an
    * error broadcast.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      boolean saved = false;
      if (playlist != null && filename != null && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);

         // Kept in the shared field like a loading loader, but onDestroy leaves it alone while
         // status is SAVING.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader == null) {

            return;
         }
         try {
            loader.save(this, filename);
            saved = true;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      if (saved) {
         setStatus(PlaylistStatus.SAVED);

         Intent intent = new Intent();
         intent.setAction(BROADCAST_PLAYLIST_SAVED);
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         intent.putExtra(EXTRA_FILENAME, filename);
         broadcastManager.sendBroadcast(intent);
      } else {
         setStatus(PlaylistStatus.ERROR_SAVING);
         sendErrorBroadcast(filename, null);
      }
   }

   /**
    * Carries the current status name so receivers can tell which stage failed; filename and
    * playlist id are added only when non-null.
    */
   private void sendErrorBroadcast(String filename, String playlist_id) {
      // Constructs a new Intent object used to broadcast the error
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlist_id != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
      }

      // Broadcasts the Intent to receivers in this app.
      broadcastManager.sendBroadcast(intent);
   }

   @Override
   public void onCreate() {
      super.onCreate();

      // onCreate runs before any intent is delivered, so every sender in this class can use the
      // manager.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A loader in use while saving is not marked cancelled here; pending or running loads and
      // expansions are.
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
         loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (expander != null && (expander.isRunning() || expander.isPending())) {
         expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         final String action = intent.getAction();
         // onStartCommand runs on the main thread even while onHandleIntent is busy on the worker,
         // so CANCEL takes effect now instead of waiting in the queue.
         if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null) {
               loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }

            stopSelf();
         }
      }

      // This also queues the intent for onHandleIntent, where CANCEL does nothing further.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            // Set first so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms.
            long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24l * 60l * 60l * 1000l);

            Playlist playlist = null;

            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               sendErrorBroadcast(filename, null);
            } else {
               playlist = loadPlaylist(filename, max_age);
               // Any of the three cancel signals makes the result CANCELLED_LOADING and leaves
               // currentPlaylist unchanged, even when loadPlaylist already built a playlist and
               // notified AudioService.
               if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                  if (playlist != null) {
                     if (playlist != null) {
                        Intent loaded_intent = new Intent();
                        loaded_intent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        loaded_intent.putExtra(EXTRA_FILENAME, filename);
                        loaded_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loaded_intent);
                     }
                  } else {
                     // The status name here tells receivers why, for example NOT_FOUND, STALE or
                     // ERROR_LOADING.
                     Intent not_loaded_intent = new Intent();
                     not_loaded_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     not_loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                     not_loaded_intent.putExtra(EXTRA_STATUS, status.name());
                     not_loaded_intent.putExtra(EXTRA_FILENAME, filename);
                     broadcastManager.sendBroadcast(not_loaded_intent);
                  }
               } else {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  sendErrorBroadcast(filename, null);
               }
            }
         } else if (ACTION_EXPAND.equals(action)) {
            // Works on whatever currentPlaylist holds; with none it ends as ERROR_EXPANDING with
            // neither filename nor id.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist != null) {
               Playlist playlist;
               String playlist_id = sourcePlaylist.id;

               // Each resource ID is 0 when the extra is absent; the four arrays go to expand
               // together.
               int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               // An empty filename turns saving off; a null filename still reads the flag, and
               // savePlaylist then reports ERROR_SAVING.
               boolean save_after_expanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               // A CANCEL that arrived before expansion returns without building anything.
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  sendErrorBroadcast(null, sourcePlaylist.id);
                  playlist = null;
                  return;
               } else {
                  Resources res = getResources();
                  if (res == null) {
                     playlist = null;
                  } else {
                     // Stored in the field before expanding so onStartCommand can call cancel on
                     // it mid-run.
                     expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                     if (expander == null) {
                        playlist = null;
                     } else {
                        String[] files = res.getStringArray(files_res_id);
                        String[] titles = res.getStringArray(titles_res_id);
                        String[] descriptions = res.getStringArray(descriptions_res_id);
                        String[] track_types = res.getStringArray(track_types_res_id);
                        Playlist.PlaylistExpander playlistExpander = expander;
                        // Carry the playlist-level properties over to the expanded playlist
                        playlistExpander.artist = sourcePlaylist.artist;
                        playlistExpander.artwork = sourcePlaylist.artwork;
                        playlistExpander.album = sourcePlaylist.album;
                        playlistExpander.genre = sourcePlaylist.genre;
                        playlist = playlistExpander.expand(files, titles, descriptions, track_types).build();
                     }
                  }
               }

               // Checked before the result, so a cancel during expansion wins even if expand
               // returned a playlist.
               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  sendErrorBroadcast(null, playlist_id);
               } else if (playlist != null) {
                  setStatus(PlaylistStatus.EXPANDED);

                  // AudioService is handed the source playlist, not the expanded one.
                  AudioService.onPlaylistExpanded(sourcePlaylist);

                  if (playlist != null) {
                     // Constructs a new Intent object used to broadcast data to receivers
                     Intent expanded_intent = new Intent();
                     expanded_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     expanded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Replaced before the broadcast so receivers calling getCurrentPlaylist see
                     // the expanded playlist.
                     currentPlaylist = playlist;
                     // Attaches the playlist id to the broadcast Intent as an "extra".
                     expanded_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                     // Broadcasts the Intent to receivers in this app.
                     broadcastManager.sendBroadcast(expanded_intent);
                  }

                  if (save_after_expanding) {
                     savePlaylist(playlist, filename);
                  }
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  sendErrorBroadcast(null, playlist_id);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               sendErrorBroadcast(null, null);
            }
         } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds; with none, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);
         } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
            ;
         }
      }
   }
}
