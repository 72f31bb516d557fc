package net.mivorio.dev260045.app556216;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The descriptive fields a playlist and its expander share. The managers copy some of them from
 * the current playlist to the expander before expanding; build() copies all of them on to the new
 * playlist and the saved file keeps them.
 */
abstract class PlaylistMetadata
{
   /** The owner's class name (the screen that shows the playlist). */
   String id;
   /** The playlist's name; for the stations, the asset folder path. */
   String name;
   String title;
   /** The asset folder that bundled items are opened from ("" or null: none). */
   String folder;

   String album, albumArtUrl, annotation, archiveId, artist, artwork, artworkUrl, author, base,
      baseUrl, category, comments, coverArt, createdAt, creator, description,
      downloadPlaylistExtension, extra, extras, flags, folderPath, format, genre, host, icyUrl, image,
      imageUrl, info, infoURL, link, linkUrl, loader, md5Location, notes, options, owner,
      properties, settings, subtitle, url, version, year;

   /** The station arrays a playlist was built from, where a manager keeps them. */
   String[] files, titles, descriptions, trackTypes;

   private static Field[] fields()
   {
      java.util.List<Field> list = new java.util.ArrayList<Field>();
      for (Field f : PlaylistMetadata.class.getDeclaredFields())
      {
         if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) list.add(f);
      }
      return list.toArray(new Field[0]);
   }

   private static final Field[] FIELDS = fields();

   /** Copies every metadata field of from into this. */
   final void copyMetadata(PlaylistMetadata from)
   {
      try
      {
         for (Field f : FIELDS) f.set(this, f.get(from));
      }
      catch (IllegalAccessException e)
      {
         throw new IllegalStateException(e);
      }
   }

   final void putMetadata(JSONObject json) throws JSONException
   {
      try
      {
         for (Field f : FIELDS)
         {
            Object value = f.get(this);
            if (value instanceof String[])
            {
               JSONArray array = new JSONArray();
               for (String s : (String[]) value) array.put(s);
               json.put(f.getName(), array);
            }
            else if (value != null)
            {
               json.put(f.getName(), value);
            }
         }
      }
      catch (IllegalAccessException e)
      {
         throw new IllegalStateException(e);
      }
   }

   final void getMetadata(JSONObject json) throws JSONException
   {
      try
      {
         for (Field f : FIELDS)
         {
            if (!json.has(f.getName())) continue;
            if (f.getType() == String[].class)
            {
               JSONArray array = json.getJSONArray(f.getName());
               String[] values = new String[array.length()];
               for (int i = 0; i < values.length; i++) values[i] = array.getString(i);
               f.set(this, values);
            }
            else
            {
               f.set(this, json.getString(f.getName()));
            }
         }
      }
      catch (IllegalAccessException e)
      {
         throw new IllegalStateException(e);
      }
   }
}
