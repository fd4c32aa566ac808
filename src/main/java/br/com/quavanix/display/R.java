package br.com.quavanix.display;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int banner = 2130968576;
        public static int icon = 2130968583;
        public static int quavanix_logo = 2130968597;

        private drawable() {
        }
    }

    public static final class xml {
        public static int update_paths = 2131427328;

        private xml() {
        }
    }
}
