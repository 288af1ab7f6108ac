package com.teltavan.voiceime;

public final class R {
    public static final class drawable {
        public static int ic_launcher = 2131165277;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131492892;
        public static int ime_name = 2131492900;
        public static int subtype_zh = 2131492903;

        private string() {
        }
    }

    public static final class xml {
        public static int method = 2131689472;

        private xml() {
        }
    }

    private R() {
    }
}
