package gr.rm.smartcashier;

public final class R {
  private R() {}

  public static final class color {
    public static int cdv_background_color = 2131034181;
    public static int cdv_splashscreen_background = 2131034182;
    private color() {}
  }

  public static final class drawable {
    public static int flashlight = 2131165308;
    public static int ic_cdv_splashscreen = 2131165317;
    public static int torch_active = 2131165366;
    public static int torch_inactive = 2131165367;
    private drawable() {}
  }

  public static final class id {
    public static int overlay = 2131230987;
    public static int previewView = 2131231002;
    public static int topLayout = 2131231115;
    public static int torch_button = 2131231117;
    private id() {}
  }

  public static final class layout {
    public static int capture_activity = 2131427356;
    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    private mipmap() {}
  }

  public static final class string {
    public static int activity_name = 2131689500;
    public static int app_name = 2131689503;
    public static int auto_focus = 2131689505;
    public static int barcode_error = 2131689506;
    public static int barcode_failure = 2131689507;
    public static int barcode_header = 2131689508;
    public static int barcode_success = 2131689509;
    public static int gcm_defaultSenderId = 2131689548;
    public static int google_api_key = 2131689549;
    public static int google_app_id = 2131689550;
    public static int google_crash_reporting_api_key = 2131689551;
    public static int google_storage_bucket = 2131689552;
    public static int launcher_name = 2131689556;
    public static int low_storage_error = 2131689557;
    public static int no_camera_permission = 2131689595;
    public static int ok = 2131689596;
    public static int permission_camera_rationale = 2131689602;
    public static int project_id = 2131689603;
    public static int read_barcode = 2131689604;
    public static int title_activity_main = 2131689610;
    public static int use_flash = 2131689611;
    private string() {}
  }

  public static final class style {
    public static int Theme_App_SplashScreen = 2131755406;
    public static int Theme_Cordova_App_DayNight = 2131755429;
    private style() {}
  }

  public static final class xml {
    public static int camera_provider_paths = 2131886080;
    public static int cdv_core_file_provider_paths = 2131886081;
    public static int config = 2131886082;
    public static int emailcomposer_provider_paths = 2131886083;
    public static int network_security_config = 2131886084;
    public static int sharing_paths = 2131886085;
    private xml() {}
  }
}
