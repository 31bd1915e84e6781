/*
 * Fixed test tags for the settings screen's controls, plus three builders that make a distinct tag
 * for each accent color or app row by appending that value to a fixed prefix.
 */
package com.torvovik.clustertune.ui

/** Tags of the settings screen's controls, for UI tests. */
object SettingsScreenTestTags {
    const val USE_PERCENTAGES = "settings_use_percentages"
    const val AUTO_TUNE = "settings_auto_tune"
    const val ADD_TILE = "settings_add_tile"
    const val TILE_BEHAVIOR = "settings_tile_behavior"
    const val LEFT_EDGE_PICKER = "settings_left_edge_picker"
    const val APPLY_ON_BOOT = "settings_apply_on_boot"
    const val SLEEP_PROFILE = "settings_sleep_profile"
    const val SLEEP_PROFILE_CHOICE = "settings_sleep_profile_choice"
    const val SHOW_PROFILE_NAME = "settings_show_profile_name"
    const val HISTORY_LIMIT = "settings_history_limit"
    const val RESET_PROFILES = "settings_reset_profiles"
    const val RESET_CONFIRM = "settings_reset_confirm"
    const val EXECUTION_METHOD = "settings_execution_method"
    const val COLOR_SYSTEM = "settings_color_system"
    const val COLOR_CUSTOM = "settings_color_custom"
    const val CUSTOM_COLOR_APPLY = "settings_custom_color_apply"
    const val DONE = "settings_done"

    /**
     * Integer.toHexString prints the int as unsigned and without padding, so an opaque color
     * 0xFF112233 gives "settings_accent_ff112233", while 0x00000ABC gives "settings_accent_abc".
     */
    fun accent(color: Int) = "settings_accent_${Integer.toHexString(color)}"
    /**
     * The package name is appended as it stands, so each app row gets its own tag, and the switch
     * and remove tags for one app differ only in their prefix.
     */
    fun appAccessSwitch(packageName: String) = "settings_app_access_switch_$packageName"
    fun appAccessRemove(packageName: String) = "settings_app_access_remove_$packageName"
}
