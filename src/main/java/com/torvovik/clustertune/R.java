package com.torvovik.clustertune;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_clustertune_foreground = 0x7f07008f;
        public static int ic_tile_underclock = 0x7f070099;

        private drawable() {
        }
    }

    public static final class font {
        public static int material_symbols_rounded_200 = 0x7f080000;

        private font() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int access_allow = 0x7f10001b;
        public static int access_channel_description = 0x7f10001c;
        public static int access_channel_name = 0x7f10001d;
        public static int access_close = 0x7f10001e;
        public static int access_deny = 0x7f10001f;
        public static int access_notification_text = 0x7f100020;
        public static int access_notification_title = 0x7f100021;
        public static int access_request_expired = 0x7f100022;
        public static int access_request_message = 0x7f100023;
        public static int access_request_message_adb = 0x7f100024;
        public static int access_request_title = 0x7f100025;
        public static int action_cancel = 0x7f100026;
        public static int action_close = 0x7f10018d;
        public static int app_name = 0x7f100027;
        public static int permission_dialog_app_detection_instructions = 0x7f1000ed;
        public static int permission_dialog_explanation = 0x7f1000ee;
        public static int permission_dialog_fix = 0x7f1000ef;
        public static int permission_dialog_not_now = 0x7f1000f0;
        public static int permission_dialog_notifications_instructions = 0x7f1000f1;
        public static int permission_dialog_notifications_title = 0x7f1000f2;
        public static int permission_dialog_overlay_instructions = 0x7f1000f3;
        public static int permission_dialog_overlay_title = 0x7f1000f4;
        public static int permission_dialog_review_later = 0x7f1000f5;
        public static int permission_dialog_service_explanation = 0x7f1000f6;
        public static int permission_dialog_service_title = 0x7f1000f7;
        public static int permission_dialog_title = 0x7f1000f8;
        public static int plugin_arg_assignment = 0x7f1000f9;
        public static int plugin_arg_package = 0x7f1000fa;
        public static int plugin_arg_profile = 0x7f1000fb;
        public static int plugin_arg_settings = 0x7f1000fc;
        public static int plugin_cancel = 0x7f1000fd;
        public static int plugin_host_denied = 0x7f1000fe;
        public static int plugin_label = 0x7f1000ff;
        public static int plugin_method_apply_profile = 0x7f100100;
        public static int plugin_method_apply_profile_description = 0x7f100101;
        public static int plugin_method_clear_assignment = 0x7f100102;
        public static int plugin_method_clear_assignment_description = 0x7f100103;
        public static int plugin_method_get_current = 0x7f100104;
        public static int plugin_method_get_current_description = 0x7f100105;
        public static int plugin_method_set_assignment = 0x7f100106;
        public static int plugin_method_set_assignment_description = 0x7f100107;
        public static int plugin_method_set_values = 0x7f100108;
        public static int plugin_method_set_values_description = 0x7f100109;
        public static int plugin_no_host = 0x7f10010a;
        public static int plugin_pick_profile = 0x7f10010b;
        public static int plugin_results_hint = 0x7f10010c;
        public static int plugin_save = 0x7f10010d;
        public static int plugin_subtitle = 0x7f10010e;
        public static int plugin_title = 0x7f10010f;
        public static int plugin_variables_hint = 0x7f100110;
        public static int settings_accent_blue = 0x7f100118;
        public static int settings_accent_description = 0x7f100119;
        public static int settings_accent_green = 0x7f10011a;
        public static int settings_accent_indigo = 0x7f10011b;
        public static int settings_accent_orange = 0x7f10011c;
        public static int settings_accent_purple = 0x7f10011d;
        public static int settings_accent_red = 0x7f10011e;
        public static int settings_add_tile = 0x7f10011f;
        public static int settings_add_tile_from_editor = 0x7f100120;
        public static int settings_allow = 0x7f100121;
        public static int settings_app_access = 0x7f100122;
        public static int settings_app_access_adb = 0x7f100123;
        public static int settings_app_access_adb_description = 0x7f100124;
        public static int settings_app_access_allowed = 0x7f100125;
        public static int settings_app_access_ask_first = 0x7f100126;
        public static int settings_app_access_denied = 0x7f100127;
        public static int settings_app_access_description = 0x7f100128;
        public static int settings_app_access_empty = 0x7f100129;
        public static int settings_app_access_last_used = 0x7f10012a;
        public static int settings_app_access_last_used_now = 0x7f10012b;
        public static int settings_app_access_remove = 0x7f10012c;
        public static int settings_app_detection = 0x7f10012d;
        public static int settings_app_detection_description = 0x7f10012e;
        public static int settings_appearance = 0x7f10012f;
        public static int settings_apply = 0x7f100130;
        public static int settings_apply_last_profile_after_boot = 0x7f100131;
        public static int settings_auto_detect = 0x7f100132;
        public static int settings_automation = 0x7f100133;
        public static int settings_cancel = 0x7f100134;
        public static int settings_change = 0x7f100135;
        public static int settings_check_automatically = 0x7f100136;
        public static int settings_check_now = 0x7f100137;
        public static int settings_color_preview = 0x7f100138;
        public static int settings_create_profile_to_enable = 0x7f100139;
        public static int settings_cycle_profiles = 0x7f10013a;
        public static int settings_decrease_brightness = 0x7f10013b;
        public static int settings_decrease_saturation = 0x7f10013c;
        public static int settings_done = 0x7f10013d;
        public static int settings_dp_value = 0x7f10013e;
        public static int settings_edit_custom_color = 0x7f10013f;
        public static int settings_enable_autotune = 0x7f100140;
        public static int settings_enable_autotune_description = 0x7f100141;
        public static int settings_enter_hex_digits = 0x7f100142;
        public static int settings_entries = 0x7f100143;
        public static int settings_every_days = 0x7f100144;
        public static int settings_execution = 0x7f100145;
        public static int settings_execution_method = 0x7f100146;
        public static int settings_execution_not_selected = 0x7f100147;
        public static int settings_execution_pserver = 0x7f100148;
        public static int settings_execution_pserver_description = 0x7f100149;
        public static int settings_execution_root = 0x7f10014a;
        public static int settings_execution_root_description = 0x7f10014b;
        public static int settings_experimental = 0x7f10014c;
        public static int settings_export = 0x7f10014d;
        public static int settings_grant = 0x7f10014e;
        public static int settings_height = 0x7f10014f;
        public static int settings_hex_color = 0x7f100150;
        public static int settings_hue = 0x7f100151;
        public static int settings_hue_state = 0x7f100152;
        public static int settings_import = 0x7f100153;
        public static int settings_include_prereleases = 0x7f100154;
        public static int settings_increase_brightness = 0x7f100155;
        public static int settings_increase_saturation = 0x7f100156;
        public static int settings_install_downloaded_updates = 0x7f100157;
        public static int settings_install_downloaded_updates_description = 0x7f100158;
        public static int settings_left_edge_profile_picker = 0x7f100159;
        public static int settings_left_edge_profile_picker_description = 0x7f10015a;
        public static int settings_manage = 0x7f10015b;
        public static int settings_notifications = 0x7f10015c;
        public static int settings_notifications_description = 0x7f10015d;
        public static int settings_opacity = 0x7f10015e;
        public static int settings_open_app = 0x7f10015f;
        public static int settings_overlay_access = 0x7f100160;
        public static int settings_overlay_access_description = 0x7f100161;
        public static int settings_percent_value = 0x7f100162;
        public static int settings_performance_hud = 0x7f100163;
        public static int settings_permissions_access = 0x7f100164;
        public static int settings_position = 0x7f100165;
        public static int settings_profile_picker = 0x7f100166;
        public static int settings_profiles = 0x7f100167;
        public static int settings_quick_access = 0x7f100168;
        public static int settings_quick_tuner = 0x7f100169;
        public static int settings_removes_custom_profiles = 0x7f10016a;
        public static int settings_reset = 0x7f10016b;
        public static int settings_reset_profiles_message = 0x7f10016c;
        public static int settings_reset_profiles_title = 0x7f10016d;
        public static int settings_restore_defaults = 0x7f10016e;
        public static int settings_saturation_brightness_plane = 0x7f10016f;
        public static int settings_saturation_brightness_state = 0x7f100170;
        public static int settings_select_profile = 0x7f100171;
        public static int settings_show_profile_name_on_switch = 0x7f100172;
        public static int settings_single_tap = 0x7f100173;
        public static int settings_switch_history = 0x7f100174;
        public static int settings_switch_history_description = 0x7f100175;
        public static int settings_system_color_scheme = 0x7f100176;
        public static int settings_thickness = 0x7f100177;
        public static int settings_title = 0x7f100178;
        public static int settings_updates = 0x7f100179;
        public static int settings_use_percentages = 0x7f10017a;
        public static int settings_use_percentages_description = 0x7f10017b;
        public static int settings_use_sleep_profile = 0x7f10017c;
        public static int settings_use_sleep_profile_description = 0x7f10017d;
        public static int settings_while_asleep = 0x7f10017e;
        public static int settings_zero_opacity_note = 0x7f10017f;
        public static int tile_label = 0x7f100189;
        public static int tile_state_manual = 0x7f10018a;
        public static int tile_state_unavailable = 0x7f10018b;
        public static int tile_title = 0x7f10018c;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_ClusterTune = 0x7f110226;
        public static int Theme_ClusterTune_AuthorizationDialog = 0x7f110227;
        public static int Theme_ClusterTune_TileTrampoline = 0x7f110228;

        private style() {
        }
    }

    public static final class xml {
        public static int update_file_paths = 0x7f130000;

        private xml() {
        }
    }
}
