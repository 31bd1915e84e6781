/*
 * Serializable two-valued verdict, allowed or denied, stored in each app access entry.
 */
package com.torvovik.clustertune.api

import kotlinx.serialization.Serializable

@Serializable
enum class AccessDecision { ALLOWED, DENIED }
