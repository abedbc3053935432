package com.brameno.library;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int itb_bg = 2130903419;
        public static final int itb_bg_disabled = 2130903420;
        public static final int itb_bg_pressed = 2130903421;
        public static final int itb_icon = 2130903422;
        public static final int itb_icon_position = 2130903423;
        public static final int itb_icon_size = 2130903424;
        public static final int itb_icon_text_marggin = 2130903425;
        public static final int itb_padding = 2130903426;
        public static final int itb_radius = 2130903427;
        public static final int itb_text = 2130903428;
        public static final int itb_text_color = 2130903429;
        public static final int itb_text_size = 2130903430;
    }

    public static final class color {
        public static final int default_bg = 2131034169;
        public static final int default_bg_disabled = 2131034170;
        public static final int default_bg_pressed = 2131034171;
        public static final int default_text_color = 2131034172;

        private color() {
        }
    }

    public static final class dimen {
        public static final int default_height = 2131099741;
        public static final int default_icon_height = 2131099742;
        public static final int default_icon_width = 2131099743;
        public static final int default_padding = 2131099744;
        public static final int default_radius = 2131099745;
        public static final int default_text_margin = 2131099746;
        public static final int default_text_size = 2131099747;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int ic_vertical_align_bottom_white_48dp = 2131165293;

        private drawable() {
        }
    }

    public static final class id {
        public static final int area = 2131230805;
        public static final int bottom = 2131230818;
        public static final int button_text = 2131230830;
        public static final int icon = 2131230924;
        public static final int left = 2131230966;
        public static final int right = 2131231025;
        public static final int top = 2131231128;

        private id() {
        }
    }

    public static final class layout {
        public static final int layout_image_text_button_bottom = 2131427388;
        public static final int layout_image_text_button_left = 2131427389;
        public static final int layout_image_text_button_right = 2131427390;
        public static final int layout_image_text_button_top = 2131427391;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131623967;

        private string() {
        }
    }

    public static final class styleable {
        public static final int[] ImageTextButton = new int[]{2130903419, 2130903420, 2130903421, 2130903422, 2130903423, 2130903424, 2130903425, 2130903426, 2130903427, 2130903428, 2130903429, 2130903430};
        public static final int ImageTextButton_itb_bg = 0;
        public static final int ImageTextButton_itb_bg_disabled = 1;
        public static final int ImageTextButton_itb_bg_pressed = 2;
        public static final int ImageTextButton_itb_icon = 3;
        public static final int ImageTextButton_itb_icon_position = 4;
        public static final int ImageTextButton_itb_icon_size = 5;
        public static final int ImageTextButton_itb_icon_text_marggin = 6;
        public static final int ImageTextButton_itb_padding = 7;
        public static final int ImageTextButton_itb_radius = 8;
        public static final int ImageTextButton_itb_text = 9;
        public static final int ImageTextButton_itb_text_color = 10;
        public static final int ImageTextButton_itb_text_size = 11;

        private styleable() {
        }
    }
}
