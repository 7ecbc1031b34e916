package xyz.cyvaza.vidsnap;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f0e001c;
        private string() {}
    }

    public static final class color {
        public static int ink_base = 0x7f050036;
        public static int ic_launcher_background = 0x7f050035;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f07005d;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        private mipmap() {}
    }

    public static final class style {
        public static int Theme_VidSnap = 0x7f0f010f;
        private style() {}
    }
}
