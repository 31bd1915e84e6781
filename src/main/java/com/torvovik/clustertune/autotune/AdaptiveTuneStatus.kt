/*
 * Fixed set of status values for the adaptive tune feature.
 */
package com.torvovik.clustertune.autotune

enum class AdaptiveTuneStatus {
    WARMING_UP,
    WAITING_FOR_FRAMES,
    MONITORING,
    RECOVERING,
    OPTIMIZING,
    WATCHING_TRIAL,
    FROZEN,
    STOPPED,
}
