package com.torvovik.clustertune.ui.theme

import android.content.Context
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import com.torvovik.clustertune.model.AppColorSource
import com.torvovik.clustertune.model.AppSettings

/** The app's Material3 theme: colours from [settings], dark or light as the system is. */
@Composable
fun ClusterTuneTheme(settings: AppSettings, content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = clusterTuneColorScheme(LocalContext.current, settings, isSystemInDarkTheme()),
        content = content,
    )
}

/**
 * The colour scheme of [settings]. Also used by windows outside an activity (the overlays).
 * System colours exist from Android 12; before that SYSTEM falls back to the preset accent.
 */
fun clusterTuneColorScheme(context: Context, settings: AppSettings, dark: Boolean): ColorScheme = when {
    settings.colorSource == AppColorSource.SYSTEM && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
        if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
    settings.colorSource == AppColorSource.CUSTOM -> accentColorScheme(Color(settings.customAccentColor), dark)
    else -> accentColorScheme(Color(settings.accentColor), dark)
}

private fun accentColorScheme(accent: Color, dark: Boolean): ColorScheme {
    // Dark schemes lift the accent towards white so it stays readable on dark surfaces.
    val primary = if (dark) lerp(accent, Color.White, 0.35f) else accent
    val onPrimary = if (primary.luminance() > 0.5f) Color.Black else Color.White
    val container = lerp(accent, if (dark) Color.Black else Color.White, 0.7f)
    val onContainer = lerp(accent, if (dark) Color.White else Color.Black, 0.6f)
    return if (dark) {
        darkColorScheme(
            primary = primary, onPrimary = onPrimary,
            primaryContainer = container, onPrimaryContainer = onContainer,
            secondary = primary, onSecondary = onPrimary,
            secondaryContainer = container, onSecondaryContainer = onContainer,
        )
    } else {
        lightColorScheme(
            primary = primary, onPrimary = onPrimary,
            primaryContainer = container, onPrimaryContainer = onContainer,
            secondary = primary, onSecondary = onPrimary,
            secondaryContainer = container, onSecondaryContainer = onContainer,
        )
    }
}
