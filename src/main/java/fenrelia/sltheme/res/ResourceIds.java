/*
 * Hard-coded integer resource IDs grouped into layouts, view IDs and strings. The activity passes
 * them straight to setContentView, findViewById and getString, so each one must match the ID that
 * the packaged resources actually carry.
 */
package fenrelia.sltheme.res;

public final class ResourceIds {

    public static final class Layouts {

        public static final int activity_no_sl = 0x7f0b001d;
    }

    public static final class Ids {

        public static final int back = 0x7f09002b;
        public static final int buttonsPanel = 0x7f090038;
        public static final int getSL = 0x7f09007e;
        public static final int preview = 0x7f0900dd;
        public static final int rateTheme = 0x7f0900e5;
        public static final int removeAfterApply = 0x7f0900e7;
        /**
         * The activity looks up its buttons panel under this ID, not under buttonsPanel.
         */
        public static final int rotateWithActivity = 0x7f0900ee;
        public static final int title = 0x7f09012a;
        public static final int wallpaper = 0x7f09013d;

    }

    public static final class Strings {
        public static final int app_name = 0x7f0f002b;
        public static final int applyTheme = 0x7f0f002d;
        public static final int clockcolor = 0x7f0f0042;
        public static final int clockshadow = 0x7f0f0043;
        public static final int downloadSLFree = 0x7f0f0063;
        public static final int rateUs = 0x7f0f00e1;
        public static final int removeAfterApply = 0x7f0f00e2;
    }
}
