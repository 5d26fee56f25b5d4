package com.norvomex.talk;

public final class R {
    private R() {}
    public static final class color {
        private color() {}

        public static final int black = 0x7f050021;
        public static final int white = 0x7f050316;
        public static final int purple_200 = 0x7f050303;
        public static final int purple_500 = 0x7f050304;
        public static final int purple_700 = 0x7f050305;
        public static final int teal_200 = 0x7f050312;
        public static final int teal_700 = 0x7f050313;
    }
    public static final class drawable {
        private drawable() {}

        public static final int ic_launcher_background = 0x7f0700a6;
        public static final int ic_launcher_foreground = 0x7f0700a7;
        public static final int ic_notify = 0x7f0700af;
    }
    public static final class layout {
        private layout() {}

        public static final int activity_main = 0x7f0b001c;
    }
    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 0x7f0d0000;
        public static final int ic_launcher_foreground = 0x7f0d0001;
        public static final int ic_launcher_round = 0x7f0d0002;
    }
    public static final class string {
        private string() {}

        public static final int app_name = 0x7f10001c;
        public static final int main_activity_title = 0x7f10005f;
        public static final int gcm_defaultSenderId = 0x7f100047;
        public static final int google_api_key = 0x7f100048;
        public static final int google_app_id = 0x7f100049;
        public static final int google_crash_reporting_api_key = 0x7f10004a;
        public static final int google_storage_bucket = 0x7f10004b;
        public static final int project_id = 0x7f1000b9;
    }
    public static final class style {
        private style() {}

        public static final int Theme_norvomex_work_talk = 0x7f110274;
    }
    public static final class xml {
        private xml() {}

        public static final int file_paths = 0x7f130000;
    }
}
