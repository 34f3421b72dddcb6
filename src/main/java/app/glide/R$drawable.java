package app.glide;

/**
 * Integer resource IDs for the app's drawables, one public static field per image. The fields are
 * not final, so readers get the value at run time instead of a constant folded into their code.
 * Names group related images: the ic_ icons include paired states such as ic_heart and
 * ic_heart_fill, or ic_mini_play and ic_mini_pause, plus three ic_repeat variants, while the w_
 * entries stand apart.
 */
public abstract class R$drawable {
  public static int ic_back = 2131230859;
    public static int ic_bell = 2131230860;
    public static int ic_block = 2131230861;
    public static int ic_bug = 2131230862;
    public static int ic_check_bold = 2131230869;
    public static int ic_chev = 2131230870;
    public static int ic_close = 2131230873;
    public static int ic_copy = 2131230874;
    public static int ic_data = 2131230875;
    public static int ic_download = 2131230876;
    public static int ic_forward10 = 2131230879;
    public static int ic_gear = 2131230880;
    public static int ic_hd = 2131230881;
    public static int ic_heart = 2131230882;
    public static int ic_heart_fill = 2131230883;
    public static int ic_hide = 2131230884;
    public static int ic_info = 2131230885;
    public static int ic_list = 2131230890;
    public static int ic_lock = 2131230891;
    public static int ic_logo = 2131230892;
    public static int ic_mini_pause = 2131230896;
    public static int ic_mini_play = 2131230897;
    public static int ic_moon = 2131230898;
    public static int ic_more_h = 2131230899;
    public static int ic_music = 2131230905;
    public static int ic_net = 2131230906;
    public static int ic_peak = 2131230907;
    public static int ic_pip = 2131230908;
    public static int ic_pip_audio = 2131230909;
    public static int ic_pip_bubble = 2131230910;
    public static int ic_play = 2131230911;
    public static int ic_repeat = 2131230912;
    public static int ic_repeat_off = 2131230913;
    public static int ic_repeat_one = 2131230914;
    public static int ic_replay10 = 2131230915;
    public static int ic_report = 2131230916;
    public static int ic_scissors = 2131230917;
    public static int ic_script = 2131230918;
    public static int ic_shorts = 2131230920;
    public static int ic_skip = 2131230921;
    public static int ic_speed = 2131230922;
    public static int ic_stat_glide = 2131230924;
    public static int ic_sync = 2131230925;
    public static int ic_timer = 2131230927;
    public static int ic_trash = 2131230928;
    public static int ic_tune = 2131230929;
    /**
     * The w_ drawables share their prefix with the view IDs in R$id, and the widget_ layouts in
     * R$layout sit alongside them.
     */
    public static int w_disc = 2131231007;
    public static int w_pause = 2131231010;
    public static int w_play = 2131231011;
}
