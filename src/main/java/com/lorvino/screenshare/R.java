package com.lorvino.screenshare;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int btnMic = 2131230821;
        public static int btnBack = 2131230818;
        public static int btnGuideOk = 2131230820;
        public static int btnStop = 2131230823;
        public static int btnEndedBack = 2131230819;
        public static int btnViewerMic = 2131230824;
        public static int btnShare = 2131230822;
        public static int surfaceView = 2131231160;
        public static int waitingView = 2131231233;
        public static int hostView = 2131230945;
        public static int cardHost = 2131230829;
        public static int cardViewer = 2131230830;
        public static int endedView = 2131230906;
        public static int setupView = 2131231121;
        public static int tvGuide = 2131231210;
        public static int tvStatus = 2131231216;
        public static int tvWaiting = 2131231217;
        public static int tvWaitingSub = 2131231218;
        public static int tvHostStatus = 2131231211;
        public static int tvHostSub = 2131231212;
        public static int tvKeepAliveTip = 2131231213;
        public static int tvRoomCode = 2131231214;
        public static int tvServerSetting = 2131231215;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
    }

    public static final class color {
        private color() {}
        public static int bg = 2131034145;
        public static int ink = 2131034210;
        public static int ink_dark = 2131034211;
        public static int ink_tint = 2131034212;
        public static int line = 2131034213;
        public static int line_selected = 2131034214;
        public static int surface = 2131034885;
        public static int text_primary = 2131034892;
        public static int text_secondary = 2131034893;
        public static int text_tertiary = 2131034894;
        public static int black_scrim = 2131034146;
        public static int ic_launcher_background = 2131034209;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558402;
        public static int ic_launcher_foreground = 2131558401;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_logo = 2131165340;
        public static int ic_cast = 2131165333;
        public static int ic_back = 2131165326;
        public static int ic_close = 2131165337;
        public static int ic_mic = 2131165344;
        public static int ic_mic_off = 2131165345;
        public static int ic_devices = 2131165338;
        public static int ic_chevron = 2131165334;
        public static int bg_card = 2131165307;
        public static int bg_card_selected = 2131165308;
        public static int bg_button_primary = 2131165306;
        public static int bg_button_outline = 2131165305;
        public static int bg_icon_circle = 2131165309;
        public static int bg_icon_tint = 2131165310;
        public static int bg_num_circle = 2131165311;
        public static int ic_notify = 2131165350;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int activity_viewer = 2131427357;
        public static int sheet_guide = 2131427436;
    }

    public static final class style {
        private style() {}
        public static int Theme_ScreenShare = 2131755636;
        public static int Theme_ScreenShare_Viewer = 2131755637;
    }
}
