package com.fennenor.systemappsupdater;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int ok=0x7f020001;
    }
    public static final class id {
        public static final int app_counter=0x7f050004;
        public static final int appinfo=0x7f050002;
        public static final int appname=0x7f050001;
        public static final int button1=0x7f050006;
        public static final int icon=0x7f050000;
        public static final int text1=0x7f050003;
        public static final int text3=0x7f050005;
    }
    public static final class layout {
        public static final int app=0x7f030000;
        public static final int main_layout=0x7f030001;
    }
    public static final class string {
        public static final int about=0x7f040003;
        public static final int about_text=0x7f040004;
        public static final int app_name=0x7f040000;
        public static final int app_version=0x7f040001;
        public static final int apps=0x7f040008;
        public static final int congrats=0x7f04000b;
        public static final int first_run=0x7f040010;
        public static final int first_run_text=0x7f040011;
        public static final int found_duplicated_text=0x7f040012;
        public static final int foundp=0x7f04000e;
        public static final int founds=0x7f04000d;
        public static final int monitored=0x7f040007;
        public static final int no_duplicated_apps=0x7f04000c;
        public static final int refresh=0x7f040002;
        public static final int replacing_single=0x7f04000f;
        public static final int scan_dupl_apps=0x7f040009;
        public static final int scanning=0x7f040005;
        public static final int scanning_duplicated=0x7f040006;
        public static final int system_app_updated=0x7f04000a;
    }
}
