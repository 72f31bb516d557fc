package net.mivorio.dev260045.app556216;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: a bundled asset, a remote file or a live stream. */
class AudioItem implements Parcelable
{
   /** What an item's uri names. The track-type codes of the station arrays are the lower-case names. */
   enum Kind
   {
      /** A file bundled in the app's assets, in the playlist's folder. */
      ASSET,
      /** A remote file with an end, which can be downloaded into the cache. */
      FILE,
      /** A live radio stream: no end, never downloaded. */
      STREAM;

      boolean isLiveStream()
      {
         return this == STREAM;
      }

      /** The kind of a track-type code ("asset", "file" or "stream"). */
      static Kind fromTrackType(String trackType)
      {
         return valueOf(trackType.trim().toUpperCase(java.util.Locale.ROOT));
      }
   }

   private static final AudioItem EMPTY = new AudioItem(null, null, null, Kind.FILE);

   String uri;
   String title;
   String description;
   String album;
   String artist;
   String year;
   Kind type;

   AudioItem(String uri, String title, String description, Kind type)
   {
      this.uri = uri;
      this.title = title;
      this.description = description;
      this.type = type;
   }

   /** A placeholder item that is the same as no other item. */
   static AudioItem empty()
   {
      return EMPTY;
   }

   /** Null-safe equality. */
   static boolean areSame(AudioItem a, AudioItem b)
   {
      return a == null ? b == null : a.equals(b);
   }

   /** True when other is this track; the empty item and null match nothing. */
   boolean isSameAs(AudioItem other)
   {
      return other != null && this != EMPTY && other != EMPTY && equals(other);
   }

   boolean isAsset()
   {
      return type == Kind.ASSET;
   }

   /** Remote items can be fetched into the cache (callers leave out live streams themselves). */
   boolean isDownloadable()
   {
      return !isAsset();
   }

   /** Remote items have a uri worth adding to shared text. */
   boolean isShareable()
   {
      return !isAsset();
   }

   @Override
   public boolean equals(Object o)
   {
      if (this == o) return true;
      if (!(o instanceof AudioItem)) return false;
      AudioItem other = (AudioItem) o;
      return eq(uri, other.uri) && type == other.type && eq(title, other.title);
   }

   @Override
   public int hashCode()
   {
      return ((uri == null ? 0 : uri.hashCode()) * 31 + (type == null ? 0 : type.hashCode())) * 31
         + (title == null ? 0 : title.hashCode());
   }

   private static boolean eq(String a, String b)
   {
      return a == null ? b == null : a.equals(b);
   }

   @Override
   public int describeContents()
   {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags)
   {
      out.writeString(uri);
      out.writeString(title);
      out.writeString(description);
      out.writeString(album);
      out.writeString(artist);
      out.writeString(year);
      out.writeString(type.name());
   }

   public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
   {
      @Override
      public AudioItem createFromParcel(Parcel in)
      {
         AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
         item.album = in.readString();
         item.artist = in.readString();
         item.year = in.readString();
         item.type = Kind.valueOf(in.readString());
         return item;
      }

      @Override
      public AudioItem[] newArray(int size)
      {
         return new AudioItem[size];
      }
   };
}
