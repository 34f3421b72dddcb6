package app.glide;

/**
 * Integer IDs for the two string resources named for the playback channel and its description.
 */
public abstract class R$string {
      public static int channel_playback = 2131820586;
      public static int channel_playback_desc = 2131820587;
   }
