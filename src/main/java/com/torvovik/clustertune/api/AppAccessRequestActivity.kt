/*
 * Shows a dialog that asks the user to allow or deny an app's access request, identified by an id
 * carried in the launching intent. The id is read into observable state in onCreate and again in
 * onNewIntent, so a reused instance re-renders for the newest request. Content looks the request
 * up in AppAccessRequests with the current time: a null result shows a close-only expired notice,
 * and otherwise AccessRequestDialog appears. Allow and Deny both go through decide, which checks
 * again that the request is pending before recording it through AppAccessPrompt, then finishes.
 * The AppContainer is built lazily and closed in onDestroy.
 */
package com.torvovik.clustertune.api

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.lifecycleScope
import com.torvovik.clustertune.AppContainer
import com.torvovik.clustertune.R
import com.torvovik.clustertune.model.AppSettings
import com.torvovik.clustertune.ui.AppIcon
import com.torvovik.clustertune.ui.theme.ClusterTuneTheme
import kotlinx.coroutines.launch

class AppAccessRequestActivity : ComponentActivity() {
    /**
     * This is held in Compose state so that assigning it in onNewIntent recomposes Content with
     * the new request.
     */
    private val requestId = mutableStateOf<String?>(null)
    /**
     * The container is built on first access and closed in onDestroy, so it lives only as long as
     * this activity instance.
     */
    private val container by lazy { AppContainer(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestId.value = intent.getStringExtra(EXTRA_REQUEST_ID)
        val settingsFlow = container.settingsStorage.settings
        setContent {
            // Until the settings storage emits its first value, a default AppSettings drives the
            // theme.
            val settings by settingsFlow.collectAsState(
                initial = AppSettings(),
            )
            ClusterTuneTheme(settings) {
                Content()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Calling setIntent keeps getIntent in step with the request id now being shown.
        setIntent(intent)
        requestId.value = intent.getStringExtra(EXTRA_REQUEST_ID)
    }

    @Composable
    private fun Content() {
        val requestId = requestId.value
        // Keyed on requestId, so the lookup and its timestamp run again only when the id changes.
        // A request that expires while the dialog stays open is still displayed, and decide checks
        // it again before recording.
        val request = remember(requestId) {
            requestId?.let {
                AppAccessRequests.get(
                    it,
                    System.currentTimeMillis(),
                )
            }
        }
        // This path is taken both when the intent had no id and when the lookup returned null at
        // that time.
        if (request == null) {
            AlertDialog(
                onDismissRequest = { finish() },
                confirmButton = {
                    TextButton(onClick = { finish() }) {
                        Text(stringResource(R.string.action_close))
                    }
                },
                text = { Text(stringResource(R.string.access_request_expired)) },
            )
            return
        }

        AccessRequestDialog(
            label = request.label,
            packageName = request.packageName,
            icon = remember(request.packageName) {
                // Keyed on the package name, so the icon is loaded once per package instead of on
                // every recomposition.
                container.installedAppRepository.loadIcon(request.packageName)
            },
            onAllow = { decide(request, AccessDecision.ALLOWED) },
            onDeny = { decide(request, AccessDecision.DENIED) },
        )
    }

    private fun decide(
        request: AppAccessRequest,
        decision: AccessDecision,
    ) {
        // The decision is only recorded while the request is still pending;
        // the activity finishes either way.
        lifecycleScope.launch {
            // This is queried again with a fresh timestamp, so a request that lapsed while the
            // dialog was open records nothing.
            val stillPending = AppAccessRequests.get(
                request.id,
                System.currentTimeMillis(),
            ) != null
            if (stillPending) {
                AppAccessPrompt.record(
                    container,
                    request.packageName,
                    request.label,
                    decision,
                    request.id,
                )
            }
            finish()
        }
    }

    override fun onDestroy() {
        container.close()
        super.onDestroy()
    }

    companion object {
        /**
         * The same key is used by intent() to write the id and by onCreate and onNewIntent to read
         * it.
         */
        private const val EXTRA_REQUEST_ID = "request_id"

        /**
         * Builds the launch intent that carries the request id Content will look up.
         */
        fun intent(
            context: Context,
            requestId: String,
        ): Intent =
            Intent(context, AppAccessRequestActivity::class.java)
                .putExtra(EXTRA_REQUEST_ID, requestId)
    }
}

@Composable
fun AccessRequestDialog(
    label: String,
    packageName: String,
    icon: Drawable?,
    onAllow: () -> Unit,
    onDeny: () -> Unit,
) {
    // Dismissing the dialog, for example with back, counts as Deny because onDismissRequest is
    // onDeny. Taps outside do nothing, since dismissOnClickOutside is false.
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
                if (packageName == ADB_PACKAGE) {
                    // For ADB_PACKAGE only this fixed message is shown, with no label or package
                    // name line.
                    Text(stringResource(R.string.access_request_message_adb))
                } else {
                    Text(stringResource(R.string.access_request_message, label))
                    // The raw package name appears in smaller, muted type beneath the message that
                    // names the label.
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
