package io.github.prilador.dsucontroller;

public final class R {
    private R() {}

    public static final class color {
        public static int icon_background = 0x7f020004;

        private color() {}
    }

    public static final class drawable {
        public static int icon_foreground = 0x7f040006;
        public static int icon_monochrome = 0x7f040007;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;

        private string() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0d0000;

        private xml() {}
    }
}
