package com.torvovik.clustertune.api

import android.graphics.drawable.Drawable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.torvovik.clustertune.R
import com.torvovik.clustertune.ui.AppIcon

/**
 * Asks the user whether an app may access the API. A back press counts as a deny, and tapping
 * outside does nothing.
 */
@Composable
fun AccessRequestDialog(
    label: String,
    packageName: String,
    icon: Drawable?,
    onAllow: () -> Unit,
    onDeny: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDeny,
        confirmButton = { TextButton(onClick = onAllow) { Text(stringResource(R.string.access_allow)) } },
        dismissButton = { TextButton(onClick = onDeny) { Text(stringResource(R.string.access_deny)) } },
        icon = { AppIcon(icon, contentDescription = null, modifier = Modifier.size(48.dp)) },
        title = { Text(stringResource(R.string.access_request_title, label)) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Requests coming from the shell (adb) get a dedicated message.
                if (packageName == "com.android.shell") {
                    // Shell requests show only the adb message, without the package name line.
                    Text(stringResource(R.string.access_request_message_adb))
                } else {
                    Text(stringResource(R.string.access_request_message, label))
                    // The package name appears under the label so apps with similar labels can be
                    // told apart.
                    Text(
                        text = packageName,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
        properties = DialogProperties(dismissOnClickOutside = false),
    )
}
