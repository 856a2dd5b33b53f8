package com.solvetix.tv;

public final class R {
    private R() {}

    public static final class color {
        public static int accent_cyan = 0x7f020000;
        public static int accent_lime = 0x7f020001;
        public static int accent_pink = 0x7f020002;
        public static int accent_yellow = 0x7f020003;
        public static int bg_deep = 0x7f020006;
        public static int bg_panel = 0x7f020007;
        public static int on_bg = 0x7f02000c;
        public static int on_bg_dim = 0x7f02000d;

        private color() {}
    }

    public static final class drawable {
        public static int app_banner = 0x7f040000;
        public static int lolbrick_banner = 0x7f040007;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_background = 0x7f080001;
        public static int ic_launcher_foreground = 0x7f080002;

        private mipmap() {}
    }

    public static final class raw {
        public static int music_lb_main = 0x7f090000;
        public static int music_lb_showdown = 0x7f090001;
        public static int music_lobby = 0x7f090002;
        public static int sfx_boom = 0x7f090003;
        public static int sfx_cash = 0x7f090004;
        public static int sfx_drumroll = 0x7f090005;
        public static int sfx_fanfare = 0x7f090006;
        public static int sfx_go = 0x7f090007;
        public static int sfx_lb_air_strike = 0x7f090008;
        public static int sfx_lb_bass_drop = 0x7f090009;
        public static int sfx_lb_big_clear = 0x7f09000a;
        public static int sfx_lb_clear = 0x7f09000b;
        public static int sfx_lb_collapse = 0x7f09000c;
        public static int sfx_lb_drop = 0x7f09000d;
        public static int sfx_lb_go = 0x7f09000e;
        public static int sfx_lb_ground_pound = 0x7f09000f;
        public static int sfx_lb_heartbreaker = 0x7f090010;
        public static int sfx_lb_hit = 0x7f090011;
        public static int sfx_lb_out = 0x7f090012;
        public static int sfx_lb_pickup = 0x7f090013;
        public static int sfx_lb_slam = 0x7f090014;
        public static int sfx_lb_win = 0x7f090015;
        public static int sfx_pop = 0x7f090016;
        public static int sfx_record = 0x7f090017;
        public static int sfx_reveal = 0x7f090018;
        public static int sfx_tick = 0x7f090019;
        public static int sfx_whoosh = 0x7f09001a;
        public static int sfx_womp = 0x7f09001b;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int lobby_empty = 0x7f0a0010;
        public static int lobby_join_prompt = 0x7f0a0011;
        public static int lobby_no_wifi = 0x7f0a0012;
        public static int lobby_players_header = 0x7f0a0013;
        public static int lobby_subtitle = 0x7f0a0014;
        public static int lobby_tagline = 0x7f0a0015;
        public static int lobby_waiting = 0x7f0a0016;
        public static int start_hint = 0x7f0a001c;

        private string() {}
    }

    public static final class style {
        public static int Theme_Solvetix = 0x7f0b0008;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0d0000;

        private xml() {}
    }
}
