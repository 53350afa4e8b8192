package eu.jaldeza.security.update;

public final class R {
    private R() {
    }

    public static final class xml {
        public static int update_file_paths = 0x7f130002;

        private xml() {
        }
    }
}
