package com.ralvelia.magicrystal.resources;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int common_google_play_services_unknown_issue = 0x7f110078;

        private string() {
        }
    }

    public static final class integer {
        public static final int google_play_services_version = 0x7f0a0006;

        private integer() {
        }
    }
}
