/*
 * Gives the tuner screen's controls fixed test tags. For repeated items it builds a tag by
 * appending a name, id or index to a fixed prefix, so each chip, cluster, app row, assignment
 * choice and history entry can be found by its own tag.
 */
package com.torvovik.clustertune.ui

/** Tags of the tuner screen's controls, for UI tests. */
object TunerScreenTestTags {
    const val TAB_PROFILES = "tuner_tab_profiles"
    const val TAB_APPS = "tuner_tab_apps"
    const val TAB_HISTORY = "tuner_tab_history"
    const val SETTINGS = "tuner_settings"
    const val APPLY = "tuner_apply"
    const val NEW_PROFILE = "tuner_new_profile"
    const val RENAME_PROFILE = "tuner_rename_profile"
    const val MOVE_PROFILE_BACK = "tuner_move_profile_back"
    const val MOVE_PROFILE_FORWARD = "tuner_move_profile_forward"
    const val DELETE_PROFILE = "tuner_delete_profile"
    const val PROFILE_NAME_FIELD = "tuner_profile_name_field"
    const val PROFILE_NAME_CONFIRM = "tuner_profile_name_confirm"
    const val PROFILE_NAME_CANCEL = "tuner_profile_name_cancel"
    const val CONFIRM_REMOVE = "tuner_confirm_remove"
    const val CONFIRM_CANCEL = "tuner_confirm_cancel"
    const val GPU_CARD = "tuner_gpu_card"
    const val APP_LIST = "tuner_app_list"
    const val APP_ASSIGNMENT_REMOVE = "tuner_app_assignment_remove"
    const val APP_ASSIGNMENT_CANCEL = "tuner_app_assignment_cancel"
    const val HISTORY_LIST = "tuner_history_list"
    const val HISTORY_EXPORT = "tuner_history_export"

    /**
     * Keyed by the profile's name rather than its id, as in profileChip("Gaming") giving
     * "tuner_profile_chip_Gaming".
     */
    fun profileChip(name: String) = "tuner_profile_chip_$name"
    fun cluster(policyId: Int) = "tuner_cluster_$policyId"
    /**
     * The package name goes in unchanged, e.g. appRow("a.pkg") gives "tuner_app_a.pkg".
     */
    fun appRow(packageName: String) = "tuner_app_$packageName"
    fun assignmentProfile(profileId: String) = "tuner_assignment_profile_$profileId"
    fun historyEntry(index: Int) = "tuner_history_entry_$index"
}
