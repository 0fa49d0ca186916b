package rs.jalvatec.fiskalniracuni;

public final class R {
  private R() {}

  public static final class color {
    public static int accent = 2131034137;

    public static int icon_bg = 2131034177;

    public static int primary = 2131034192;

    public static int primary_dark = 2131034193;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 2131165298;

    private drawable() {}
  }

  public static final class id {
    public static int action_add = 2131230759;

    public static int action_remove = 2131230776;

    public static int action_reset = 2131230777;

    public static int action_update = 2131230779;

    public static int btnScan = 2131230792;

    public static int btnSend = 2131230793;

    public static int btnSetup = 2131230794;

    public static int listReceipts = 2131230832;

    public static int mainPanel = 2131230834;

    public static int progress = 2131230847;

    public static int setupPanel = 2131230869;

    public static int spinnerCompany = 2131230876;

    public static int txtEmpty = 2131230908;

    public static int txtUser = 2131230909;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    private layout() {}
  }

  public static final class menu {
    public static int main_menu = 2131492864;

    private menu() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131623964;

    public static int company_label = 2131623990;

    public static int config_added = 2131623991;

    public static int config_invalid = 2131623992;

    public static int config_updated = 2131623993;

    public static int delete_confirm = 2131623994;

    public static int empty_list = 2131623995;

    public static int menu_add = 2131623996;

    public static int menu_remove = 2131623997;

    public static int menu_reset = 2131623998;

    public static int menu_update = 2131623999;

    public static int no = 2131624000;

    public static int nothing_to_send = 2131624001;

    public static int receipt_added = 2131624002;

    public static int receipt_duplicate = 2131624003;

    public static int receipt_invalid = 2131624004;

    public static int remove_confirm = 2131624005;

    public static int remove_has_receipts = 2131624006;

    public static int reset_confirm = 2131624007;

    public static int scan_button = 2131624008;

    public static int scan_error = 2131624009;

    public static int send_button = 2131624011;

    public static int send_error = 2131624012;

    public static int send_no_config = 2131624013;

    public static int send_ok = 2131624014;

    public static int sending = 2131624015;

    public static int setup_button = 2131624016;

    public static int setup_text = 2131624017;

    public static int setup_title = 2131624018;

    public static int update_corrupt = 2131624020;

    public static int update_downloading = 2131624021;

    public static int update_failed = 2131624022;

    public static int update_later = 2131624023;

    public static int update_latest = 2131624024;

    public static int update_now = 2131624025;

    public static int update_text = 2131624026;

    public static int update_title = 2131624027;

    public static int yes = 2131624028;

    private string() {}
  }

  public static final class style {
    public static int Theme_FiskalniRacuni = 2131689738;

    private style() {}
  }
}
