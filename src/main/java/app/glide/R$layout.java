package app.glide;

/**
 * Integer IDs for the four widget_ layouts, including a separate large variant of widget_player.
 */
public abstract class R$layout {
      public static int widget_album = 2131558520;
      public static int widget_player = 2131558521;
      public static int widget_player_large = 2131558522;
      public static int widget_quick = 2131558523;
   }
