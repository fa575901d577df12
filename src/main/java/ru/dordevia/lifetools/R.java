package ru.dordevia.lifetools;

public final class R {
    public static final class anim {
        public static final int refresh = 0x7f040003;
        public static final int slide_in = 0x7f040005;
        public static final int slide_in_from_left = 0x7f040006;
        public static final int slide_out = 0x7f040007;
        public static final int slide_out_to_right = 0x7f040008;
    }
    public static final class color {
        public static final int background_accent = 0x7f090018;
        public static final int divider = 0x7f09001a;
        public static final int message_text = 0x7f09001f;
        public static final int messages_background = 0x7f09001e;
        public static final int panel_bg = 0x7f09001b;
        public static final int panel_bg_selected = 0x7f09001c;
        public static final int pressed = 0x7f090017;
        public static final int shadow = 0x7f09001d;
        public static final int text_dimmed = 0x7f090019;
    }
    public static final class dimen {
        public static final int default_padding = 0x7f0b0002;
        public static final int double_padding = 0x7f0b0004;
        public static final int inset_margin = 0x7f0b0000;
        public static final int item_padding = 0x7f0b0001;
        public static final int panel_padding = 0x7f0b0003;
    }
    public static final class drawable {
        public static final int activity_background = 0x7f02000a;
        public static final int btn_default = 0x7f020023;
        public static final int btn_default_light = 0x7f020024;
        public static final int btn_focused = 0x7f020025;
        public static final int btn_pressed = 0x7f020027;
        public static final int clear_button = 0x7f020036;
        public static final int clear_clickable = 0x7f020037;
        public static final int layout_divider = 0x7f02007d;
        public static final int lighttheme_activated_background_holo_light = 0x7f02007e;
        public static final int lighttheme_btn_check_holo_light = 0x7f02007f;
        public static final int lighttheme_btn_check_off_disabled_focused_holo_light = 0x7f020080;
        public static final int lighttheme_btn_check_off_disabled_holo_light = 0x7f020081;
        public static final int lighttheme_btn_check_off_focused_holo_light = 0x7f020082;
        public static final int lighttheme_btn_check_off_holo_light = 0x7f020083;
        public static final int lighttheme_btn_check_off_pressed_holo_light = 0x7f020084;
        public static final int lighttheme_btn_check_on_disabled_focused_holo_light = 0x7f020085;
        public static final int lighttheme_btn_check_on_disabled_holo_light = 0x7f020086;
        public static final int lighttheme_btn_check_on_focused_holo_light = 0x7f020087;
        public static final int lighttheme_btn_check_on_holo_light = 0x7f020088;
        public static final int lighttheme_btn_check_on_pressed_holo_light = 0x7f020089;
        public static final int lighttheme_btn_radio_holo_light = 0x7f02008a;
        public static final int lighttheme_btn_radio_off_disabled_focused_holo_light = 0x7f02008b;
        public static final int lighttheme_btn_radio_off_disabled_holo_light = 0x7f02008c;
        public static final int lighttheme_btn_radio_off_focused_holo_light = 0x7f02008d;
        public static final int lighttheme_btn_radio_off_holo_light = 0x7f02008e;
        public static final int lighttheme_btn_radio_off_pressed_holo_light = 0x7f02008f;
        public static final int lighttheme_btn_radio_on_disabled_focused_holo_light = 0x7f020090;
        public static final int lighttheme_btn_radio_on_disabled_holo_light = 0x7f020091;
        public static final int lighttheme_btn_radio_on_focused_holo_light = 0x7f020092;
        public static final int lighttheme_btn_radio_on_holo_light = 0x7f020093;
        public static final int lighttheme_btn_radio_on_pressed_holo_light = 0x7f020094;
        public static final int lighttheme_edit_text_holo_light = 0x7f020095;
        public static final int lighttheme_item_background_holo_light = 0x7f020096;
        public static final int lighttheme_list_activated_holo = 0x7f020097;
        public static final int lighttheme_list_focused_holo = 0x7f020098;
        public static final int lighttheme_list_longpressed_holo = 0x7f020099;
        public static final int lighttheme_list_pressed_holo_light = 0x7f02009a;
        public static final int lighttheme_list_selector_background_transition_holo_light = 0x7f02009b;
        public static final int lighttheme_list_selector_disabled_holo_light = 0x7f02009c;
        public static final int lighttheme_list_selector_holo_light = 0x7f02009d;
        public static final int lighttheme_progress_bg_holo_light = 0x7f02009e;
        public static final int lighttheme_progress_horizontal_holo_light = 0x7f02009f;
        public static final int lighttheme_progress_indeterminate_horizontal_holo_light = 0x7f0200a0;
        public static final int lighttheme_progress_primary_holo_light = 0x7f0200a1;
        public static final int lighttheme_progress_secondary_holo_light = 0x7f0200a2;
        public static final int lighttheme_progressbar_indeterminate_holo1 = 0x7f0200a3;
        public static final int lighttheme_progressbar_indeterminate_holo2 = 0x7f0200a4;
        public static final int lighttheme_progressbar_indeterminate_holo3 = 0x7f0200a5;
        public static final int lighttheme_progressbar_indeterminate_holo4 = 0x7f0200a6;
        public static final int lighttheme_progressbar_indeterminate_holo5 = 0x7f0200a7;
        public static final int lighttheme_progressbar_indeterminate_holo6 = 0x7f0200a8;
        public static final int lighttheme_progressbar_indeterminate_holo7 = 0x7f0200a9;
        public static final int lighttheme_progressbar_indeterminate_holo8 = 0x7f0200aa;
        public static final int lighttheme_textfield_activated_holo_light = 0x7f0200ab;
        public static final int lighttheme_textfield_default_holo_light = 0x7f0200ac;
        public static final int lighttheme_textfield_disabled_focused_holo_light = 0x7f0200ad;
        public static final int lighttheme_textfield_disabled_holo_light = 0x7f0200ae;
        public static final int lighttheme_textfield_focused_holo_light = 0x7f0200af;
        public static final int list_divider = 0x7f0200b1;
        public static final int list_divider_shadowed_panel = 0x7f0200b4;
        public static final int panel = 0x7f0200be;
        public static final int panel_clickable = 0x7f0200bf;
        public static final int panel_pressed = 0x7f0200c0;
        public static final int panel_selected = 0x7f0200c1;
        public static final int panel_shadow = 0x7f0200c2;
        public static final int shadow = 0x7f0200e8;
        public static final int slash = 0x7f0200e9;
        public static final int slash_background = 0x7f0200eb;
    }
    public static final class id {
        public static final int actionButton = 0x7f0e0018;
        public static final int button = 0x7f0e008a;
        public static final int details = 0x7f0e001a;
        public static final int list = 0x7f0e006f;
        public static final int message = 0x7f0e0019;
        public static final int messages = 0x7f0e001e;
        public static final int somebody_forget_to_override_me = 0x7f0e0017;
        public static final int text = 0x7f0e0089;
    }
    public static final class layout {
        public static final int action_pane = 0x7f030000;
        public static final int base_fragment = 0x7f030003;
        public static final int list_activity = 0x7f03001b;
        public static final int message = 0x7f03001d;
    }
    public static final class string {
        public static final int button_dismiss = 0x7f080023;
        public static final int button_repeat = 0x7f080024;
    }
    public static final class style {
        public static final int AutoCompleteTextViewLightTheme = 0x7f07000a;
        public static final int ButtonLightTheme = 0x7f070008;
        public static final int ImageButtonLightTheme = 0x7f070009;
        public static final int LightTheme = 0x7f070005;
        public static final int ProgressBarLightTheme = 0x7f07000b;
        public static final int panel = 0x7f070006;
        public static final int panelSelectable = 0x7f070007;
    }
}
