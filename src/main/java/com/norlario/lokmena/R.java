package com.norlario.lokmena;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int ic_launcher_background = 2131034223;
        public static int white = 2131034873;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165349;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int game_view_content_description = 2131755083;

        private string() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951617;
        public static int data_extraction_rules = 2131951618;

        private xml() {
        }
    }

    public static final class style {
        public static int Base_Theme_Lok = 2131820633;
        public static int Theme_Lok = 2131821102;

        private style() {
        }
    }
}
