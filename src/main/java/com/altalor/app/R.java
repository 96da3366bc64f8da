package com.altalor.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_notif = 2131165277;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
        public static int notif_channel = 2131558436;
        public static int notif_live = 2131558437;
        public static int notif_stop = 2131558438;
        public static int notif_title = 2131558439;
        public static int notif_waiting = 2131558440;
    }

    public static final class style {
        private style() {}
        public static int Theme_Altalor = 2131624202;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131755008;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131034165;
    }
}
