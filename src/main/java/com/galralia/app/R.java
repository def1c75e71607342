package com.galralia.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_stat = 2130968586;
        public static int ic_stat_mono = 2130968587;
        public static int ic_call = 2130968576;
        public static int ic_videocam = 2130968588;
        public static int ic_call_end = 2130968583;
        public static int ic_check = 2130968584;
        public static int ic_reply = 2130968585;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230722;
        public static int ic_launcher_fg = 2131230721;
        private mipmap() {}
    }

    public static final class color {
        public static int accent = 2130837504;
        public static int icon_bg = 2130837510;
        public static int bg = 2130837507;
        private color() {}
    }

    public static final class string {
        public static int app_name = 2131296259;
        public static int setup_hint = 2131296299;
        public static int setup_connect = 2131296297;
        public static int setup_error = 2131296298;

        public static int ch_messages = 2131296275;
        public static int ch_messages_silent = 2131296276;
        public static int ch_calls = 2131296273;
        public static int ch_service = 2131296277;
        public static int ch_service_desc = 2131296278;
        public static int ch_group_calls = 2131296274;

        public static int mark_read = 2131296289;
        public static int reply = 2131296294;
        public static int reply_hint = 2131296295;
        public static int accept = 2131296256;
        public static int decline = 2131296279;
        public static int incoming_audio = 2131296285;
        public static int incoming_video = 2131296286;
        public static int unread_n = 2131296301;
        public static int group_call = 2131296283;
        public static int join = 2131296287;
        public static int later = 2131296288;

        public static int offline_title = 2131296293;
        public static int offline_text = 2131296292;
        public static int bg_title = 2131296263;
        public static int bg_text = 2131296262;
        public static int fsi_title = 2131296282;
        public static int fsi_text = 2131296281;
        public static int battery_title = 2131296261;
        public static int battery_text = 2131296260;
        public static int offline_retry = 2131296291;
        public static int allow = 2131296257;
        public static int call_ongoing = 2131296271;
        public static int call_ongoing_text = 2131296272;
        public static int group_call_started = 2131296284;

        public static int saved = 2131296296;
        public static int you = 2131296308;

        public static int update_title = 2131296307;
        public static int update_text = 2131296306;
        public static int update_now = 2131296305;
        public static int update_none = 2131296304;
        public static int update_downloading = 2131296303;
        public static int update_allow = 2131296302;
        public static int offline_change = 2131296290;
        public static int download_started = 2131296280;
        private string() {}
    }

    public static final class style {
        public static int Theme_Galralia = 2131361797;
        public static int Theme_Galralia_Call = 2131361798;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131492864;
        private xml() {}
    }
}
