package me.majiajie.pgyersdk;

final public class R {
    public R() { }

    public static final class string {
        public static final int app_name = 2131296290;
    }

    public static final class xml {
        public static final int provider_paths = 2131165186;
    }
}
