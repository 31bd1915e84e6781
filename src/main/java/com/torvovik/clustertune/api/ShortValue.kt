package com.torvovik.clustertune.api

/** The value after `=` in a shorthand setting. */
sealed interface ShortValue {
    /** `stock` for a frequency, `default` for a governor: back to the normal value (JSON null). */
    data object Reset : ShortValue

    /** A frequency in Hz, not yet snapped to a device step. */
    data class Frequency(val hz: Long) : ShortValue

    data class Governor(val name: String) : ShortValue
}
