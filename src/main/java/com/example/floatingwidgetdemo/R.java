package com.example.floatingwidgetdemo;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int primary = 0x7f0502fc;
        public static int primary_dark = 0x7f0502fd;
        public static int accent = 0x7f050019;
        public static int bg_start = 0x7f050023;
        public static int bg_end = 0x7f050022;
        public static int black = 0x7f050024;
        public static int white = 0x7f050317;
        public static int card_bg = 0x7f050037;
        public static int text_primary = 0x7f050313;
        public static int text_secondary = 0x7f050314;
        public static int text_hint = 0x7f050312;
        public static int btn_primary_start = 0x7f050030;
        public static int btn_primary_end = 0x7f05002f;
        public static int btn_secondary_start = 0x7f050032;
        public static int btn_secondary_end = 0x7f050031;
        public static int btn_danger_start = 0x7f05002e;
        public static int btn_danger_end = 0x7f05002d;
        public static int btn_accent_start = 0x7f05002c;
        public static int btn_accent_end = 0x7f05002b;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_app = 0x7f07007a;
        public static int bg_card = 0x7f07007b;
        public static int bg_lyrics = 0x7f07007d;
        public static int bg_control_bar = 0x7f07007c;
        public static int bg_seekbar_container = 0x7f07007e;
        public static int btn_primary = 0x7f070085;
        public static int btn_secondary = 0x7f07008a;
        public static int btn_danger = 0x7f070084;
        public static int btn_accent = 0x7f07007f;
        public static int ic_plus = 0x7f0700a9;
        public static int ic_minus = 0x7f0700a4;
        public static int ic_color = 0x7f07009b;
        public static int ic_close = 0x7f07009a;
        public static int ic_lock_open = 0x7f0700a0;
        public static int ic_lock = 0x7f07009f;
        public static int ic_launcher_background = 0x7f07009d;
        public static int ic_launcher_foreground = 0x7f07009e;
        public static int ic_android_black_24dp = 0x7f070090;
        public static int lcom = 0x7f0700ac;
    }

    public static final class id {
        private id() {}
        public static int content_container = 0x7f08008e;
        public static int btn_show_text = 0x7f08006e;
        public static int btn_show_image = 0x7f08006d;
        public static int btn_hide_image = 0x7f080067;
        public static int btn_select_image = 0x7f08006c;
        public static int btn_input_text = 0x7f080068;
        public static int btn_select_color = 0x7f08006b;
        public static int btn_lock_float = 0x7f08006a;
        public static int sb_image_size = 0x7f080189;
        public static int sb_text_size = 0x7f08018a;
        public static int sb_text_width = 0x7f08018b;
        public static int btn_size_up = 0x7f080070;
        public static int btn_size_down = 0x7f08006f;
        public static int iv_floating_image = 0x7f0800fa;
        public static int btn_close = 0x7f080065;
        public static int btn_lock = 0x7f080069;
        public static int btn_color = 0x7f080066;
        public static int control_bar = 0x7f080091;
        public static int tv_floating_text = 0x7f0801f7;
        public static int floating_container = 0x7f0800d5;
    }

    public static final class layout {
        private layout() {}
        public static int floating_view = 0x7f0b002d;
        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
        public static int feedback_email = 0x7f0f0035;
        public static int author_name = 0x7f0f001e;

    }

    public static final class style {
        private style() {}
        public static int Base_Theme_FloatingWidgetDemo = 0x7f100059;
        public static int Theme_FloatingWidgetDemo = 0x7f100228;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
    }
}
