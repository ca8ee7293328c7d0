package org.galdenix.airpush;

public final class R {
    private R() {
    }

    public static final class id {
        public static int projectList = 2131034174;
        public static int emptyText = 2131034159;
        public static int icon = 2131034161;
        public static int author = 2131034153;
        public static int title = 2131034194;

        private id() {
        }
    }

    public static final class layout {
        public static int main = 2131165186;
        public static int chooser_item = 2131165184;
        public static int project_chooser = 2131165193;
        public static int project_empty = 2131165194;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int icon = 2131230720;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int presplash = 2130968610;
        public static int ic_launcher = 2130968597;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131361792;
        public static int presplash_color = 2131361812;
        public static int private_version = 2131361813;
        public static int urlScheme = 2131361815;

        private string() {
        }
    }

    public static final class style {
        public static int KivySupportCutout = 2131427328;

        private style() {
        }
    }

    public static final class xml {
        public static int airpush_file_paths = 2131558400;

        private xml() {
        }
    }
}
