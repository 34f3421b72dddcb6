package app.glide;

/**
 * Integer view IDs, all with the w_ prefix. Pairs such as w_next and w_next_i, or w_toggle and
 * w_toggle_i, give two separate views their own IDs. As non-final fields they are read at run
 * time.
 */
public abstract class R$id {
        public static int w_art = 2131362317;
        public static int w_artist = 2131362318;
        public static int w_bg = 2131362319;
        public static int w_music = 2131362320;
        public static int w_next = 2131362321;
        public static int w_next_i = 2131362322;
        public static int w_prev = 2131362323;
        public static int w_prev_i = 2131362324;
        public static int w_rec = 2131362325;
        public static int w_root = 2131362326;
        public static int w_saved = 2131362327;
        public static int w_search = 2131362328;
        public static int w_subs = 2131362329;
        public static int w_title = 2131362330;
        public static int w_toggle = 2131362331;
        public static int w_toggle_i = 2131362332;
    }
