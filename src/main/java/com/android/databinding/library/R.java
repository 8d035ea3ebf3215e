package com.android.databinding.library;

public final class R {
    private R() {}

    public static final class attr {
        public static final int font = 0x7f0300d7;
        public static final int fontProviderAuthority = 0x7f0300d9;
        public static final int fontProviderCerts = 0x7f0300da;
        public static final int fontProviderFetchStrategy = 0x7f0300db;
        public static final int fontProviderFetchTimeout = 0x7f0300dc;
        public static final int fontProviderPackage = 0x7f0300dd;
        public static final int fontProviderQuery = 0x7f0300de;
        public static final int fontStyle = 0x7f0300df;
        public static final int fontWeight = 0x7f0300e1;

        private attr() {}
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 0x7f040000;

        private bool() {}
    }

    public static final class color {
        public static final int notification_action_color_filter = 0x7f050074;
        public static final int notification_icon_bg_color = 0x7f050075;
        public static final int ripple_material_light = 0x7f050082;
        public static final int secondary_text_default_material_light = 0x7f050084;

        private color() {}
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 0x7f06004f;
        public static final int compat_button_inset_vertical_material = 0x7f060050;
        public static final int compat_button_padding_horizontal_material = 0x7f060051;
        public static final int compat_button_padding_vertical_material = 0x7f060052;
        public static final int compat_control_corner_material = 0x7f060053;
        public static final int notification_action_icon_size = 0x7f0600ce;
        public static final int notification_action_text_size = 0x7f0600cf;
        public static final int notification_big_circle_margin = 0x7f0600d0;
        public static final int notification_content_margin_start = 0x7f0600d1;
        public static final int notification_large_icon_height = 0x7f0600d2;
        public static final int notification_large_icon_width = 0x7f0600d3;
        public static final int notification_main_column_padding_top = 0x7f0600d4;
        public static final int notification_media_narrow_margin = 0x7f0600d5;
        public static final int notification_right_icon_size = 0x7f0600d6;
        public static final int notification_right_side_padding_top = 0x7f0600d7;
        public static final int notification_small_icon_background_padding = 0x7f0600d8;
        public static final int notification_small_icon_size_as_large = 0x7f0600d9;
        public static final int notification_subtext_size = 0x7f0600da;
        public static final int notification_top_pad = 0x7f0600db;
        public static final int notification_top_pad_large_text = 0x7f0600dc;

        private dimen() {}
    }

    public static final class drawable {
        public static final int notification_action_background = 0x7f07007e;
        public static final int notification_bg = 0x7f07007f;
        public static final int notification_bg_low = 0x7f070080;
        public static final int notification_bg_low_normal = 0x7f070081;
        public static final int notification_bg_low_pressed = 0x7f070082;
        public static final int notification_bg_normal = 0x7f070083;
        public static final int notification_bg_normal_pressed = 0x7f070084;
        public static final int notification_icon_background = 0x7f070085;
        public static final int notification_template_icon_bg = 0x7f070087;
        public static final int notification_template_icon_low_bg = 0x7f070088;
        public static final int notification_tile_bg = 0x7f070089;
        public static final int notify_panel_notification_icon_bg = 0x7f07008a;

        private drawable() {}
    }

    public static final class id {
        public static final int action_container = 0x7f09000f;
        public static final int action_divider = 0x7f090011;
        public static final int action_image = 0x7f090012;
        public static final int action_text = 0x7f090018;
        public static final int actions = 0x7f090019;
        public static final int async = 0x7f090021;
        public static final int blocking = 0x7f090026;
        public static final int chronometer = 0x7f090039;
        public static final int dataBinding;
        public static final int forever = 0x7f09006a;
        public static final int icon = 0x7f09007a;
        public static final int icon_group = 0x7f09007b;
        public static final int info = 0x7f090081;
        public static final int italic = 0x7f090083;
        public static final int line1 = 0x7f09008a;
        public static final int line3 = 0x7f09008b;
        public static final int normal = 0x7f0900b0;
        public static final int notification_background = 0x7f0900b1;
        public static final int notification_main_column = 0x7f0900b2;
        public static final int notification_main_column_container = 0x7f0900b3;
        public static final int right_icon = 0x7f0900da;
        public static final int right_side = 0x7f0900db;
        public static final int text = 0x7f09011e;
        public static final int text2 = 0x7f09011f;
        public static final int time = 0x7f090128;
        public static final int title = 0x7f090129;

        static {
            dataBinding = 0x7f090048;
        }

        private id() {}
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 0x7f0a000e;

        private integer() {}
    }

    public static final class layout {
        public static final int notification_action = 0x7f0c0041;
        public static final int notification_action_tombstone = 0x7f0c0042;
        public static final int notification_template_custom_big = 0x7f0c0049;
        public static final int notification_template_icon_group = 0x7f0c004a;
        public static final int notification_template_part_chronometer = 0x7f0c004e;
        public static final int notification_template_part_time = 0x7f0c004f;

        private layout() {}
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 0x7f0d007a;

        private string() {}
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 0x7f0e0118;
        public static final int TextAppearance_Compat_Notification_Info = 0x7f0e0119;
        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f0e011b;
        public static final int TextAppearance_Compat_Notification_Time = 0x7f0e011e;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f0e0120;
        public static final int Widget_Compat_NotificationActionContainer = 0x7f0e01c7;
        public static final int Widget_Compat_NotificationActionText = 0x7f0e01c8;

        private style() {}
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] FontFamily = {
            0x7f0300d9, 0x7f0300da, 0x7f0300db, 0x7f0300dc,
            0x7f0300dd, 0x7f0300de
        };

        public static final int[] FontFamilyFont = {
            0x01010532, 0x01010533, 0x0101053f, 0x0101056f,
            0x01010570, 0x7f0300d7, 0x7f0300df, 0x7f0300e0,
            0x7f0300e1, 0x7f030208
        };

        public static final int FontFamilyFont_font = 5;

        public static final int FontFamilyFont_android_font = 0;

        public static final int FontFamilyFont_android_fontStyle = 2;

        public static final int FontFamilyFont_android_fontVariationSettings = 4;

        public static final int FontFamilyFont_android_fontWeight = 1;

        public static final int FontFamilyFont_android_ttcIndex = 3;

        public static final int FontFamily_fontProviderAuthority = 0;

        public static final int FontFamily_fontProviderCerts = 1;

        public static final int FontFamily_fontProviderFetchStrategy = 2;

        public static final int FontFamily_fontProviderFetchTimeout = 3;

        public static final int FontFamily_fontProviderPackage = 4;

        public static final int FontFamily_fontProviderQuery = 5;

        public static final int FontFamilyFont_fontStyle = 6;

        public static final int FontFamilyFont_fontVariationSettings = 7;

        public static final int FontFamilyFont_fontWeight = 8;

        public static final int FontFamilyFont_ttcIndex = 9;
    }
}
