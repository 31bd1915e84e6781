package com.torvovik.clustertune.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.torvovik.clustertune.model.AppColorSource
import com.torvovik.clustertune.model.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * The app's settings, kept as one JSON value. Missing or unreadable settings read as their
 * defaults, so an update of the app with new settings starts from those.
 */
class SettingsStorage(context: Context) {
    private val dataStore = context.applicationContext.settingsDataStore
    private val settingsKey = stringPreferencesKey("app_settings")

    val settings: Flow<AppSettings> = dataStore.data
        .map { prefs -> parse(prefs[settingsKey]) }
        .distinctUntilChanged()

    private fun parse(raw: String?): AppSettings =
        raw?.let { runCatching { json.decodeFromString(AppSettings.serializer(), it) }.getOrNull() } ?: AppSettings()

    /** Changes the settings in one atomic read-modify-write. */
    suspend fun update(transform: (AppSettings) -> AppSettings) {
        dataStore.edit { prefs ->
            prefs[settingsKey] = json.encodeToString(AppSettings.serializer(), transform(parse(prefs[settingsKey])))
        }
    }

    suspend fun setAutoTuneEnabled(enabled: Boolean) = update { it.copy(autoTuneEnabled = enabled) }

    suspend fun setColorSource(source: AppColorSource) = update { it.copy(colorSource = source) }

    /** Picking a preset accent also makes it the colour source. */
    suspend fun setAccentColor(color: Int) = update { it.copy(accentColor = color, colorSource = AppColorSource.ACCENT) }

    suspend fun setCustomAccentColor(color: Int) =
        update { it.copy(customAccentColor = color, colorSource = AppColorSource.CUSTOM) }

    private companion object {
        val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    }
}
