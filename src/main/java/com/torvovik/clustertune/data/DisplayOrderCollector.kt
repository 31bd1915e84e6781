/*
 * Turns each Preferences snapshot into the stored display order by handing the raw value, which is
 * null when unset, to ProfileStorageCodec.parseStringList.
 */
package com.torvovik.clustertune.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DisplayOrderCollector(private val collector: FlowCollector<List<String>>, private val storage: ProfileStorage) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) = collector.emit(ProfileStorageCodec.parseStringList(value[storage.displayOrderKey]))
}
