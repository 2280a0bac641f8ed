package com.braratra;

public final class R {
    public static final class attr {
    }
    public static final class bool {
        public static final int webview_bool_value_true=0x7f040000;
    }
    public static final class drawable {
        public static final int androidpattern=0x7f020000;
        public static final int back=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int rectangle=0x7f020003;
        public static final int toolbar=0x7f020004;
        public static final int topbar=0x7f020005;
        public static final int webview_back=0x7f020006;
        public static final int webview_topbar=0x7f020007;
    }
    public static final class id {
        public static final int activityTitle=0x7f070005;
        public static final int back=0x7f070004;
        public static final int headerid=0x7f070001;
        public static final int layout_child=0x7f070000;
        public static final int progressBar=0x7f070003;
        public static final int table=0x7f070006;
        public static final int webview=0x7f070002;
    }
    public static final class layout {
        public static final int linearlayoutwebview=0x7f030000;
        public static final int title_bar=0x7f030001;
    }
    public static final class string {
        public static final int Back=0x7f050002;
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
    }
    public static final class style {
        public static final int webview_headerStrip=0x7f060000;
    }
}
