package watch.yama.tv;

public final class R {
  private R() {}

  public static final class drawable {
    public static int tv_banner = 2131230986;
    public static int tv_banner_art = 2131230987;
    public static int tv_icon = 2131230988;
    public static int yama_brand_logo = 2131230989;
    public static int yama_splash_logo = 2131230990;

    private drawable() {}
  }

  public static final class id {
    public static int native_detail_back = 2131361961;
    public static int native_detail_content = 2131361962;
    public static int native_details = 2131361963;
    public static int native_episodes = 2131361964;
    public static int native_full_description = 2131361965;
    public static int native_grid = 2131361966;
    public static int native_header = 2131361967;
    public static int native_hero = 2131361968;
    public static int native_hero_art = 2131361969;
    public static int native_hero_brand = 2131361970;
    public static int native_hero_details = 2131361971;
    public static int native_hero_play = 2131361972;
    public static int native_hero_summary = 2131361973;
    public static int native_hero_title = 2131361974;
    public static int native_home = 2131361975;
    public static int native_intro = 2131361976;
    public static int native_language = 2131361977;
    public static int native_more = 2131361978;
    public static int native_movies = 2131361979;
    public static int native_play = 2131361980;
    public static int native_player = 2131361981;
    public static int native_player_audio = 2131361982;
    public static int native_player_back = 2131361983;
    public static int native_player_controls = 2131361984;
    public static int native_player_episodes = 2131361985;
    public static int native_player_forward = 2131361986;
    public static int native_player_play = 2131361987;
    public static int native_player_quality = 2131361988;
    public static int native_player_rewind = 2131361989;
    public static int native_player_skip = 2131361990;
    public static int native_player_speed = 2131361991;
    public static int native_player_subtitles = 2131361992;
    public static int native_refresh = 2131361993;
    public static int native_related = 2131361994;
    public static int native_related_jump = 2131361995;
    public static int native_retry = 2131361996;
    public static int native_root = 2131361997;
    public static int native_rows = 2131361998;
    public static int native_save = 2131361999;
    public static int native_saved = 2131362000;
    public static int native_search = 2131362001;
    public static int native_search_input = 2131362002;
    public static int native_season = 2131362003;
    public static int native_series = 2131362004;
    public static int native_status = 2131362005;
    public static int native_synopsis = 2131362006;
    public static int native_timeline = 2131362007;
    public static int native_topten = 2131362008;
    public static int native_trailer = 2131362009;
    public static int native_upcoming = 2131362010;
    public static int youtube_back = 2131362097;
    public static int youtube_episodes = 2131362098;
    public static int youtube_external = 2131362099;
    public static int youtube_forward = 2131362100;
    public static int youtube_options = 2131362101;
    public static int youtube_play = 2131362102;
    public static int youtube_retry = 2131362103;
    public static int youtube_rewind = 2131362104;
    public static int youtube_root = 2131362105;
    public static int youtube_speed = 2131362106;
    public static int youtube_status = 2131362107;
    public static int youtube_web = 2131362108;

    private id() {}
  }

  public static final class raw {
    public static int native_sample = 2131689472;
    public static int native_tv_fixture = 2131689473;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131755036;

    private string() {}
  }

  public static final class style {
    public static int Theme_YamaTV = 2131820847;
    public static int Theme_YamaTV_Dialog = 2131820848;

    private style() {}
  }
}
