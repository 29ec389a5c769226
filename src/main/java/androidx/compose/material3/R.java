package androidx.compose.material3;

public final class R {
    private R() {}

    public static final class integer {
        public static int m3c_window_layout_in_display_cutout_mode = 0x7f060000;

        private integer() {}
    }

    public static final class style {
        public static int EdgeToEdgeFloatingDialogTheme = 0x7f0a0001;

        public static int EdgeToEdgeFloatingDialogWindowTheme = 0x7f0a0002;

        private style() {}
    }

    public static final class string {
        public static int m3c_bottom_sheet_collapse_description = 0x7f090058;

        public static int m3c_bottom_sheet_dismiss_description = 0x7f090059;

        public static int m3c_bottom_sheet_drag_handle_description = 0x7f09005a;

        public static int m3c_bottom_sheet_expand_description = 0x7f09005b;

        public static int m3c_bottom_sheet_pane_title = 0x7f09005c;

        public static int m3c_date_input_headline = 0x7f09005d;

        public static int m3c_date_input_headline_description = 0x7f09005e;

        public static int m3c_date_input_invalid_for_pattern = 0x7f09005f;

        public static int m3c_date_input_invalid_not_allowed = 0x7f090060;

        public static int m3c_date_input_invalid_year_range = 0x7f090061;

        public static int m3c_date_input_label = 0x7f090062;

        public static int m3c_date_input_no_input_description = 0x7f090063;

        public static int m3c_date_input_title = 0x7f090064;

        public static int m3c_date_picker_headline = 0x7f090065;

        public static int m3c_date_picker_headline_description = 0x7f090066;

        public static int m3c_date_picker_navigate_to_year_description = 0x7f090067;

        public static int m3c_date_picker_no_selection_description = 0x7f090068;

        public static int m3c_date_picker_scroll_to_earlier_years = 0x7f090069;

        public static int m3c_date_picker_scroll_to_later_years = 0x7f09006a;

        public static int m3c_date_picker_switch_to_calendar_mode = 0x7f09006b;

        public static int m3c_date_picker_switch_to_day_selection = 0x7f09006c;

        public static int m3c_date_picker_switch_to_input_mode = 0x7f09006d;

        public static int m3c_date_picker_switch_to_next_month = 0x7f09006e;

        public static int m3c_date_picker_switch_to_previous_month = 0x7f09006f;

        public static int m3c_date_picker_switch_to_year_selection = 0x7f090070;

        public static int m3c_date_picker_title = 0x7f090071;

        public static int m3c_date_picker_today_description = 0x7f090072;

        public static int m3c_date_picker_year_picker_pane_title = 0x7f090073;

        public static int m3c_date_range_input_invalid_range_input = 0x7f090074;

        public static int m3c_date_range_input_title = 0x7f090075;

        public static int m3c_date_range_picker_day_in_range = 0x7f090076;

        public static int m3c_date_range_picker_end_headline = 0x7f090077;

        public static int m3c_date_range_picker_scroll_to_next_month = 0x7f090078;

        public static int m3c_date_range_picker_scroll_to_previous_month = 0x7f090079;

        public static int m3c_date_range_picker_start_headline = 0x7f09007a;

        public static int m3c_date_range_picker_title = 0x7f09007b;

        public static int m3c_dialog = 0x7f09007c;

        public static int m3c_dropdown_menu_collapsed = 0x7f09007d;

        public static int m3c_dropdown_menu_expanded = 0x7f09007e;

        public static int m3c_dropdown_menu_toggle = 0x7f09007f;

        public static int m3c_search_bar_search = 0x7f090080;

        public static int m3c_snackbar_dismiss = 0x7f090081;

        public static int m3c_suggestions_available = 0x7f090082;

        public static int m3c_time_picker_am = 0x7f090083;

        public static int m3c_time_picker_hour = 0x7f090084;

        public static int m3c_time_picker_hour_24h_suffix = 0x7f090085;

        public static int m3c_time_picker_hour_selection = 0x7f090086;

        public static int m3c_time_picker_hour_suffix = 0x7f090087;

        public static int m3c_time_picker_hour_text_field = 0x7f090088;

        public static int m3c_time_picker_minute = 0x7f090089;

        public static int m3c_time_picker_minute_selection = 0x7f09008a;

        public static int m3c_time_picker_minute_suffix = 0x7f09008b;

        public static int m3c_time_picker_minute_text_field = 0x7f09008c;

        public static int m3c_time_picker_period_toggle_description = 0x7f09008d;

        public static int m3c_time_picker_pm = 0x7f09008e;

        public static int m3c_tooltip_long_press_label = 0x7f09008f;

        public static int m3c_tooltip_pane_description = 0x7f090090;

        private string() {}
    }
}
