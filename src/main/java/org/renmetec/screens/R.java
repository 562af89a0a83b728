package org.renmetec.screens;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int launch_background = 2131165306;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131689634;
        public static int NormalTheme = 2131689635;

        private style() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 2131034175;

        private color() {
        }
    }

    public static final class xml {
        public static int filepaths = 2131820545;
        public static int filepaths_apk_install = 2131820546;
        public static int network_security_config = 2131820547;

        private xml() {
        }
    }
}
