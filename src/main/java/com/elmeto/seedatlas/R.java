package com.elmeto.seedatlas;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_background = 0x7f0c0001;
        public static int ic_launcher_foreground = 0x7f0c0002;
        public static int ic_launcher_round = 0x7f0c0003;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_SeedAtlas_Base = 0x7f0e0110;
        public static int Theme_SeedAtlas = 0x7f0e010f;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;
        public static int file_paths = 0x7f100002;
        public static int locales_config = 0x7f100003;

        private xml() {
        }
    }

    public static final class drawable {
        public static int seed_atlas_logo = 0x7f07007f;

        private drawable() {
        }
    }
}
