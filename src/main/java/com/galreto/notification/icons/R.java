package com.galreto.notification.icons;

public final class R {

    private R() {
    }

    public static final class drawable {

        private drawable() {
        }

        public static int notification_icon = 0x7f0700d9;
    }
}
