package com.weltevel.app;

public final class R {

    private R() {}

    public static final class id {
        private id() {}
        public static int nav_seq_tag = 0x7f08006a;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class style {
        private style() {}
        public static int Theme_WelteVel = 0x7f0f010a;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f110001;
        public static int file_paths = 0x7f110000;
    }
}
