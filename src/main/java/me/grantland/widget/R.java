package me.grantland.widget;

public final class R {

    public static final class styleable {

        public static final int AutofitTextView_minTextSize = 0;
        public static final int AutofitTextView_precision = 1;
        public static final int AutofitTextView_sizeToFit = 2;
        public static final int[] AutofitTextView = {0x7f040129, 0x7f04014c, 0x7f04016f};
    }

}
