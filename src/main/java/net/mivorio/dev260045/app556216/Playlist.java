package net.mivorio.dev260045.app556216;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's list of tracks with a current position. Playlists are made by a PlaylistExpander
 * (from the station's four string-arrays) or read back by a PlaylistLoader.
 */
class Playlist extends PlaylistMetadata
{
   enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

   enum ShuffleMode { SEQUENTIAL, SHUFFLE }

   /** Where a playlist came from: AUTOMATIC = built from the app's station arrays. */
   enum PlaylistSource { AUTOMATIC }

   /** Why the position moves on: MANUAL = the user asked for the next track. */
   enum AdvanceReason { MANUAL }

   /** The track-type code of an entry that names a remote M3U list to be expanded into tracks. */
   static final String TRACK_TYPE_PLAYLIST = "playlist";

   PlaylistSource source;
   ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
   RepeatMode repeatMode = RepeatMode.OFF;
   /** The player's state for this list, as the screens last copied it from AudioService. */
   AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

   private final List<AudioItem> items = new ArrayList<AudioItem>();
   private int currentIndex = -1;
   /** When the tracks were expanded; kept through saves so that a saved list can go stale. */
   private long expandedAt;
   private final Random random = new Random();

   private Playlist()
   {
   }

   int size()
   {
      return items.size();
   }

   AudioItem getItem(int index)
   {
      return items.get(index);
   }

   String getUri(int index)
   {
      return items.get(index).uri;
   }

   /** The current track's index, -1 if none. */
   int getCurrentIndex()
   {
      return currentIndex;
   }

   void setCurrentIndex(int index)
   {
      currentIndex = index;
   }

   boolean isValidIndex(int index)
   {
      return index >= 0 && index < items.size();
   }

   boolean isCurrentIndex(int index)
   {
      return index == currentIndex;
   }

   /** The item at the current index, or null. */
   AudioItem getCurrentItem()
   {
      return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
   }

   /** The index of the first item equal to item, -1 if none. */
   int indexOf(AudioItem item)
   {
      return items.indexOf(item);
   }

   /** The index of the first item with this uri, -1 if none. */
   int indexOfUri(String uri)
   {
      for (int i = 0; i < items.size(); i++)
      {
         String u = items.get(i).uri;
         if (u == null ? uri == null : u.equals(uri)) return i;
      }
      return -1;
   }

   /** Moves the current index back one track; from the first track, to the last under ALL_TRACKS. */
   void previous()
   {
      if (items.isEmpty())
      {
         currentIndex = -1;
      }
      else if (currentIndex > 0)
      {
         currentIndex = Math.min(currentIndex, items.size()) - 1;
      }
      else
      {
         currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
      }
   }

   /**
    * Moves the current index on: to a random other track when shuffling, else to the next one;
    * from the last track back to the first only under ALL_TRACKS.
    */
   void next(AdvanceReason reason)
   {
      int n = items.size();
      if (n == 0)
      {
         currentIndex = -1;
      }
      else if (shuffleMode == ShuffleMode.SHUFFLE && n > 1)
      {
         int i = random.nextInt(n - 1);
         currentIndex = isValidIndex(currentIndex) && i >= currentIndex ? i + 1 : i;
      }
      else
      {
         if (currentIndex + 1 < n) currentIndex++;
         else currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? 0 : n - 1;
      }
   }

   /** True when other is the same playlist (same id), though maybe another instance. */
   boolean matches(Playlist other)
   {
      return other != null && id != null && id.equals(other.id);
   }

   /** True when other is this very instance. */
   boolean isEqualTo(Object other)
   {
      return this == other;
   }

   /** Nothing to check: playlists are consistent once built. */
   static void checkConsistency()
   {
   }

   /**
    * True when the station's arrays name a remote list to expand: such a playlist is built by the
    * station's manager (off the main thread) and kept in a file that goes stale.
    */
   static boolean isExpandable(Context context, int trackTypesRes, int filesRes)
   {
      Resources res = context.getResources();
      String[] types = res.getStringArray(trackTypesRes);
      String[] files = res.getStringArray(filesRes);
      for (int i = 0; i < types.length && i < files.length; i++)
      {
         if (TRACK_TYPE_PLAYLIST.equals(types[i].trim()) && files[i].length() > 0) return true;
      }
      return false;
   }

   // ============================================================================================
   /** Builds a playlist from the four parallel station arrays. */
   static class PlaylistExpander extends PlaylistMetadata
   {
      /** The asset folder of the station ("RadioNNNNNN/radio_playlist_556216_260045_NNNNNN"). */
      String path;
      /** The class name of the screen that owns the playlist; becomes the playlist's id. */
      String ownerClassName;
      PlaylistSource source = PlaylistSource.AUTOMATIC;
      ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
      RepeatMode repeatMode = RepeatMode.OFF;

      private static final int PENDING = 0, RUNNING = 1, FINISHED = 2, FAILED = 3;
      private final List<AudioItem> items = new ArrayList<AudioItem>();
      private volatile int phase = PENDING;
      private volatile boolean cancelled;

      /** For a screen, which sets the fields and adds its station's arrays. */
      PlaylistExpander(Context context)
      {
      }

      /** For a manager: name is the current playlist's name (its asset folder). */
      PlaylistExpander(String id, String name)
      {
         this.id = id;
         this.name = name;
      }

      /** Adds the tracks of the four station string-arrays. */
      PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
         int descriptionsRes, int trackTypesRes)
      {
         Resources res = context.getResources();
         return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
            res.getStringArray(descriptionsRes), res.getStringArray(trackTypesRes));
      }

      /**
       * Adds one track per entry; an entry of type "playlist" is fetched and gives one track per
       * uri of its M3U list. Stops early when cancelled; a list that cannot be read fails the
       * expansion (build then returns null).
       */
      PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
         String[] trackTypes)
      {
         phase = RUNNING;
         try
         {
            for (int i = 0; i < files.length && !cancelled; i++)
            {
               String title = i < titles.length ? titles[i] : "";
               String description = i < descriptions.length ? descriptions[i] : "";
               String type = i < trackTypes.length ? trackTypes[i].trim() : "";
               if (TRACK_TYPE_PLAYLIST.equals(type))
               {
                  expandList(files[i], title, description);
               }
               else
               {
                  items.add(new AudioItem(files[i], title, description,
                     AudioItem.Kind.fromTrackType(type)));
               }
            }
            phase = FINISHED;
         }
         catch (IOException e)
         {
            e.printStackTrace();
            phase = FAILED;
         }
         return this;
      }

      /** Reads an M3U list: "#EXTINF:seconds,title" lines, then uris (-1 seconds: live). */
      private void expandList(String listUri, String title, String description) throws IOException
      {
         URL base = new URL(listUri);
         URLConnection connection = base.openConnection();
         connection.setConnectTimeout(15000);
         connection.setReadTimeout(15000);
         if (connection instanceof HttpURLConnection
            && ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK)
         {
            int code = ((HttpURLConnection) connection).getResponseCode();
            ((HttpURLConnection) connection).disconnect();
            throw new IOException("Cannot read " + listUri + ": HTTP " + code);
         }
         BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
         try
         {
            String entryTitle = null;
            boolean live = true;
            String line;
            while (!cancelled && (line = in.readLine()) != null)
            {
               line = line.trim();
               if (line.startsWith("#EXTINF:"))
               {
                  int comma = line.indexOf(',');
                  String seconds = comma < 0 ? line.substring(8) : line.substring(8, comma);
                  live = Double.parseDouble(seconds.trim().split("\\s")[0]) < 0;
                  entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
               }
               else if (line.length() > 0 && !line.startsWith("#"))
               {
                  items.add(new AudioItem(new URL(base, line).toString(),
                     entryTitle != null && entryTitle.length() > 0 ? entryTitle : title, description,
                     live ? AudioItem.Kind.STREAM : AudioItem.Kind.FILE));
                  entryTitle = null;
                  live = true;
               }
            }
         }
         catch (NumberFormatException e)
         {
            throw new IOException("Bad #EXTINF in " + listUri, e);
         }
         finally
         {
            in.close();
         }
      }

      /** The new playlist, or null when the expansion failed or was cancelled. */
      Playlist build()
      {
         if (cancelled || phase == FAILED) return null;
         Playlist p = new Playlist();
         p.copyMetadata(this);
         if (ownerClassName != null) p.id = ownerClassName;
         if (path != null)
         {
            if (p.name == null) p.name = path;
            if (p.title == null) p.title = path;
            if (p.folder == null) p.folder = path;
         }
         if (p.folder == null) p.folder = p.name;
         p.source = source;
         p.shuffleMode = shuffleMode;
         p.repeatMode = repeatMode;
         p.items.addAll(items);
         p.currentIndex = items.isEmpty() ? -1 : 0;
         p.expandedAt = System.currentTimeMillis();
         return p;
      }

      /** Asks a running expand to stop; safe to call from another thread. */
      void cancel()
      {
         cancelled = true;
      }

      boolean isCancelled()
      {
         return cancelled;
      }

      boolean isRunning()
      {
         return phase == RUNNING;
      }

      boolean isPending()
      {
         return phase == PENDING;
      }
   }

   // ============================================================================================
   /** Reads a playlist from, or writes one to, a JSON file in the app's private storage. */
   static class PlaylistLoader
   {
      enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

      /** Set to CANCELLED from another thread to stop a load or save. */
      volatile LoadState state = LoadState.PENDING;
      /** When the loaded playlist was expanded (ms since the epoch). */
      long timestamp;

      private Playlist playlist;
      private JSONObject json;

      /** For loading. */
      PlaylistLoader()
      {
      }

      /** For saving playlist. */
      PlaylistLoader(Playlist playlist)
      {
         this.playlist = playlist;
      }

      /** Reads the file; a missing one throws FileNotFoundException. */
      void load(Context context, String filename) throws IOException
      {
         if (!begin()) return;
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         InputStream in = context.openFileInput(filename);
         try
         {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
            {
               if (state == LoadState.CANCELLED) return;
               bytes.write(buffer, 0, n);
            }
         }
         catch (IOException e)
         {
            finish(LoadState.FAILED);
            throw e;
         }
         finally
         {
            in.close();
         }
         try
         {
            json = new JSONObject(bytes.toString("UTF-8"));
            timestamp = json.getLong("timestamp");
         }
         catch (JSONException e)
         {
            finish(LoadState.FAILED);
            throw new IOException("Bad playlist file " + filename, e);
         }
         finish(LoadState.FINISHED);
      }

      /** The playlist read by load, or null if none was read. */
      Playlist createPlaylist(Context context) throws IOException
      {
         if (json == null) return null;
         try
         {
            Playlist p = new Playlist();
            p.getMetadata(json);
            if (json.has("source")) p.source = PlaylistSource.valueOf(json.getString("source"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.expandedAt = json.getLong("timestamp");
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++)
            {
               JSONObject o = array.getJSONObject(i);
               AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                  o.optString("description", null), AudioItem.Kind.valueOf(o.getString("type")));
               item.album = o.optString("album", null);
               item.artist = o.optString("artist", null);
               item.year = o.optString("year", null);
               p.items.add(item);
            }
            p.currentIndex = json.getInt("currentIndex");
            return p;
         }
         catch (JSONException | IllegalArgumentException e)
         {
            throw new IOException("Bad playlist content", e);
         }
      }

      /** Writes the playlist given to the constructor. */
      void save(Context context, String filename) throws IOException
      {
         if (!begin()) throw new InterruptedIOException("Save cancelled");
         byte[] data;
         try
         {
            JSONObject o = new JSONObject();
            playlist.putMetadata(o);
            if (playlist.source != null) o.put("source", playlist.source.name());
            o.put("shuffleMode", playlist.shuffleMode.name());
            o.put("repeatMode", playlist.repeatMode.name());
            o.put("currentIndex", playlist.currentIndex);
            o.put("timestamp", playlist.expandedAt);
            JSONArray array = new JSONArray();
            for (AudioItem item : playlist.items)
            {
               JSONObject i = new JSONObject();
               i.putOpt("uri", item.uri);
               i.putOpt("title", item.title);
               i.putOpt("description", item.description);
               i.put("type", item.type.name());
               i.putOpt("album", item.album);
               i.putOpt("artist", item.artist);
               i.putOpt("year", item.year);
               array.put(i);
            }
            o.put("items", array);
            data = o.toString().getBytes("UTF-8");
         }
         catch (JSONException e)
         {
            finish(LoadState.FAILED);
            throw new IOException("Cannot write playlist", e);
         }
         if (state == LoadState.CANCELLED) throw new InterruptedIOException("Save cancelled");
         OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
         try
         {
            out.write(data);
         }
         catch (IOException e)
         {
            finish(LoadState.FAILED);
            throw e;
         }
         finally
         {
            out.close();
         }
         timestamp = playlist.expandedAt;
         finish(LoadState.FINISHED);
      }

      /** PENDING to RUNNING; false when already cancelled. */
      private synchronized boolean begin()
      {
         if (state == LoadState.CANCELLED) return false;
         state = LoadState.RUNNING;
         return true;
      }

      /** RUNNING to its end state, unless cancelled meanwhile. */
      private synchronized void finish(LoadState end)
      {
         if (state != LoadState.CANCELLED) state = end;
      }

      boolean isCancelled()
      {
         return state == LoadState.CANCELLED;
      }

      boolean hasFailed()
      {
         return state == LoadState.FAILED;
      }

      boolean isRunning()
      {
         return state == LoadState.RUNNING;
      }

      boolean isPending()
      {
         return state == LoadState.PENDING;
      }
   }
}
