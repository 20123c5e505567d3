package io.github.tordeno.NotyIsFolded;

/** Application resource identifiers. */
public final class R {
  private R() {}

  public static final class bool {
    public static int uses_european_portuguese = 0x7f020000;
    public static int uses_latin_american_spanish = 0x7f020001;

    private bool() {}
  }

  public static final class color {
    public static int launcher_icon_background = 0x7f030004;

    private color() {}
  }

  public static final class drawable {
    public static int ic_back = 0x7f050000;
    public static int ic_filter = 0x7f050007;
    public static int ic_launcher_foreground = 0x7f050008;
    public static int ic_more = 0x7f050009;
    public static int ic_reset = 0x7f05000a;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;

    private mipmap() {}
  }

  public static final class plurals {
    public static int channels_folded = 0x7f0a0000;
    public static int configured_channel_count = 0x7f0a0001;

    private plurals() {}
  }

  public static final class string {
    public static int about = 0x7f0b0000;
    public static int app_language = 0x7f0b0004;
    public static int app_license = 0x7f0b0005;
    public static int app_name = 0x7f0b0006;
    public static int app_source = 0x7f0b0007;
    public static int app_version = 0x7f0b0008;
    public static int appearance = 0x7f0b0009;
    public static int apps = 0x7f0b000a;
    public static int backup_and_restore = 0x7f0b000b;
    public static int backup_checksum_absent = 0x7f0b000c;
    public static int backup_checksum_matches = 0x7f0b000d;
    public static int backup_checksum_mismatch = 0x7f0b000e;
    public static int backup_export = 0x7f0b000f;
    public static int backup_export_failed = 0x7f0b0010;
    public static int backup_export_summary = 0x7f0b0011;
    public static int backup_exported = 0x7f0b0012;
    public static int backup_import = 0x7f0b0013;
    public static int backup_include_checksum = 0x7f0b0014;
    public static int backup_invalid = 0x7f0b0015;
    public static int backup_read_failed = 0x7f0b0016;
    public static int backup_replace_summary = 0x7f0b0017;
    public static int backup_restore = 0x7f0b0018;
    public static int backup_restore_anyway = 0x7f0b0019;
    public static int backup_restore_failed = 0x7f0b001a;
    public static int backup_restore_title = 0x7f0b001b;
    public static int backup_restored = 0x7f0b001c;
    public static int cancel = 0x7f0b0024;
    public static int channel_id_and_importance = 0x7f0b0025;
    public static int channel_importance = 0x7f0b0026;
    public static int channel_rules_reset = 0x7f0b0027;
    public static int channels = 0x7f0b0028;
    public static int clear_search = 0x7f0b0029;
    public static int configured_apps = 0x7f0b002c;
    public static int configured_channels = 0x7f0b002d;
    public static int connecting_system_ui = 0x7f0b002e;
    public static int enable_module_scope = 0x7f0b0032;
    public static int error_connect_lsposed = 0x7f0b0033;
    public static int error_save_rule = 0x7f0b0034;
    public static int error_send_request = 0x7f0b0035;
    public static int error_system_ui_request = 0x7f0b0036;
    public static int error_system_ui_timeout = 0x7f0b0037;
    public static int filter_apps_hint = 0x7f0b0038;
    public static int filter_channels_hint = 0x7f0b0039;
    public static int filter_close_hint = 0x7f0b003a;
    public static int filter_disabled = 0x7f0b003b;
    public static int filter_enabled = 0x7f0b003c;
    public static int fold = 0x7f0b003d;
    public static int fold_minimum_channels = 0x7f0b003e;
    public static int fold_minimum_channels_summary = 0x7f0b003f;
    public static int follow_system = 0x7f0b0040;
    public static int home_options = 0x7f0b0041;
    public static int loading_channels = 0x7f0b0044;
    public static int minimum_channels = 0x7f0b0045;
    public static int module_description = 0x7f0b0046;
    public static int navigate_back = 0x7f0b0047;
    public static int no_channels = 0x7f0b0049;
    public static int no_matching_apps = 0x7f0b004a;
    public static int no_observed_channels = 0x7f0b004b;
    public static int notification_folding = 0x7f0b004d;
    public static int observed_channels = 0x7f0b004e;
    public static int open_source_components = 0x7f0b004f;
    public static int reconnect = 0x7f0b0052;
    public static int reset_all_channels = 0x7f0b0053;
    public static int reset_all_channels_summary = 0x7f0b0054;
    public static int reset_all_channels_title = 0x7f0b0055;
    public static int reset_app_channels = 0x7f0b0056;
    public static int reset_app_channels_summary = 0x7f0b0057;
    public static int reset_app_channels_title = 0x7f0b0058;
    public static int reset_channels = 0x7f0b0059;
    public static int restart_system_ui = 0x7f0b005a;
    public static int search_apps = 0x7f0b005b;
    public static int settings = 0x7f0b005d;
    public static int sort_apps = 0x7f0b005f;
    public static int sort_ascending = 0x7f0b0060;
    public static int sort_descending = 0x7f0b0061;
    public static int sort_direction = 0x7f0b0062;
    public static int sort_install = 0x7f0b0063;
    public static int sort_last_post = 0x7f0b0064;
    public static int sort_name = 0x7f0b0065;
    public static int sort_update = 0x7f0b0066;
    public static int source_all = 0x7f0b0067;
    public static int source_code = 0x7f0b0068;
    public static int source_system = 0x7f0b0069;
    public static int source_user = 0x7f0b006a;
    public static int system_ui_restarted = 0x7f0b0070;
    public static int theme = 0x7f0b0073;
    public static int theme_dark = 0x7f0b0074;
    public static int theme_light = 0x7f0b0075;
    public static int turn_off_channel_filter = 0x7f0b0078;
    public static int turn_on_channel_filter = 0x7f0b0079;
    public static int unfold = 0x7f0b007a;
    public static int waiting_for_system_ui = 0x7f0b007b;
    public static int wallpaper_colors = 0x7f0b007c;
    public static int wallpaper_colors_summary = 0x7f0b007d;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0c0000;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f0e0000;
    public static int locales_config = 0x7f0e0001;

    private xml() {}
  }
}
