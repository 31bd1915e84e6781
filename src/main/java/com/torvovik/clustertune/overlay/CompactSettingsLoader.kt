/*
 * Suspends until the stored settings flow emits, then returns only that first value.
 */
package com.torvovik.clustertune.overlay

import com.torvovik.clustertune.model.AppSettings
import kotlinx.coroutines.flow.first

internal suspend fun OverlayHostService.loadCompactSettings(): AppSettings {
    return container.settingsStorage.settings.first()
}
