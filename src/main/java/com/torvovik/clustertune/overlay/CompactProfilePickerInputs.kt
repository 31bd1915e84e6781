/*
 * Gathers the compact profile picker's starting inputs concurrently: the first stored settings,
 * the first stored app-profile assignments, and a foreground-app detection run on the Default
 * dispatcher. coroutineScope waits for all three, and a failure in any one cancels the others.
 */
package com.torvovik.clustertune.overlay

import com.torvovik.clustertune.apps.ForegroundAppInfo
import com.torvovik.clustertune.model.AppProfileAssignment
import com.torvovik.clustertune.model.AppSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first

internal suspend fun CoroutineScope.loadCompactProfilePickerInputs(
    service: OverlayHostService,
): Triple<AppSettings, ForegroundAppInfo?, List<AppProfileAssignment>> = coroutineScope {
    val settings = async { service.container.settingsStorage.settings.first() }
    val storedAssignments = async {
        service.container.profileStorage.appProfileAssignments.first()
    }
    val foreground = async(Dispatchers.Default) {
        service.detectForegroundApp()
    }
    Triple(settings.await(), foreground.await(), storedAssignments.await())
}
