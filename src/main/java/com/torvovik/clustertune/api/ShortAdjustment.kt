package com.torvovik.clustertune.api

/**
 * One requested value that the device had to adjust to fit its available steps.
 *
 * @property unit unit of [applied]; also picks the `applied_*` key name in the JSON it is converted to.
 */
data class ShortAdjustment(
    val setting: String,
    val requested: String,
    val applied: Int,
    val unit: String,
)
