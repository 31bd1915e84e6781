package com.torvovik.clustertune.api

import com.torvovik.clustertune.data.ResolvedPerformanceTarget
import com.torvovik.clustertune.data.StoredNormalSettings
import com.torvovik.clustertune.data.resolveLegacyStockBaseline
import com.torvovik.clustertune.data.resolvePersistedTarget
import com.torvovik.clustertune.model.AppProfileAssignment
import com.torvovik.clustertune.model.CpuPolicyInfo
import com.torvovik.clustertune.model.GpuPolicyInfo
import com.torvovik.clustertune.model.PerformanceProfile
import com.torvovik.clustertune.model.ProfileControls
import com.torvovik.clustertune.model.TunerState
import com.torvovik.clustertune.root.host.HostTelemetryParsers
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

internal fun resolveNormalSettings(
    state: TunerState,
    stored: StoredNormalSettings,
): ResolvedPerformanceTarget {
    val target = resolvePersistedTarget(
        policies = state.policies,
        displayProfiles = state.displayProfiles,
        profileId = stored.profileId,
        cpuValues = stored.values,
        gpuValue = stored.gpuMaximum,
        observedGpuFrequency = state.gpuPolicy?.observedMaxFrequencyHz,
        controls = stored.controls,
    ) ?: resolveLegacyStockBaseline(state.policies)

    // Without a GPU policy there is no GPU value; otherwise fall back to the observed maximum
    // when the stored value is missing or not a known frequency.
    val gpu = state.gpuPolicy ?: return target.copy(gpuValue = null)
    val requestedGpu = target.gpuValue
    val safeGpu = when {
        requestedGpu == null -> gpu.observedMaxFrequencyHz
        requestedGpu in gpu.supportedFrequenciesHz ||
            requestedGpu == gpu.observedMaxFrequencyHz -> requestedGpu
        else -> gpu.observedMaxFrequencyHz
    }
    return target.copy(gpuValue = safeGpu)
}

// Short hex digest of the stored settings, used for optimistic concurrency checks.
internal fun normalRevision(stored: StoredNormalSettings): String {
    // Maps are copied into sorted maps so the same settings always give the same text whatever
    // their iteration order. A field left out of this string cannot change the revision.
    val canonical = buildString {
        append("v=").append(stored.values.toSortedMap())
        append(";g=").append(stored.gpuMaximum)
        append(";min=").append(stored.controls.minFrequencies.toSortedMap())
        append(";gov=").append(stored.controls.cpuGovernors.toSortedMap())
        append(";gg=").append(stored.controls.gpuGovernor)
        append(";p=").append(stored.profileId)
    }
    // Only the first 8 of the 32 SHA-256 bytes are kept, giving 16 lowercase hex characters.
    return MessageDigest.getInstance("SHA-256")
        .digest(canonical.toByteArray(Charsets.UTF_8))
        .take(8)
        .joinToString("") { "%02x".format(it) }
}

internal fun conflict(currentRevision: String?): Nothing = throw ExternalApiFailure(
    errorCode = "conflict",
    message = "The saved settings changed. Read tuning.get and retry with its revision.",
    data = buildJsonObject {
        // A missing revision is sent as JSON null rather than omitted.
        put("revision", currentRevision?.let(::JsonPrimitive) ?: JsonNull)
    },
)

/**
 * Internal method ids map to their public names, and any other id passes through unchanged.
 */
internal fun publicExecutionMethod(methodId: String?): String? = when (methodId) {
    "pserver-stdout" -> "pserver"
    "root-shell" -> "root"
    else -> methodId
}

/**
 * The order matters: a reachable host with no policies reports no_cpu_policies, and
 * no_execution_method is only reported when the host is unavailable.
 */
internal fun unavailableReason(state: TunerState): String? = when {
    state.isPrivilegedHostAvailable && state.policies.isNotEmpty() -> null
    state.isPrivilegedHostAvailable -> "no_cpu_policies"
    state.privilegedExecutionMethodId == null -> "no_execution_method"
    else -> "host_unavailable"
}

private fun fail(code: String, message: String): Nothing =
    throw ExternalApiFailure(code, message)

private fun requireArgument(condition: Boolean, message: String) {
    if (!condition) fail("invalid_argument", message)
}

private fun requireNoArgument(arg: String?) {
    requireArgument(arg == null, "This method takes no argument")
}

private fun requireIdentifier(arg: String?, message: String): String {
    // Blank identifiers and those longer than 256 characters are rejected, so the non-null
    // assertion below cannot fail.
    requireArgument(!arg.isNullOrBlank() && arg.length <= 256, message)
    return arg!!
}

private fun requirePackageName(value: String): String {
    requireArgument(HostTelemetryParsers.isValidPackageName(value), "Invalid package name")
    return value
}

private fun requireAvailable(state: TunerState) {
    val reason = unavailableReason(state) ?: return
    val message = when (reason) {
        "no_execution_method" ->
            "No PServer or root execution method is available. Set up ClusterTune first."
        "no_cpu_policies" ->
            "The privileged host reported no tunable CPU policies."
        else ->
            "The privileged host could not be reached" +
                (state.privilegedHostError?.let { ": $it" } ?: ".")
    }
    // The data always carries all three keys, with JSON null where a value is absent.
    throw ExternalApiFailure(
        errorCode = "unavailable",
        message = message,
        data = buildJsonObject {
            put("reason", reason)
            put("execution_method", publicExecutionMethod(state.privilegedExecutionMethodId)?.let(::JsonPrimitive) ?: JsonNull)
            // Host errors are cut to 500 characters before being returned.
            put("host_error", state.privilegedHostError?.take(500)?.let(::JsonPrimitive) ?: JsonNull)
        },
    )
}

private fun parseObject(arg: String?, message: String): JsonObject {
    requireArgument(!arg.isNullOrBlank(), message)
    // Non-object JSON such as an array or a number passes parsing but is rejected below, with the
    // same error as malformed text.
    val element = try {
        Json.parseToJsonElement(arg!!)
    } catch (e: IllegalArgumentException) {
        null
    }
    return (element as? JsonObject)
        ?: fail("invalid_argument", "A valid JSON object is required")
}

/**
 * Every unknown key is named in the message. An empty key set always passes.
 */
private fun rejectUnknownKeys(keys: Set<String>, allowed: Set<String>, label: String) {
    requireArgument(
        keys.all { it in allowed },
        "$label: ${(keys - allowed).joinToString()}",
    )
}

/**
 * A quoted number like "5" is rejected. So is a fraction or a value outside Int range, because
 * intOrNull yields null. Zero is allowed.
 */
private fun JsonElement.positiveOrZeroInt(name: String): Int {
    val value = (this as? JsonPrimitive)
        ?.takeIf { !it.isString }
        ?.intOrNull
    requireArgument(value != null && value >= 0, "$name must be a non-negative integer")
    return value!!
}

/**
 * A missing key and an explicit JSON null both mean null, and zero is rejected.
 */
private fun JsonElement?.nullablePositiveInt(name: String): Int? {
    if (this == null || this == JsonNull) return null
    val value = positiveOrZeroInt(name)
    requireArgument(value > 0, "$name must be a positive integer or null")
    return value
}

/**
 * Null or absent falls back to the stock value. Zero still fails in nullablePositiveInt.
 */
private fun JsonElement?.stockOrInt(name: String, stock: Int): Int =
    nullablePositiveInt(name) ?: stock

private fun JsonElement?.nullableGovernor(): String? {
    if (this == null || this == JsonNull) return null
    val value = (this as? JsonPrimitive)?.takeIf { it.isString }?.content
    // Governor names must be 1 to 64 letters, digits, underscores or hyphens, so an empty string
    // is rejected.
    requireArgument(value?.matches(Regex("[A-Za-z0-9_-]{1,64}")) == true,
        "governor must be a name or null for Default")
    return value
}

/**
 * The observed maximum is added even above selectableMaxFreq, while listed frequencies are capped.
 * Example: supported [300000, 1800000, 2800000], selectable 1800000, observed 2400000 gives
 * [300000, 1800000, 2400000].
 */
private fun validMaximums(cpu: CpuPolicyInfo): List<Int> =
    (cpu.supportedFrequencies.filter { it > 0 && it <= cpu.selectableMaxFreq }
        + cpu.observedMaxFreq)
        .filter { it > 0 }
        .distinct()
        .sorted()

/**
 * Unlike the maximums, the observed maximum is not added here, and minimumCandidates are capped
 * like the listed frequencies.
 */
private fun validMinimums(cpu: CpuPolicyInfo): List<Int> =
    (cpu.supportedFrequencies + cpu.minimumCandidates)
        .filter { it > 0 && it <= cpu.selectableMaxFreq }
        .distinct()
        .sorted()

/**
 * This is the lowest valid minimum, or null when no frequency passes the filter.
 */
private fun stockMinimum(cpu: CpuPolicyInfo): Int? = validMinimums(cpu).firstOrNull()

/**
 * For assignments, only listed frequencies count, so an observed maximum that is not in
 * supportedFrequencies is dropped.
 */
private fun cpuSteps(state: TunerState, forAssignment: Boolean): Map<Int, CpuSteps> =
    state.policies.associate { policy ->
        val maximums = validMaximums(policy).let { values ->
            if (forAssignment) values.filter { it in policy.supportedFrequencies } else values
        }
        policy.id to CpuSteps(maximums, validMinimums(policy))
    }

/**
 * The range 1..selectableMaxFrequencyHz drops non-positive and over-cap frequencies, but the
 * observed maximum is added back regardless.
 */
private fun gpuSteps(state: TunerState): List<Int>? =
    state.gpuPolicy?.let { gpu ->
        (gpu.supportedFrequenciesHz.filter { it in 1..gpu.selectableMaxFrequencyHz } +
            gpu.observedMaxFrequencyHz)
            .filter { it > 0 }
            .distinct()
            .sorted()
    }

private fun ints(values: List<Int>): JsonArray = JsonArray(values.map(::JsonPrimitive))
private fun strings(values: List<String>): JsonArray = JsonArray(values.map(::JsonPrimitive))
private fun Int?.json(): JsonElement = this?.let(::JsonPrimitive) ?: JsonNull
private fun String?.json(): JsonElement = this?.let(::JsonPrimitive) ?: JsonNull

private fun profileIdentity(id: String, name: String): JsonObject = buildJsonObject {
    put("id", id)
    put("name", name)
}

private fun profileName(state: TunerState, id: String): String =
    state.displayProfiles.firstOrNull { it.id == id }?.name ?: id

private fun JsonObjectBuilder.putAvailability(state: TunerState) {
    put("available", unavailableReason(state) == null)
    put("unavailable_reason", unavailableReason(state).json())
    put("execution_method", publicExecutionMethod(state.privilegedExecutionMethodId).json())
}

private fun apiInfo(): JsonObject = buildJsonObject {
    put("api_version", 1)
    put("methods", strings(ClusterTuneApiContract.METHODS))
    put("shortcuts", buildJsonObject {
        ClusterTuneApiContract.SHORTCUTS.forEach { (key, value) -> put(key, value) }
    })
    // CPU frequencies are in kHz and GPU frequencies in Hz throughout the API.
    put("cpu_frequency_unit", "kHz")
    put("gpu_frequency_unit", "Hz")
    put("extras", strings(listOf("api_version", "if_revision")))
    put("notification_uris", strings(listOf(
        "content://com.torvovik.clustertune.api/state",
        "content://com.torvovik.clustertune.api/tuning",
        "content://com.torvovik.clustertune.api/profile",
        "content://com.torvovik.clustertune.api/app",
    )))
}

private fun controlsCpuJson(
    ids: Collection<Int>,
    maximums: Map<Int, Int>,
    controls: ProfileControls,
): JsonArray = JsonArray(ids.sorted().map { id ->
    buildJsonObject {
        put("id", id)
        put("min_khz", controls.minFrequencies[id].json())
        put("max_khz", maximums[id].json())
        put("governor", controls.cpuGovernors[id].json())
    }
})

private fun profileJson(profile: PerformanceProfile): JsonObject = buildJsonObject {
    put("id", profile.id)
    put("name", profile.name)
    put("source", profile.source.name.lowercase())
    put("cpu", controlsCpuJson(profile.maxFrequencies.keys, profile.maxFrequencies, profile.controls))
    put("gpu", buildJsonObject {
        put("max_hz", profile.gpuMaxFrequencyHz.json())
        put("governor", profile.controls.gpuGovernor.json())
    })
}

private fun capabilitiesJson(state: TunerState): JsonObject = buildJsonObject {
    putAvailability(state)
    put("cpu", JsonArray(state.policies.map { policy ->
        buildJsonObject {
            put("id", policy.id)
            put("cores", ints(policy.cpuIds))
            put("min_khz", ints(validMinimums(policy)))
            put("max_khz", ints(validMaximums(policy)))
            put("stock_min_khz", stockMinimum(policy).json())
            put("stock_max_khz", policy.observedMaxFreq)
            // Without a governor path no governors are offered, even when availableGovernors is
            // not empty.
            put("governors", strings(if (policy.governorPath == null) emptyList() else policy.availableGovernors))
        }
    }))
    put("gpu", state.gpuPolicy?.let { gpu ->
        buildJsonObject {
            put("max_hz", ints(validGpuMaximums(gpu)))
            put("stock_max_hz", gpu.observedMaxFrequencyHz)
            put("governors", strings(if (gpu.governorPath == null) emptyList() else gpu.availableGovernors))
        }
    } ?: JsonNull)
}

private fun validGpuMaximums(gpu: GpuPolicyInfo): List<Int> =
    (gpu.supportedFrequenciesHz.filter { it > 0 && it <= gpu.selectableMaxFrequencyHz }
        + gpu.observedMaxFrequencyHz)
        .filter { it > 0 }
        .distinct()
        .sorted()

private fun appDetectionJson(context: ExternalApiContext): JsonObject = buildJsonObject {
    put("connected", context.appDetectionConnected)
    put("error", context.appDetectionError?.take(500)?.json() ?: JsonNull)
}

private fun stateJson(state: TunerState, context: ExternalApiContext): JsonObject = buildJsonObject {
    // No profile is reported for the manual pseudo-profile or while auto-tune is running.
    put("profile", state.activeDisplayProfileId.takeUnless {
        it == null || it == "virtual_manual" || state.autoTuneRuntime.active
    }?.let { profileIdentity(it, state.activeDisplayProfileName ?: it) } ?: JsonNull)
    put("execution_method", publicExecutionMethod(state.privilegedExecutionMethodId).json())
    put("cpu", JsonArray(state.policies.map { policy ->
        buildJsonObject {
            put("id", policy.id)
            put("min_khz", state.actualControls.minFrequencies[policy.id].json())
            put("max_khz", state.actualValues[policy.id].json())
            put("governor", state.actualControls.cpuGovernors[policy.id].json())
            put("requested_min_khz", state.appliedControls.minFrequencies[policy.id].json())
            put("requested_governor", state.appliedControls.cpuGovernors[policy.id].json())
        }
    }))
    put("gpu", state.gpuPolicy?.let {
        buildJsonObject {
            put("max_hz", state.actualGpuMaxFrequencyHz.json())
            put("governor", state.actualControls.gpuGovernor.json())
            put("requested_governor", state.appliedControls.gpuGovernor.json())
        }
    } ?: JsonNull)
    put("effective", context.effective?.let { effective ->
        buildJsonObject {
            put("source", effective.source.name.lowercase())
            put("id", effective.id)
            put("name", effective.name)
            put("packages", strings(effective.contributingPackageNames))
        }
    } ?: JsonNull)
    put("auto_tune", buildJsonObject {
        put("enabled", context.autoTuneEnabled)
        put("active", state.autoTuneRuntime.active)
        put("target_fps", state.autoTuneRuntime.targetFps.json())
        // The package is only reported while auto-tune is active, so a stale name is not shown.
        put("package", if (state.autoTuneRuntime.active) state.autoTuneRuntime.packageName.json() else JsonNull)
        put("status", state.autoTuneRuntime.status?.name?.lowercase()?.json() ?: JsonNull)
        put("reason", state.autoTuneRuntime.reason?.name?.lowercase()?.json() ?: JsonNull)
        put("measured_fps", state.autoTuneRuntime.measuredFps?.let(::JsonPrimitive) ?: JsonNull)
        put("frame_backend", state.autoTuneRuntime.frameBackend.json())
        put("message", state.autoTuneRuntime.message?.take(500)?.json() ?: JsonNull)
    })
    put("app_detection", appDetectionJson(context))
}

private fun tuningJson(state: TunerState, context: ExternalApiContext): JsonObject = buildJsonObject {
    val normal = resolveNormalSettings(state, context.storedNormal)
    put("revision", normalRevision(context.storedNormal))
    // The manual pseudo-profile is reported as no profile.
    put("profile", normal.profileId
        ?.takeUnless { it == "virtual_manual" }
        ?.let { profileIdentity(it, profileName(state, it)) }
        ?: JsonNull)
    // Every current policy is listed. A policy missing from the stored settings gets null values.
    put("cpu", controlsCpuJson(state.policies.map { it.id }, normal.values, normal.controls))
    put("gpu", state.gpuPolicy?.let {
        buildJsonObject {
            put("max_hz", normal.gpuValue.json())
            put("governor", normal.controls.gpuGovernor.json())
        }
    } ?: JsonNull)
}

private fun assignmentJson(
    assignment: AppProfileAssignment,
    state: TunerState,
    autoTuneEnabled: Boolean,
): JsonObject = buildJsonObject {
    put("package", assignment.packageName)
    put("label", assignment.appLabel)
    // Auto-tune takes precedence over custom when both flags are set.
    put("type", when {
        assignment.isAutoTune -> "auto_tune"
        assignment.isCustom -> "custom"
        else -> "profile"
    })
    put("profile", assignment.profileId
        ?.takeUnless { assignment.isCustom || assignment.isAutoTune }
        ?.let { profileIdentity(it, profileName(state, it)) }
        ?: JsonNull)
    // The CPU ids are the union of all three key sets, so a policy with only a minimum or only a
    // governor still appears.
    put("custom", if (assignment.isCustom && !assignment.isAutoTune) buildJsonObject {
        val controls = assignment.customControls
        val ids = assignment.customMaxFrequencies.keys +
            controls.minFrequencies.keys + controls.cpuGovernors.keys
        put("cpu", controlsCpuJson(ids, assignment.customMaxFrequencies, controls))
        put("gpu", buildJsonObject {
            put("max_hz", assignment.customGpuMaxFrequencyHz.json())
            put("governor", controls.gpuGovernor.json())
        })
    } else JsonNull)
    put("auto_tune", assignment.autoTuneTargetFps?.let { fps ->
        buildJsonObject { put("target_fps", fps) }
    } ?: JsonNull)
    // Auto-tune assignments are reported inactive while auto-tune is disabled. Other assignments
    // are always active.
    put("active", !assignment.isAutoTune || autoTuneEnabled)
}

private fun assignmentsJson(state: TunerState, context: ExternalApiContext): JsonObject =
    buildJsonObject {
        put("auto_tune_enabled", context.autoTuneEnabled)
        put("app_detection", appDetectionJson(context))
        // Sorting by package name keeps the output order stable.
        put("assignments", JsonArray(state.appProfileAssignments.sortedBy { it.packageName }
            .map { assignmentJson(it, state, context.autoTuneEnabled) }))
    }
