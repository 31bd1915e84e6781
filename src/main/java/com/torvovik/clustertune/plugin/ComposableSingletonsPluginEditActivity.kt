/*
 * Holds reusable button-label lambdas, each showing one string resource as Text inside a RowScope,
 * so callers pass a single stored instance instead of creating a new one.
 */
package com.torvovik.clustertune.plugin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.torvovik.clustertune.R

internal object ComposableSingletonsPluginEditActivity {
    val closeLabel: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.access_close))
    }
    val cancelLabel: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.plugin_cancel))
    }
    val saveLabel: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.plugin_save))
    }
}
