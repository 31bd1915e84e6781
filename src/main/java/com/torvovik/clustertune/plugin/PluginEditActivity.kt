/*
 * Serves as the edit screen a Locale or Tasker style host opens to configure a plug-in action.
 * onCreate reads any action the host passed back, sets up Compose content themed by the stored
 * settings, then calls load, which turns the calling package and its stored access decision into a
 * Phase. Content draws whatever phase holds: a message for a missing or denied host, the access
 * request dialog for an unknown host, or the editor once the host is allowed. Saving looks up the
 * caller's plug-in key and returns the action with RESULT_OK, while the explicit cancel and deny
 * paths set RESULT_CANCELED.
 */
package com.torvovik.clustertune.plugin

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.torvovik.clustertune.AppContainer
import com.torvovik.clustertune.R
import com.torvovik.clustertune.api.AccessDecision
import com.torvovik.clustertune.api.AccessRequestDialog
import com.torvovik.clustertune.api.AppAccessPrompt
import com.torvovik.clustertune.api.appLabel
import com.torvovik.clustertune.model.AppSettings
import com.torvovik.clustertune.model.PerformanceProfile
import com.torvovik.clustertune.ui.theme.ClusterTuneTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The Locale / Tasker Edit Activity for plug-in actions. The calling app has to
 * be approved by the user before an action can be configured for it.
 */
class PluginEditActivity : ComponentActivity() {

    /**
     * Created on first use, which is always onCreate because it reads settings from it, and closed
     * in onDestroy.
     */
    private val container by lazy { AppContainer(this) }
    /**
     * Held in Compose state, so each assignment from a coroutine recomposes Content; it starts at
     * Loading, for which Content draws nothing.
     */
    private var phase: Phase by mutableStateOf(Phase.Loading)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val settingsFlow = container.settingsStorage.settings
        // The previously saved action, if the host passed one back for editing.
        val loaded = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE")?.let { extras ->
            runCatching { extras.keySet().associateWith { extras.get(it) } }.getOrNull()
        }?.let(PluginAction::from)

        setContent {
            // The default AppSettings lets the theme render before storage emits its first value.
            val settings by settingsFlow.collectAsState(initial = AppSettings())
            ClusterTuneTheme(settings = settings) {
                Surface(Modifier.fillMaxSize()) { Content(loaded) }
            }
        }

        // Runs after setContent, so the screen stays blank in Loading until the coroutine inside
        // load assigns a phase.
        load()
    }

    override fun onDestroy() {
        // Closed before super.onDestroy, and nothing in this activity uses the container after
        // this point.
        container.close()
        super.onDestroy()
    }

    /** Decide what to show. Everything gated on the caller is checked here. */
    private fun load() {
        // callingPackage is null unless the activity was started for a result, and a launch by
        // this app itself is dropped too, so both cases end in NoHost.
        val host = callingPackage?.takeIf { it != packageName }
        if (host == null) {
            phase = Phase.NoHost
            return
        }
        lifecycleScope.launch {
            // Falls back to the raw package name when no label can be resolved; only NeedsApproval
            // uses this value, because stored entries carry their own label.
            val label = appLabel(this@PluginEditActivity, host) ?: host
            // Takes the first stored entry whose packageName equals the caller.
            val entry = container.appAccess.current().firstOrNull { it.packageName == host }
            // A caller with no stored entry goes to NeedsApproval, and only ALLOWED reaches the
            // editor.
            phase = when (entry?.decision) {
                AccessDecision.ALLOWED -> configure(host, entry.label)
                AccessDecision.DENIED -> Phase.Denied(entry.label)
                null -> Phase.NeedsApproval(host, label)
            }
        }
    }

    /** Falls back to no profiles when the tuner state can't be read. */
    private suspend fun configure(host: String, label: String): Phase.Configure {
        // Any failure reading the state yields an empty list, which hides the profile chips in the
        // editor.
        val profiles = runCatching {
            // first() takes one snapshot of the state, so profiles added later do not show until
            // the screen is opened again.
            container.repository.observeState().first().displayProfiles
        }.getOrDefault(emptyList())
        return Phase.Configure(host, label, profiles)
    }

    // --- UI --------------------------------------------------------------------

    @Composable
    private fun Content(loaded: PluginAction?) {
        // Read into a local so the smart casts in the branches hold, since phase is a delegated
        // var.
        when (val current = phase) {
            Phase.Loading -> Unit
            Phase.NoHost -> Message(stringResource(R.string.plugin_no_host))
            is Phase.Denied -> Message(stringResource(R.string.plugin_host_denied, current.label))
            is Phase.NeedsApproval -> {
                // Keyed on the host, so the icon loads once per host instead of on every
                // recomposition.
                val icon = remember(current.host) {
                    container.installedAppRepository.loadIcon(current.host)
                }
                AccessRequestDialog(
                    label = current.label,
                    packageName = current.host,
                    icon = icon,
                    onAllow = { decide(current, AccessDecision.ALLOWED) },
                    onDeny = { decide(current, AccessDecision.DENIED) },
                )
            }
            is Phase.Configure -> Editor(current, loaded)
        }
    }

    /**
     * Records the choice first; while this coroutine runs, phase stays NeedsApproval and the
     * dialog stays on screen.
     */
    private fun decide(request: Phase.NeedsApproval, decision: AccessDecision) {
        lifecycleScope.launch {
            AppAccessPrompt.record(container, request.host, request.label, decision)
            if (decision == AccessDecision.ALLOWED) {
                phase = configure(request.host, request.label)
            } else {
                setResult(RESULT_CANCELED)
                finish()
            }
        }
    }

    @Composable
    private fun Message(message: String) {
        // Both dismissing the dialog and its single button end the activity as cancelled.
        AlertDialog(
            onDismissRequest = ::cancel,
            confirmButton = { TextButton(onClick = ::cancel) { Text(stringResource(R.string.action_cancel)) } },
            text = { Text(message) },
        )
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun Editor(configure: Phase.Configure, loaded: PluginAction?) {
        // remember has no key, so method and arg are seeded once from the loaded action (or
        // "profile.apply" and an empty argument) and then follow user input.
        var method by remember { mutableStateOf(loaded?.method ?: "profile.apply") }
        var arg by remember { mutableStateOf(loaded?.arg ?: "") }
        // Worked out again on each recomposition, so it tracks the selected method.
        val needsArg = PluginAction.needsArgument(method)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.plugin_title), style = MaterialTheme.typography.headlineSmall)
            Text(
                stringResource(R.string.plugin_subtitle, configure.label),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // The whole row takes the click; the RadioButton has a null onClick and only shows the
            // selection.
            for (name in PluginAction.METHODS) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Switching the method clears the argument of the previous one.
                            if (method != name) {
                                // Clearing arg keeps an argument meant for one method from being
                                // saved with another.
                                method = name
                                arg = ""
                            }
                        },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = method == name, onClick = null)
                    Column(Modifier.padding(start = 12.dp)) {
                        Text(methodLabel(name), style = MaterialTheme.typography.titleSmall)
                        Text(
                            methodDescription(name),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }

            // Picking a chip writes the profile id into arg, so the text field below shows the
            // same id; for example, a chip with id "stock" fills the field with "stock".
            if (method == "profile.apply" && configure.profiles.isNotEmpty()) {
                Text(stringResource(R.string.plugin_pick_profile), style = MaterialTheme.typography.titleSmall)
                for (profile in configure.profiles) {
                    FilterChip(
                        selected = arg == profile.id,
                        onClick = { arg = profile.id },
                        label = { Text(profile.name) },
                    )
                }
            }

            // Multi-line fields are offered only for tuning.set and app.set, whose arguments hold
            // several tokens.
            if (needsArg) {
                OutlinedTextField(
                    value = arg,
                    onValueChange = { arg = it },
                    minLines = if (method == "tuning.set" || method == "app.set") 3 else 1,
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
                    label = { Text(argLabel(method)) },
                    placeholder = {
                        Text(argExample(method), fontFamily = FontFamily.Monospace)
                    },
                )
                Text(
                    stringResource(R.string.plugin_variables_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            Text(
                stringResource(R.string.plugin_results_hint),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
            ) {
                TextButton(onClick = ::cancel) { Text(stringResource(R.string.action_cancel)) }
                // The argument is trimmed before saving, and the button stays disabled while a
                // required argument is blank, so "  " cannot be saved.
                Button(
                    onClick = { save(configure, method, arg.trim()) },
                    enabled = !needsArg || arg.isNotBlank(),
                ) {
                    Text(stringResource(R.string.plugin_save))
                }
            }
        }
    }

    private fun save(configure: Phase.Configure, method: String, arg: String) {
        lifecycleScope.launch {
            // Without a plug-in key for the caller there is nothing to save.
            val key = container.appAccess.pluginKey(configure.host)
            // A null key ends the activity as cancelled without returning any bundle.
            if (key == null) {
                cancel()
                return@launch
            }
            // arg becomes null for methods that take no argument, so leftover text is never stored
            // with them.
            val action = PluginAction(
                method = method,
                arg = arg.takeIf { PluginAction.needsArgument(method) },
                host = configure.host,
                key = key,
            )
            val bundle = Bundle()
            // Each key and value pair becomes a string extra in the bundle the host stores and
            // sends back later.
            action.toBundleValues().forEach(bundle::putString)

            // The host keeps the bundle and shows the blurb; the Tasker extras ask for a timeout
            // and list the variables this action can return.
            setResult(
                RESULT_OK,
                Intent()
                    .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle)
                    .putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb(action, configure.profiles))
                    .putExtra(TaskerExtensions.REQUESTED_TIMEOUT, TaskerExtensions.TIMEOUT_MILLIS)
                    .putExtra(TaskerExtensions.RELEVANT_VARIABLES, PluginVariables.RELEVANT),
            )
            finish()
        }
    }

    internal fun cancel() {
        setResult(RESULT_CANCELED)
        finish()
    }

    // --- Labels ------------------------------------------------------------------

    /** Short description of the action for the host. */
    private fun blurb(action: PluginAction, profiles: List<PerformanceProfile>): String {
        // For profile.apply the subject is the matching profile's name; when no profile id
        // matches, the raw argument is used.
        val subject = if (action.method == "profile.apply") {
            profiles.firstOrNull { it.id == action.arg }?.name ?: action.arg
        } else {
            action.arg
        }
        // A null subject is dropped, so the blurb is just the label; otherwise the subject is cut
        // to 80 characters, as in "label: cpu0.max=1500".
        return listOfNotNull(methodLabel(action.method), subject?.take(80)).joinToString(": ")
    }

    /**
     * Any method not listed here, including an unknown one, gets the get-current label.
     */
    private fun methodLabel(method: String) = getString(
        when (method) {
            "profile.apply" -> R.string.plugin_method_apply_profile
            "tuning.set" -> R.string.plugin_method_set_values
            "app.set" -> R.string.plugin_method_set_assignment
            "app.clear" -> R.string.plugin_method_clear_assignment
            else -> R.string.plugin_method_get_current
        },
    )

    /**
     * The same fallback applies here: unlisted methods get the get-current description.
     */
    private fun methodDescription(method: String) = getString(
        when (method) {
            "profile.apply" -> R.string.plugin_method_apply_profile_description
            "tuning.set" -> R.string.plugin_method_set_values_description
            "app.set" -> R.string.plugin_method_set_assignment_description
            "app.clear" -> R.string.plugin_method_clear_assignment_description
            else -> R.string.plugin_method_get_current_description
        },
    )

    /**
     * tuning.set reaches the else branch and gets the settings label.
     */
    private fun argLabel(method: String) = getString(
        when (method) {
            "profile.apply" -> R.string.plugin_arg_profile
            "app.set" -> R.string.plugin_arg_assignment
            "app.clear" -> R.string.plugin_arg_package
            else -> R.string.plugin_arg_settings
        },
    )

    /**
     * app.clear and any other method fall to the package-name example.
     */
    private fun argExample(method: String) = when (method) {
        "profile.apply" -> "stock"
        "tuning.set" -> "cpu0.max=1500 gpu.max=600"
        "app.set" -> "com.example.game stock"
        else -> "com.example.game"
    }

    /**
     * Each step of the screen's flow as driven by load and decide, with Configure carrying the
     * profile snapshot the editor and blurb use.
     */
    private sealed interface Phase {
        data object Loading : Phase
        data object NoHost : Phase
        data class Denied(val label: String) : Phase
        data class NeedsApproval(val host: String, val label: String) : Phase
        data class Configure(
            val host: String,
            val label: String,
            val profiles: List<PerformanceProfile>,
        ) : Phase
    }
}
