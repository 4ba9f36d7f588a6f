package com.ralleren.tvlauncher;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    private R() {}

    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f010000;
        public static final int activity_vertical_margin=0x7f010001;

        private dimen() {}
    }
    public static final class drawable {
        public static final int tvsplashscreen=0x7f020000;

        private drawable() {}
    }
    public static final class id {
        public static final int action_settings=0x7f030000;
        public static final int appview=0x7f030001;
        public static final int baseLayout=0x7f030002;
        public static final int imageView=0x7f030003;
        public static final int textView=0x7f030004;

        private id() {}
    }
    public static final class layout {
        public static final int activity_tvlauncher=0x7f040000;

        private layout() {}
    }
    public static final class menu {
        public static final int menu_tvlauncher=0x7f050000;

        private menu() {}
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f060000;

        private mipmap() {}
    }
    public static final class string {
        public static final int action_settings=0x7f070000;
        public static final int app_name=0x7f070001;
        public static final int title=0x7f070002;
        public static final int wild_device_admin=0x7f070003;
        public static final int wild_device_admin_description=0x7f070004;

        private string() {}
    }
    public static final class style {
        public static final int AppTheme=0x7f080000;

        private style() {}
    }
    public static final class xml {
        public static final int device_admin_receiver=0x7f090000;

        private xml() {}
    }
}
