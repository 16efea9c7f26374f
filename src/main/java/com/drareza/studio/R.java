package com.drareza.studio;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int food_icon = 2131165285;
    }
}
