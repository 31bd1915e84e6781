package com.torvovik.clustertune.api

/**
 * `key` is the name suffix; `.governor` is also named `gov`.
 */
enum class ShortField(val key: String) {
    /** `.max` — the ceiling; ceilings snap down. */
    MAX("max"),

    /** `.min` — the floor; CPU floors snap up. GPUs have no minimum setting. */
    MIN("min"),

    /** `.gov` — a governor by name. */
    GOVERNOR("gov"),
}
