package androidx.cardview;

public final class R {
    private R() {}

    public static final class styleable {
        private styleable() {
        }

        /**
        <p>This symbol is the offset where the {@link androidx.cardview.R.attr#minWidth}
        attribute's value can be found in the {@link #CardView} array.

        @attr android:minWidth
        */
        public static final int CardView_android_minWidth;
        /**
        <p>This symbol is the offset where the {@link androidx.cardview.R.attr#minHeight}
        attribute's value can be found in the {@link #CardView} array.

        @attr android:minHeight
        */
        public static final int CardView_android_minHeight;
        public static final int CardView_cardBackgroundColor;
        public static final int CardView_cardCornerRadius;
        public static final int CardView_cardElevation;
        public static final int CardView_cardMaxElevation;
        public static final int CardView_cardPreventCornerOverlap;
        public static final int CardView_cardUseCompatPadding;
        public static final int CardView_contentPadding;
        public static final int CardView_contentPaddingBottom;
        public static final int CardView_contentPaddingLeft;
        public static final int CardView_contentPaddingRight;
        public static final int CardView_contentPaddingTop;

        /**
         * Attributes that can be used with a CardView.
         */
        public static final int[] CardView;

        static {
            CardView_android_minHeight = 1;
            CardView_android_minWidth = 0;
            CardView_cardBackgroundColor = 2;
            CardView_cardCornerRadius = 3;
            CardView_cardElevation = 4;
            CardView_cardMaxElevation = 5;
            CardView_cardPreventCornerOverlap = 6;
            CardView_cardUseCompatPadding = 7;
            CardView_contentPadding = 8;
            CardView_contentPaddingBottom = 9;
            CardView_contentPaddingLeft = 10;
            CardView_contentPaddingRight = 11;
            CardView_contentPaddingTop = 12;
            CardView = new int[] {
                0x0101013f, 0x01010140, 0x7f04004c, 0x7f04004d,
                0x7f04004e, 0x7f04004f, 0x7f040050, 0x7f040051,
                0x7f04007f, 0x7f040080, 0x7f040081, 0x7f040082,
                0x7f040083
            };
        }
    }

    public static final class attr {
        public static final int cardBackgroundColor = 0x7f04004c;
        public static final int cardCornerRadius = 0x7f04004d;
        public static final int cardElevation = 0x7f04004e;
        public static final int cardMaxElevation = 0x7f04004f;
        public static final int cardPreventCornerOverlap = 0x7f040050;
        public static final int cardUseCompatPadding = 0x7f040051;
        public static final int cardViewStyle;
        public static final int contentPadding = 0x7f04007f;
        public static final int contentPaddingBottom = 0x7f040080;
        public static final int contentPaddingLeft = 0x7f040081;
        public static final int contentPaddingRight = 0x7f040082;
        public static final int contentPaddingTop = 0x7f040083;

        private attr() {}
        static {
            cardViewStyle = 0x7f040052;
        }
    }

    public static final class dimen {
        public static final int cardview_compat_inset_shadow;
        public static final int cardview_default_elevation = 0x7f070060;
        public static final int cardview_default_radius = 0x7f070061;

        private dimen() {}
        static {
            cardview_compat_inset_shadow = 0x7f07005f;
        }
    }

    public static final class color {
        public static final int cardview_dark_background;
        public static final int cardview_light_background;
        public static final int cardview_shadow_end_color;
        public static final int cardview_shadow_start_color;

        private color() {}
        static {
            cardview_dark_background = 0x7f060034;
            cardview_light_background = 0x7f060035;
            cardview_shadow_end_color = 0x7f060036;
            cardview_shadow_start_color = 0x7f060037;
        }
    }

    public static final class style {
        public static final int Base_CardView = 0x7f12000c;
        public static final int CardView;
        public static final int CardView_Dark = 0x7f1200a6;
        public static final int CardView_Light = 0x7f1200a7;

        private style() {}
        static {
            CardView = 0x7f1200a5;
        }
    }
}
