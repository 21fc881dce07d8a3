package com.valnevik.iconpacks;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static int appfilter = 2130903040;
        public static int drawable = 2130903041;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2130837504;
    }

    public static final class drawable {
        private drawable() {}

        public static int icon_alarm = 2130771968;
        public static int icon_calendar = 2130771969;
        public static int icon_chat = 2130771970;
        public static int icon_files = 2130771971;
        public static int icon_gallery = 2130771972;
        public static int icon_gaming = 2130771973;
        public static int icon_instant_camera = 2130771974;
        public static int icon_mail = 2130771975;
        public static int icon_map = 2130771976;
        public static int icon_music = 2130771977;
        public static int icon_settings = 2130771978;
        public static int icon_video = 2130771979;
        public static int pack_icon = 2130771980;
    }
}
