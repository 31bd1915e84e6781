/*
 * Lists the three sources a profile can have; declaration order sets ordinals.
 */
package com.torvovik.clustertune.model

enum class ProfileSource { BUNDLED, USER, VIRTUAL }
