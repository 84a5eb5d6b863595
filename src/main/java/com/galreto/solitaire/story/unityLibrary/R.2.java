package com.galreto.solitaire.story.unityLibrary;

public final class R {
    private R() {}

    public static final class color {
        public static int staticSplashScreenBackgroundColor=0x7f050095;
        public static int windowSplashScreenAnimatedIconColor=0x7f05009e;
        public static int windowSplashScreenIconBackgroundColor=0x7f05009f;

        private color() {}
    }

    public static final class id {
        public static int unitySurfaceView=0x7f08019c;

        private id() {}
    }

    public static final class raw {
        public static int applovin_settings=0x7f0e0001;

        private raw() {}
    }

    public static final class string {
        public static int FreeformWindowOrientation_landscape=0x7f0f0001;
        public static int FreeformWindowOrientation_portrait=0x7f0f0002;
        public static int FreeformWindowSize_maximize=0x7f0f0003;
        public static int FreeformWindowSize_phone=0x7f0f0004;
        public static int FreeformWindowSize_tablet=0x7f0f0005;
        public static int admob_app_id=0x7f0f0021;
        public static int app_id=0x7f0f0023;
        public static int game_view_content_description=0x7f0f006c;

        private string() {}
    }

    public static final class style {
        public static int BaseUnityTheme=0x7f1000a4;
        public static int UnityThemeSelector=0x7f100123;
        public static int UnityThemeSelector_Translucent=0x7f100124;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config=0x7f120004;

        private xml() {}
    }
}
