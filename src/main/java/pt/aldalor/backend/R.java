package pt.aldalor.backend;

public final class R {

    public static final class attr {
        public static final int coordinatorLayoutStyle = 2130903184;
        public static final int font = 2130903224;
        public static final int fontProviderAuthority = 2130903226;
        public static final int fontProviderCerts = 2130903227;
        public static final int fontProviderFetchStrategy = 2130903228;
        public static final int fontProviderFetchTimeout = 2130903229;
        public static final int fontProviderPackage = 2130903230;
        public static final int fontProviderQuery = 2130903231;
        public static final int fontStyle = 2130903232;
        public static final int fontWeight = 2130903233;
        public static final int keylines = 2130903262;
        public static final int layout_anchor = 2130903269;
        public static final int layout_anchorGravity = 2130903270;
        public static final int layout_behavior = 2130903271;
        public static final int layout_dodgeInsetEdges = 2130903274;
        public static final int layout_insetEdge = 2130903275;
        public static final int layout_keyline = 2130903276;
        public static final int statusBarBackground = 2130903371;

        private attr() {
        }
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130968576;

        private bool() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131034237;
        public static final int notification_icon_bg_color = 2131034238;
        public static final int ripple_material_light = 2131034250;
        public static final int secondary_text_default_material_light = 2131034252;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099746;
        public static final int compat_button_inset_vertical_material = 2131099747;
        public static final int compat_button_padding_horizontal_material = 2131099748;
        public static final int compat_button_padding_vertical_material = 2131099749;
        public static final int compat_control_corner_material = 2131099750;
        public static final int notification_action_icon_size = 2131099817;
        public static final int notification_action_text_size = 2131099818;
        public static final int notification_big_circle_margin = 2131099819;
        public static final int notification_content_margin_start = 2131099820;
        public static final int notification_large_icon_height = 2131099821;
        public static final int notification_large_icon_width = 2131099822;
        public static final int notification_main_column_padding_top = 2131099823;
        public static final int notification_media_narrow_margin = 2131099824;
        public static final int notification_right_icon_size = 2131099825;
        public static final int notification_right_side_padding_top = 2131099826;
        public static final int notification_small_icon_background_padding = 2131099827;
        public static final int notification_small_icon_size_as_large = 2131099828;
        public static final int notification_subtext_size = 2131099829;
        public static final int notification_top_pad = 2131099830;
        public static final int notification_top_pad_large_text = 2131099831;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131165420;
        public static final int notification_bg = 2131165421;
        public static final int notification_bg_low = 2131165422;
        public static final int notification_bg_low_normal = 2131165423;
        public static final int notification_bg_low_pressed = 2131165424;
        public static final int notification_bg_normal = 2131165425;
        public static final int notification_bg_normal_pressed = 2131165426;
        public static final int notification_icon_background = 2131165427;
        public static final int notification_template_icon_bg = 2131165428;
        public static final int notification_template_icon_low_bg = 2131165429;
        public static final int notification_tile_bg = 2131165430;
        public static final int notify_panel_notification_icon_bg = 2131165431;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_container = 2131296288;
        public static final int action_divider = 2131296290;
        public static final int action_image = 2131296292;
        public static final int action_text = 2131296301;
        public static final int actions = 2131296302;
        public static final int async = 2131296315;
        public static final int blocking = 2131296321;
        public static final int bottom = 2131296322;
        public static final int chronometer = 2131296361;
        public static final int end = 2131296446;
        public static final int forever = 2131296467;
        public static final int icon = 2131296487;
        public static final int icon_group = 2131296488;
        public static final int info = 2131296496;
        public static final int italic = 2131296504;
        public static final int left = 2131296511;
        public static final int line1 = 2131296518;
        public static final int line3 = 2131296519;
        public static final int none = 2131296552;
        public static final int normal = 2131296553;
        public static final int notification_background = 2131296555;
        public static final int notification_main_column = 2131296556;
        public static final int notification_main_column_container = 2131296557;
        public static final int right = 2131296599;
        public static final int right_icon = 2131296601;
        public static final int right_side = 2131296602;
        public static final int start = 2131296656;
        public static final int tag_transition_group = 2131296670;
        public static final int text = 2131296677;
        public static final int text2 = 2131296678;
        public static final int time = 2131296685;
        public static final int title = 2131296686;
        public static final int top = 2131296692;

        private id() {
        }
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131361802;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131427432;
        public static final int notification_action_tombstone = 2131427433;
        public static final int notification_template_custom_big = 2131427440;
        public static final int notification_template_icon_group = 2131427441;
        public static final int notification_template_part_chronometer = 2131427445;
        public static final int notification_template_part_time = 2131427446;

        private layout() {
        }
    }

    public static final class string {
        public static final int abril = 2131689508;
        public static final int agosto = 2131689512;
        public static final int dezembro = 2131689586;
        public static final int fevereiro = 2131689605;
        public static final int janeiro = 2131689631;
        public static final int julho = 2131689632;
        public static final int junho = 2131689633;
        public static final int maio = 2131689652;
        public static final int marco = 2131689655;
        public static final int novembro = 2131689695;
        public static final int outubro = 2131689697;
        public static final int setembro = 2131689734;
        public static final int status_bar_notification_info_overflow = 2131689742;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131755270;
        public static final int TextAppearance_Compat_Notification_Info = 2131755271;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131755273;
        public static final int TextAppearance_Compat_Notification_Time = 2131755276;
        public static final int TextAppearance_Compat_Notification_Title = 2131755278;
        public static final int Widget_Compat_NotificationActionContainer = 2131755396;
        public static final int Widget_Compat_NotificationActionText = 2131755397;
        public static final int Widget_Support_CoordinatorLayout = 2131755409;

        private style() {
        }
    }

    public static final class styleable {
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] CoordinatorLayout = {R.attr.keylines, R.attr.statusBarBackground};
        public static final int[] CoordinatorLayout_Layout = {16842931, R.attr.layout_anchor, R.attr.layout_anchorGravity, R.attr.layout_behavior, R.attr.layout_dodgeInsetEdges, R.attr.layout_insetEdge, R.attr.layout_keyline};
        public static final int[] FontFamily = {R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery};
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, R.attr.font, R.attr.fontStyle, R.attr.fontWeight};

        private styleable() {
        }
    }

    private R() {
    }
}
