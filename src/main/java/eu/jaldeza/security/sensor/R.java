package eu.jaldeza.security.sensor;

public final class R {
    private R() {
    }

    public static final class color {
        public static int emergency_alarm = 2131034202;
        public static int emergency_alarm_pressed = 2131034203;
        public static int valve_accent = 2131034888;
        public static int valve_accent_dark = 2131034889;
        public static int valve_accent_text = 2131034890;
        public static int valve_alarm = 2131034891;
        public static int valve_alert_surface = 2131034892;
        public static int valve_background = 2131034893;
        public static int valve_border = 2131034894;
        public static int valve_destructive = 2131034895;
        public static int valve_error = 2131034896;
        public static int valve_graphite = 2131034897;
        public static int valve_healthy = 2131034898;
        public static int valve_overlay_dark = 2131034899;
        public static int valve_overlay_light = 2131034900;
        public static int valve_success = 2131034901;
        public static int valve_surface = 2131034902;
        public static int valve_surface_soft = 2131034903;
        public static int valve_text_primary = 2131034904;
        public static int valve_text_secondary = 2131034905;
        public static int valve_text_tertiary = 2131034906;
        public static int valve_warning = 2131034907;
        public static int andur_launcher_background = 2131034141;

        private color() {
        }
    }

    public static final class dimen {
        public static int button_height = 2131099730;
        public static int button_height_sm = 2131099731;
        public static int card_elevation = 2131099732;
        public static int corner_lg = 2131099744;
        public static int corner_md = 2131099745;
        public static int corner_sm = 2131099746;
        public static int corner_xl = 2131099747;
        public static int icon_lg = 2131099809;
        public static int icon_md = 2131099810;
        public static int icon_sm = 2131099811;
        public static int icon_xl = 2131099812;
        public static int input_height = 2131099813;
        public static int spacing_lg = 2131100455;
        public static int spacing_md = 2131100456;
        public static int spacing_sm = 2131100457;
        public static int spacing_xl = 2131100458;
        public static int spacing_xs = 2131100459;
        public static int spacing_xxl = 2131100460;
        public static int spacing_xxxl = 2131100461;
        public static int stroke_medium = 2131100462;
        public static int stroke_thin = 2131100463;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int ic_andur_foreground = 2131165318;
        public static int ic_check_circle_24 = 2131165326;
        public static int ic_warning_24 = 2131165338;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_andur_launcher = 2131558400;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int emergency_chime = 2131689473;
        public static int dog_bark = 2131689472;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int empty_state_no_connection_message = 2131755055;
        public static int empty_state_no_connection_title = 2131755056;
        public static int empty_state_no_setup_message = 2131755057;
        public static int empty_state_no_setup_title = 2131755058;
        public static int error_state_activation_failed_message = 2131755061;
        public static int error_state_activation_failed_title = 2131755062;
        public static int error_state_permission_denied_message = 2131755063;
        public static int error_state_permission_denied_title = 2131755064;
        public static int status_ready = 2131755187;
        public static int status_monitoring = 2131755186;
        public static int status_armed = 2131755182;
        public static int status_disarmed = 2131755184;
        public static int status_starting = 2131755188;
        public static int status_learning_normal = 2131755185;

        private string() {
        }
    }

    public static final class style {
        public static int TextAppearance_Valve_Body_Large = 2131821064;
        public static int TextAppearance_Valve_Body_Medium = 2131821065;
        public static int TextAppearance_Valve_Body_Small = 2131821066;
        public static int TextAppearance_Valve_Display = 2131821067;
        public static int TextAppearance_Valve_Heading_Large = 2131821068;
        public static int TextAppearance_Valve_Heading_Medium = 2131821069;
        public static int TextAppearance_Valve_Heading_Small = 2131821070;
        public static int TextAppearance_Valve_Label_Large = 2131821071;
        public static int TextAppearance_Valve_Label_Medium = 2131821072;
        public static int TextAppearance_Valve_Label_Small = 2131821073;
        public static int Theme_Valve = 2131821182;
        public static int Widget_Valve_Button = 2131821681;
        public static int Widget_Valve_Button_Primary = 2131821682;
        public static int Widget_Valve_Button_Secondary = 2131821683;
        public static int Widget_Valve_Button_Text = 2131821684;
        public static int Widget_Valve_CardView = 2131821685;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {
        }
    }
}
