package net.melvanix.digibb.resources;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2130903040;
        public static final int nfc_end = 2130903042;
        public static final int nfc_ready = 2130903043;
        public static final int nfc_retry = 2130903044;
        public static final int nfc_start = 2130903045;

        private string() {
        }
    }
}
