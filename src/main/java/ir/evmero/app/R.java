package ir.evmero.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f050071;
        public static int splash_background = 0x7f050310;
        private color() {}
    }

    public static final class drawable {
        public static int ic_action_name = 0x7f07009e;
        public static int ic_launcher_background = 0x7f0700a9;
        public static int ic_launcher_foreground = 0x7f0700aa;
        public static int ic_refresh = 0x7f0700b2;
        public static int ic_stat_name = 0x7f0700b4;
        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001e;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0001;
        public static int ic_launcher_foreground = 0x7f0d0002;
        public static int ic_launcher_round = 0x7f0d0003;
        public static int splash = 0x7f0d0005;
        public static int splash_foreground = 0x7f0d0006;
        public static int splash_round = 0x7f0d0007;
        private mipmap() {}
    }

    public static final class raw {
        public static int m1 = 0x7f0f0001;
        public static int m2 = 0x7f0f0002;
        public static int m3 = 0x7f0f0003;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int capacitor_background_geolocation_notification_channel_name = 0x7f10002b;
        public static int capacitor_background_geolocation_notification_color = 0x7f10002c;
        public static int capacitor_background_geolocation_notification_icon = 0x7f10002d;
        public static int custom_url_scheme = 0x7f100045;
        public static int default_notification_channel_id = 0x7f100046;
        public static int gcm_defaultSenderId = 0x7f100050;
        public static int google_api_key = 0x7f100051;
        public static int google_app_id = 0x7f100052;
        public static int google_crash_reporting_api_key = 0x7f100053;
        public static int google_storage_bucket = 0x7f100054;
        public static int package_name = 0x7f1000bd;
        public static int project_id = 0x7f1000c3;
        public static int title_activity_main = 0x7f1000cb;
        public static int web_address = 0x7f1000cc;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f11000b;
        public static int AppTheme_NoActionBar = 0x7f11000c;
        public static int AppTheme_NoActionBarLaunch = 0x7f11000d;
        private style() {}
    }

    public static final class xml {
        public static int config = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int file_paths = 0x7f130002;
        public static int network_security_config = 0x7f130006;
        private xml() {}
    }
}
