package com.torvovik.clustertune.api

/**
 * One `selector.setting=value` token of `.set`'s shorthand.
 *
 * @property requested the value text as typed, echoed back in snap reports.
 */
data class ShortSetting(
    val target: ShortTarget,
    val field: ShortField,
    val value: ShortValue,
    val requested: String,
) {
    /** The shorthand name, such as `cpu4.max`; follows [target], so a retargeted copy names its policy. */
    val name: String get() = settingName(target, this.field)
}
