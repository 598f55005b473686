package com.melnonor.thermo;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int bundled_libs=0x7f020000;
        public static int load_local_libs=0x7f020001;
        public static int qt_libs=0x7f020002;
        public static int qt_sources=0x7f020003;
    }

    public static final class color {
        private color() {}

        public static int splash_bg=0x7f05005a;
    }

    public static final class drawable {
        private drawable() {}

        public static int action_icon=0x7f070056;
        public static int icon=0x7f070074;
        public static int logo_portrait=0x7f070075;
        public static int notification_icon=0x7f07007d;
        public static int splash=0x7f070083;
        public static int splash_icon=0x7f070084;
        public static int thermo_wifi_icon=0x7f070085;
    }

    public static final class id {
        private id() {}

        public static int description=0x7f080051;
        public static int noshowagain=0x7f08006e;
        public static int thermoWiFiIcon=0x7f0800a2;
        public static int title=0x7f0800a4;
    }

    public static final class layout {
        private layout() {}

        public static int dialog_promonewapp=0x7f0b001d;
        public static int splash=0x7f0b0027;
    }

    public static final class string {
        private string() {}

        public static int app_name=0x7f0c001b;
        public static int fatal_error_msg=0x7f0c002e;
        public static int ministro_needed_msg=0x7f0c002f;
        public static int ministro_not_found_msg=0x7f0c0030;
        public static int unsupported_android_version=0x7f0c0033;
    }

    public static final class style {
        private style() {}

        public static int AppTheme=0x7f0d0005;
    }
}
