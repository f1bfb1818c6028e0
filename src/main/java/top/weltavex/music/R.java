package top.weltavex.music;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_add = 0x7f010000;
        public static int ic_back = 0x7f010001;
        public static int ic_check = 0x7f010002;
        public static int ic_chevron_right = 0x7f010003;
        public static int ic_clock = 0x7f010004;
        public static int ic_close = 0x7f010005;
        public static int ic_cloud = 0x7f010006;
        public static int ic_cloud_done = 0x7f010007;
        public static int ic_comment = 0x7f010008;
        public static int ic_compass = 0x7f010009;
        public static int ic_download = 0x7f01000a;
        public static int ic_edit = 0x7f01000b;
        public static int ic_folder = 0x7f01000c;
        public static int ic_heart = 0x7f01000d;
        public static int ic_heart_filled = 0x7f01000e;
        public static int ic_home = 0x7f01000f;
        public static int ic_info = 0x7f010010;
        public static int ic_list = 0x7f010011;
        public static int ic_logout = 0x7f010012;
        public static int ic_lyrics = 0x7f010013;
        public static int ic_more = 0x7f010014;
        public static int ic_music = 0x7f010015;
        public static int ic_next = 0x7f010016;
        public static int ic_pause = 0x7f010017;
        public static int ic_person = 0x7f010018;
        public static int ic_play = 0x7f010019;
        public static int ic_prev = 0x7f01001a;
        public static int ic_queue = 0x7f01001b;
        public static int ic_repeat = 0x7f01001c;
        public static int ic_repeat_one = 0x7f01001d;
        public static int ic_search = 0x7f01001e;
        public static int ic_settings = 0x7f01001f;
        public static int ic_share = 0x7f010020;
        public static int ic_shuffle = 0x7f010021;
        public static int ic_speed = 0x7f010022;
        public static int ic_stat_music = 0x7f010023;
        public static int ic_sync = 0x7f010024;
        public static int ic_trash = 0x7f010025;
        public static int ic_volume = 0x7f010026;
        public static int ic_wifi_off = 0x7f010027;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f020000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f030000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f040000;
    }
}
