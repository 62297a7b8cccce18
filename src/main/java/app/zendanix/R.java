package app.zendanix;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int launcher_background = 0x7f060042;
    public static int boot_background = 0x7f060022;
  }

  public static final class drawable {
    private drawable() {}

    public static int boot_window = 0x7f080059;
    public static int ic_brand_mark = 0x7f08007a;
    public static int ic_launcher_foreground = 0x7f080081;
    public static int ic_splash_mark = 0x7f080082;
    public static int ic_stat_zendanix = 0x7f080083;
    public static int ic_stat_terminal = 0x7f080084;
    public static int hub_chip_bg = 0x7f080079;
  }

  public static final class style {
    private style() {}

    public static int Theme_ZendaNix = 0x7f11010f;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f130000;
    public static int network_security_config = 0x7f130001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f100021;
    public static int fgs_notification_title = 0x7f100047;
    public static int fgs_notification_desktop_title = 0x7f100045;
    public static int fgs_notification_stop_jobs = 0x7f100046;
    public static int fgs_notification_desktop = 0x7f100044;
    public static int explore_apps = 0x7f100043;
    public static int installed_apps_title = 0x7f100056;
    public static int installed_apps_empty = 0x7f100055;
    public static int active_sessions_title = 0x7f10001b;
    public static int terminal_card_subtitle = 0x7f1000a8;
    public static int home_tagline = 0x7f100052;
  }

  public static final class plurals {
    private plurals() {}

    public static int fgs_notification_sessions = 0x7f0f0000;
  }

  public static final class id {
    private id() {}

    public static int hub_chips = 0x7f0a0074;
    public static int hub_chip = 0x7f0a0073;
    public static int hub_title = 0x7f0a007a;
    public static int hub_rows = 0x7f0a0079;
    public static int hub_row_line = 0x7f0a0078;
    public static int hub_row_dot = 0x7f0a0076;
    public static int hub_row_label = 0x7f0a0077;
    public static int hub_row = 0x7f0a0075;
  }

  public static final class layout {
    private layout() {}

    public static int notification_hub_collapsed = 0x7f0d0023;
    public static int notification_hub_chip = 0x7f0d0022;
    public static int notification_hub_row = 0x7f0d0025;
    public static int notification_hub_expanded = 0x7f0d0024;
  }

  public static final class font {
    private font() {}

    public static int ibm_plex_mono_bold = 0x7f090000;
    public static int ibm_plex_mono_regular = 0x7f090001;
    public static int jetbrains_mono_nl_bold = 0x7f090002;
    public static int jetbrains_mono_nl_italic = 0x7f090003;
    public static int jetbrains_mono_nl_regular = 0x7f090004;
    public static int roboto_mono_var = 0x7f090005;
    public static int source_code_pro_var = 0x7f090006;
    public static int space_mono_bold = 0x7f090007;
    public static int space_mono_regular = 0x7f090008;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_round = 0x7f0e0001;
  }
}
