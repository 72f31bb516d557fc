package net.mivorio.dev260045.app556216;

import android.content.Context;
import android.content.SharedPreferences;

/** The user's podcast playback settings. */
final class PodcastPreferences
{
   private static final String PREFS_NAME = "net.mivorio.dev260045.app556216.PodcastPreferences";
   private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

   private PodcastPreferences()
   {
   }

   /** The stored player type, STREAM when none is stored. */
   static PlayerType getPlayerType(Context context)
   {
      SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      return PlayerType.valueOf(prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
   }
}
