package moe.ralsarix.rosepods;

public final class R {
    private R() {}

    public static final class array {
        private array() {}
        public static int xposed_scope = 0x7f010000;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f020000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_back = 0x7f030002;
        public static int ic_battery = 0x7f030003;
        public static int ic_buds_hero = 0x7f030004;
        public static int ic_launcher_background = 0x7f030005;
        public static int ic_launcher_foreground = 0x7f030006;
        public static int ic_mode_adaptive = 0x7f030007;
        public static int ic_mode_anc = 0x7f030008;
        public static int ic_mode_deep = 0x7f030009;
        public static int ic_mode_dynamic = 0x7f03000a;
        public static int ic_mode_off = 0x7f03000b;
        public static int ic_mode_transparency = 0x7f03000c;
        public static int ic_mode_wind = 0x7f03000d;
        public static int ic_rosepods_tile = 0x7f03000e;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f040000;
        public static int ic_launcher_round = 0x7f040001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f050000;
        public static int tile_label = 0x7f050001;
        public static int xposed_desc = 0x7f050002;
    }

    public static final class style {
        private style() {}
        public static int Theme_RosePods_Floating = 0x7f060000;
    }
}
