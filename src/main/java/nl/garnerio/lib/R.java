package nl.garnerio.lib;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin = 2131034112;
        public static final int activity_vertical_margin = 2131034113;
    }

    public static final class drawable {
        public static final int ic_launcher = 2130837527;
        public static final int splash = 2130837529;
    }

    public static final class id {
        public static final int dismiss = 2131361802;
        public static final int imageView1 = 2131361797;
        public static final int textView1 = 2131361801;
    }

    public static final class layout {
        public static final int activity_remoteaccess = 2130903045;
    }

    public static final class string {
        public static final int app_name = 2131099648;
        public static final int button_okay = 2131099650;
        public static final int title_activity_remote_access = 2131099649;
        public static final int title_remote_access = 2131099651;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131165184;
        public static final int AppTheme = 2131165185;
    }
}
