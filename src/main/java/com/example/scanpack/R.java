package com.example.scanpack;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int edit_text_background = 0x7f070099;
        public static int ic_launcher_background = 0x7f0700a6;
        public static int ic_launcher_foreground = 0x7f0700a7;
        public static int status_background = 0x7f0700f9;
        public static int title_background = 0x7f0700fb;

        private drawable() {
        }
    }

    public static final class id {
        public static int buttonCapture = 0x7f08005a;
        public static int buttonSave = 0x7f08005c;
        public static int buttonScan = 0x7f08005d;
        public static int editNote = 0x7f08009a;
        public static int editProduct = 0x7f08009b;
        public static int editWaybill = 0x7f08009c;
        public static int photoContainer = 0x7f080146;
        public static int photoCounter = 0x7f080147;
        public static int textStatus = 0x7f0801a5;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int app_title = 0x7f0f001d;
        public static int button_capture = 0x7f0f0025;
        public static int button_save = 0x7f0f0026;
        public static int button_scan = 0x7f0f0027;
        public static int label_note = 0x7f0f004d;
        public static int label_product = 0x7f0f004e;
        public static int label_waybill = 0x7f0f004f;
        public static int photo_count = 0x7f0f00b9;
        public static int status_ready = 0x7f0f00c1;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_ScanPack = 0x7f100271;

        private style() {
        }
    }
}
