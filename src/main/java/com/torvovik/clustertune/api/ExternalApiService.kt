package com.torvovik.clustertune.api

import com.torvovik.clustertune.data.ResolvedPerformanceTarget
import com.torvovik.clustertune.model.AppProfileAssignment
import com.torvovik.clustertune.model.PerformanceProfile
import com.torvovik.clustertune.model.ProfileControls
import com.torvovik.clustertune.model.TunerState
import com.torvovik.clustertune.model.validateProfileControls

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Runs a named API method with an optional string argument and extras. Every failure becomes an
 * ok=false response with a code, and only cancellation is thrown.
 */
class ExternalApiService(private val backend: ExternalApiBackend) {
    suspend fun execute(
        name: String,
        arg: String?,
        extras: Map<String, Any?> = emptyMap(),
    ): ExternalApiResponse = try {
        val method = ClusterTuneApiContract.canonicalMethod(name)
        // Extras are checked before the method is resolved, so bad extras are reported even for an
        // unknown name. An unknown name given with if_revision fails as invalid_argument, because
        // it is not in TUNING_MUTATIONS.
        val revision = parseExtras(method ?: name, extras)
        val data = when (method) {
            null -> fail(
                "unknown_method",
                "Unknown method: $name. Methods: ${ClusterTuneApiContract.METHODS.joinToString()}, " +
                    "or a resource alone (${ClusterTuneApiContract.SHORTCUTS.keys.joinToString()}) for its read method",
            )
            else -> {
                // The argument is capped at 32,768 characters before any parsing or backend read.
                if ((arg?.length ?: 0) > 32_768) {
                    fail("invalid_argument", "Request is too large")
                }
                when (method) {
                    "api.info" -> { requireNoArgument(arg); apiInfo() }
                    "state.get" -> {
                        requireNoArgument(arg)
                        val state = backend.readState()
                        requireAvailable(state)
                        val context = backend.readContext()
                        stateJson(state, context)
                    }
                    "device.get" -> {
                        requireNoArgument(arg)
                        val state = backend.readState()
                        capabilitiesJson(state)
                    }
                    "profile.list" -> {
                        requireNoArgument(arg)
                        val state = backend.readState()
                        buildJsonObject {
                            putAvailability(state)
                            put("profiles", JsonArray(state.displayProfiles.map(::profileJson)))
                        }
                    }
                    "tuning.get" -> {
                        requireNoArgument(arg)
                        val state = backend.readState()
                        requireAvailable(state)
                        val context = backend.readContext()
                        tuningJson(state, context)
                    }
                    "app.list" -> {
                        requireNoArgument(arg)
                        val state = backend.readState()
                        val context = backend.readContext()
                        assignmentsJson(state, context)
                    }
                    "profile.apply" -> {
                        val query = requireIdentifier(arg, "A profile ID or name is required")
                        val state = backend.readState()
                        requireAvailable(state)
                        applyTarget(state, resolveProfile(state, query), revision)
                    }
                    "tuning.set" -> {
                        // The short form is tried first and JSON is parsed only when it does not
                        // apply. Both run before readState, so malformed input fails without a
                        // backend read.
                        val shortSettings = if (isShortSyntax(arg)) parseShortSettings(arg!!) else null
                        val rawPatch = if (shortSettings == null) parsePatch(arg) else null
                        val state = backend.readState()
                        requireAvailable(state)
                        // tuning.set uses CPU steps without the live fallback and rejects
                        // unsupported values. app.set instead allows the fallback and reports
                        // adjustments.
                        val patch = shortSettings?.let { settings ->
                            shortSettingsToJson(
                                settings = settings,
                                cpuSteps = cpuSteps(state, includeLiveFallback = false),
                                gpuStepsHz = gpuSteps(state),
                                rejectUnsupported = true,
                            )
                        } ?: ShortPatch(rawPatch!!, emptyList())
                        val context = backend.readContext()
                        val currentRevision = normalRevision(context.storedNormal)
                        // A stale if_revision fails before anything is resolved. When none is
                        // given, the revision read here is still passed to backend.apply as the
                        // expected one.
                        if (revision != null && revision != currentRevision) conflict(currentRevision)
                        // Construct the patch against stored normal.
                        val normal = resolveNormalSettings(state, context.storedNormal)
                        applyTarget(
                            state = state,
                            target = resolvePatch(state, normal, patch.json),
                            expectedRevision = revision ?: currentRevision,
                            adjusted = patch.adjusted,
                        )
                    }
                    "app.set" -> setAssignment(parseAssignment(arg))
                    "app.clear" -> {
                        val packageName = requirePackageName(requireIdentifier(arg, "A package name is required"))
                        buildJsonObject { put("removed", backend.deleteAssignment(packageName)) }
                    }
                    else -> fail("unknown_method", "Unknown method: $name")
                }
            }
        }
        // Mutations skip the size cap. Their change is already stored by this point, so failing
        // here would report an error for a change that took effect.
        if (method !in MUTATIONS && data.toString().length > 262_144) {
            fail("response_too_large", "Response exceeds the API size limit")
        }
        ExternalApiResponse(ok = true, code = "ok", data = data)
    } catch (exception: CancellationException) {
        throw exception
    } catch (failure: ExternalApiFailure) {
        ExternalApiResponse(ok = false, code = failure.code, message = failure.message, data = failure.data)
    } catch (exception: IllegalArgumentException) {
        ExternalApiResponse(
            ok = false,
            code = "invalid_argument",
            message = exception.message ?: "Invalid argument",
        )
    } catch (exception: Exception) {
        ExternalApiResponse(
            ok = false,
            code = "operation_failed",
            message = exception.message ?: "The operation failed",
        )
    }

    private suspend fun applyTarget(
        state: TunerState,
        target: ExternalApiTarget,
        expectedRevision: String?,
        adjusted: List<ShortAdjustment> = emptyList(),
    ): JsonObject {
        validateTarget(state, target)
        val applied = backend.apply(state, target, expectedRevision)
        return buildJsonObject {
            put("applied", true)
            // Manual patches carry no profile ID, so profile is null for tuning.set.
            put("profile", target.profileId?.let { profileIdentity(it, target.profileName) } ?: JsonNull)
            // Sorted by policy ID, so output order does not depend on map order.
            put("cpu", JsonArray(applied.maximums.toSortedMap().map { (id, maximum) ->
                buildJsonObject { put("id", id); put("max_khz", maximum) }
            }))
            put("gpu", applied.gpuMaximum?.let {
                buildJsonObject { put("max_hz", it) }
            } ?: JsonNull)
            put("revision", applied.revision?.let { JsonPrimitive(it) } ?: JsonNull)
            if (adjusted.isNotEmpty()) put("adjusted", adjustmentsJson(adjusted))
        }
    }

    private fun resolveProfile(state: TunerState, query: String): ExternalApiTarget {
        val profile = findProfile(state, query)
        return ExternalApiTarget(
            maximums = profile.maxFrequencies,
            gpuMaximum = profile.gpuMaxFrequencyHz,
            controls = profile.controls,
            profileId = profile.id,
            profileName = profile.name,
        )
    }

    /**
     * Matches by ID or name. An ambiguous query returns every candidate's identity in the data, so
     * the caller can retry with an ID.
     */
    private fun findProfile(state: TunerState, query: String): PerformanceProfile = when (
        val match = matchProfile(query, state.displayProfiles.map { it.id to it.name })
    ) {
        is ProfileMatch.Found -> state.displayProfiles.first { it.id == match.id }
        is ProfileMatch.Ambiguous -> throw ExternalApiFailure(
            "ambiguous_profile",
            "\"$query\" matches several profiles: ${match.matches.joinToString { it.second }}. " +
                "Use more of the name or the ID.",
            buildJsonObject {
                put("matches", JsonArray(match.matches.map { (id, name) -> profileIdentity(id, name) }))
            },
        )
        ProfileMatch.None -> fail(
            "profile_not_found",
            "No profile matches \"$query\". Profiles: ${state.displayProfiles.joinToString { it.name }}",
        )
    }

    private fun resolvePatch(
        state: TunerState,
        normal: ResolvedPerformanceTarget,
        patch: JsonObject,
    ): ExternalApiTarget {
        // Starts from the stored normal target, so policies absent from the patch keep their
        // normal maximums and controls.
        val maximums = normal.values.toMutableMap()
        var controls = normal.controls
        // Without a GPU policy the saved GPU value is dropped, so validateTarget skips the GPU
        // block.
        var gpuMaximum = normal.gpuValue.takeIf { state.gpuPolicy != null }
        val requestedMaximums = mutableSetOf<Int>()
        val requestedMinimums = mutableSetOf<Int>()
        val policies = state.policies.associateBy { it.id }
        val cpuItems = patch["cpu"] as? JsonArray
        for (element in cpuItems.orEmpty()) {
            // For JSON input, parsePatch has already checked that each entry is an object with an
            // id.
            val obj = element as JsonObject
            val id = positiveOrZeroInt(obj.getValue("id"), "CPU id")
            val policy = policies[id] ?: fail("invalid_argument", "Unknown CPU policy: $id")
            if (obj.containsKey("max_khz")) {
                maximums[id] = stockOrInt(obj["max_khz"], "max_khz", policy.observedMaxFreq)
                requestedMaximums += id
            }
            if (obj.containsKey("min_khz")) {
                val minimum = nullablePositiveInt(obj["min_khz"], "min_khz")
                controls = controls.withMinimum(id, minimum)
                // Clearing a minimum with null is not recorded, so only minimums that are actually
                // set are range-checked in validateTarget.
                if (minimum != null) requestedMinimums += id
            }
            if (obj.containsKey("governor")) {
                controls = controls.withGovernor(id, nullableGovernor(obj["governor"]))
            }
        }
        val gpu = patch["gpu"] as? JsonObject
        if (gpu != null) {
            val policy = state.gpuPolicy ?: fail("unsupported", "GPU tuning is unavailable")
            if (gpu.containsKey("max_hz")) {
                gpuMaximum = stockOrInt(gpu["max_hz"], "max_hz", policy.observedMaxFrequencyHz)
            }
            if (gpu.containsKey("governor")) {
                controls = controls.copy(gpuGovernor = nullableGovernor(gpu["governor"]))
            }
        }
        return ExternalApiTarget(
            maximums = maximums,
            gpuMaximum = gpuMaximum,
            controls = controls,
            profileId = null,
            profileName = "Manual",
            requestedMaximums = requestedMaximums,
            requestedMinimums = requestedMinimums,
            requestedGpuMaximum = gpu?.containsKey("max_hz") == true,
        )
    }

    private fun validateTarget(state: TunerState, target: ExternalApiTarget) {
        // Every CPU policy needs a maximum. One missing from the stored normal or profile can only
        // come from the request.
        val missingCpu = state.policies.map { it.id } - target.maximums.keys
        if (missingCpu.isNotEmpty()) {
            fail("unsupported", "No saved maximum for CPU ${missingCpu.joinToString()}; include it in the request")
        }
        for (policy in state.policies) {
            val maximum = target.maximums.getValue(policy.id)
            // Values named in the request must be valid maximums. Values carried over from the
            // saved target pass if still supported or equal to the observed maximum.
            if (policy.id in target.requestedMaximums) {
                requireArgument(maximum in policy.validMaximums(), "Unsupported maximum for CPU ${policy.id}")
            } else if (maximum !in policy.supportedFrequencies && maximum != policy.observedMaxFreq) {
                fail(
                    "unsupported",
                    "Saved maximum $maximum kHz for CPU ${policy.id} is no longer supported; include it in the request",
                )
            }
            if (policy.id in target.requestedMinimums) {
                requireArgument(
                    target.controls.minFrequencies[policy.id] in policy.validMinimums(),
                    "Unsupported minimum for CPU ${policy.id}",
                )
            }
        }
        target.gpuMaximum?.let { maximum ->
            val policy = state.gpuPolicy ?: fail("unsupported", "GPU tuning is unavailable")
            if (target.requestedGpuMaximum) {
                requireArgument(maximum in validGpuMaximums(policy), "Unsupported GPU maximum")
            } else if (maximum !in policy.supportedFrequenciesHz && maximum != policy.observedMaxFrequencyHz) {
                fail(
                    "unsupported",
                    "Saved GPU maximum $maximum Hz is no longer supported; include it in the request",
                )
            }
        }
        try {
            validateProfileControls(target.controls, state.policies, target.maximums, state.gpuPolicy)
        } catch (exception: IllegalArgumentException) {
            // A manual patch failing control checks is the caller's input, so it is
            // invalid_argument. A saved profile failing them is reported as unsupported.
            val code = if (target.profileId == null) "invalid_argument" else "unsupported"
            fail(code, exception.message ?: "Unsupported settings")
        }
    }

    private suspend fun setAssignment(request: AssignmentRequest): JsonObject {
        // The app's own package cannot be assigned.
        requireArgument(request.packageName != backend.ownPackageName, "ClusterTune cannot be assigned to itself")
        val label = backend.appLabel(request.packageName)
            ?: fail("invalid_argument", "${request.packageName} is not installed or not visible to ClusterTune")
        val state = backend.readState()
        val context = backend.readContext()
        var adjusted: List<ShortAdjustment> = emptyList()
        val assignment = when {
            request.profileQuery != null -> AppProfileAssignment(
                packageName = request.packageName,
                label = label,
                profileId = findProfile(state, request.profileQuery).id,
            )
            request.autoTuneTargetFps != null -> {
                // Auto Tune assignments are refused while the feature is turned off.
                if (!context.autoTuneEnabled) fail("unsupported", "Auto Tune is disabled in ClusterTune Settings")
                AppProfileAssignment(
                    packageName = request.packageName,
                    label = label,
                    autoTuneTargetFps = request.autoTuneTargetFps,
                )
            }
            request.shortCustom != null -> {
                requireAvailable(state)
                val patch = shortSettingsToJson(
                    settings = request.shortCustom,
                    cpuSteps = cpuSteps(state, includeLiveFallback = true),
                    gpuStepsHz = gpuSteps(state),
                    rejectUnsupported = false,
                )
                adjusted = patch.adjusted
                customAssignment(state, request.packageName, label, patch.json)
            }
            else -> customAssignment(state, request.packageName, label, request.custom!!)
        }
        // App detection is requested only after the assignment was stored.
        if (!backend.saveAssignment(assignment)) {
            fail("operation_failed", "ClusterTune did not store the assignment")
        }
        backend.requestAppDetection()
        return buildJsonObject {
            put("assignment", assignmentJson(assignment, state, context.autoTuneEnabled))
            put("app_detection", appDetectionJson(context))
            if (adjusted.isNotEmpty()) put("adjusted", adjustmentsJson(adjusted))
        }
    }

    private fun customAssignment(
        state: TunerState,
        packageName: String,
        label: String,
        custom: JsonObject,
    ): AppProfileAssignment {
        requireAvailable(state)
        val policies = state.policies.associateBy { it.id }
        // LinkedHashMap keeps CPU maximums in request order.
        val maximums = LinkedHashMap<Int, Int>()
        var controls = ProfileControls()
        for (element in (custom["cpu"] as? JsonArray).orEmpty()) {
            val obj = element as JsonObject
            val id = positiveOrZeroInt(obj.getValue("id"), "CPU id")
            val policy = policies[id] ?: fail("invalid_argument", "Unknown CPU policy: $id")
            // Custom maximums must be both valid and supported. Unlike tuning.set, the observed
            // maximum gives no exception.
            nullablePositiveInt(obj["max_khz"], "max_khz")?.let { maximum ->
                requireArgument(
                    maximum in policy.validMaximums() && maximum in policy.supportedFrequencies,
                    "Unsupported custom maximum for CPU $id",
                )
                maximums[id] = maximum
            }
            nullablePositiveInt(obj["min_khz"], "min_khz")?.let { minimum ->
                requireArgument(minimum in policy.validMinimums(), "Unsupported minimum for CPU $id")
                controls = controls.withMinimum(id, minimum)
            }
            nullableGovernor(obj["governor"])?.let { controls = controls.withGovernor(id, it) }
        }
        var gpuMaximum: Int? = null
        val gpu = custom["gpu"] as? JsonObject
        if (gpu != null) {
            val policy = state.gpuPolicy ?: fail("unsupported", "GPU tuning is unavailable")
            nullablePositiveInt(gpu["max_hz"], "max_hz")?.let { maximum ->
                requireArgument(maximum in validGpuMaximums(policy), "Unsupported GPU maximum")
                gpuMaximum = maximum
            }
            // Assigns null when governor is absent, which leaves the fresh controls unchanged.
            controls = controls.copy(gpuGovernor = nullableGovernor(gpu["governor"]))
        }
        // An object whose every setting is null is rejected, since the assignment would change
        // nothing.
        requireArgument(
            maximums.isNotEmpty() || gpuMaximum != null || !controls.isEmpty,
            "A custom assignment needs at least one non-null setting",
        )
        validateProfileControls(controls, state.policies, maximums, state.gpuPolicy)
        return AppProfileAssignment(
            packageName = packageName,
            label = label,
            cpuMaximums = maximums,
            gpuMaximum = gpuMaximum,
            controls = controls,
        )
    }

    private fun parseExtras(method: String, extras: Map<String, Any?>): String? {
        rejectUnknownKeys(extras.keys, EXTRA_KEYS, "Unsupported extras")
        if (extras.containsKey("api_version")) {
            val version = extras["api_version"]
            // Only an Int equal to 1 passes. 1L or the string "1" is rejected.
            if (version !is Int || version != 1) {
                fail("unsupported_version", "Supported API version: 1")
            }
        }
        // Without if_revision there is no method restriction and no check.
        if (!extras.containsKey("if_revision")) return null
        requireArgument(
            method in ClusterTuneApiContract.TUNING_MUTATIONS,
            "if_revision applies only to profile.apply and tuning.set",
        )
        val revision = extras["if_revision"]
        requireArgument(
            revision is String && REVISION_PATTERN.matches(revision),
            "if_revision must be a revision from tuning.get",
        )
        // A revision is exactly 16 lowercase hex characters, for example "00ff00ff00ff00ff".
        return revision as String
    }

    private fun parseAssignment(arg: String?): AssignmentRequest {
        if (isShortSyntax(arg)) return parseShortAssignment(arg!!)
        val root = parseObject(
            arg,
            "An assignment is required: PACKAGE PROFILE, PACKAGE SETTINGS..., " +
                "PACKAGE autotune=FPS or a JSON object",
        )
        rejectUnknownKeys(root.keys, setOf("package", "profile_id", "custom", "auto_tune"), "Unknown assignment fields")
        val packageName = (root["package"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: fail("invalid_argument", "package must be a package name")
        requirePackageName(packageName)
        // A field set to JSON null counts as absent, so {"profile_id": null, "custom": {...}} is
        // one selection.
        val selections = listOf("profile_id", "custom", "auto_tune").filter {
            root[it] != null && root[it] != JsonNull
        }
        requireArgument(selections.size == 1, "Exactly one of profile_id, custom or auto_tune is required")
        var profileQuery: String? = null
        var custom: JsonObject? = null
        var autoTune: Int? = null
        root["profile_id"]?.takeIf { it !is JsonNull }?.let {
            profileQuery = requireIdentifier(
                (it as? JsonPrimitive)?.takeIf { primitive -> primitive.isString }?.content,
                "profile_id must be a profile ID or name",
            )
        }
        root["custom"]?.takeIf { it !is JsonNull }?.let { value ->
            val settings = value as? JsonObject ?: fail("invalid_argument", "custom must be an object")
            rejectUnknownKeys(settings.keys, setOf("cpu", "gpu"), "Unknown custom settings")
            requireArgument(settings.isNotEmpty(), "custom needs cpu or gpu settings")
            settings["cpu"]?.let(::parseCpuEntries)
            settings["gpu"]?.let(::parseGpuEntry)
            custom = settings
        }
        root["auto_tune"]?.takeIf { it !is JsonNull }?.let { value ->
            val target = value as? JsonObject ?: fail("invalid_argument", "auto_tune must be an object")
            rejectUnknownKeys(target.keys, setOf("target_fps"), "Unknown auto_tune settings")
            // A missing target_fps yields null, which fails the range check below.
            autoTune = target["target_fps"]?.let { positiveOrZeroInt(it, "target_fps") }
            requireArgument(autoTune in 1..MAX_TARGET_FPS, "target_fps must be between 1 and 1000")
        }
        return AssignmentRequest(packageName, profileQuery, custom, autoTune)
    }

    private fun parseShortAssignment(arg: String): AssignmentRequest {
        // Splits on runs of whitespace, so extra spaces between words do not create empty parts.
        val parts = arg.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val packageName = requirePackageName(parts.firstOrNull() ?: fail("invalid_argument", "A package name is required"))
        val details = parts.drop(1)
        requireArgument(
            details.isNotEmpty(),
            "After the package, give a profile, settings such as cpu6.max=1800, or autotune=FPS",
        )
        // Autotune is recognised only as the sole detail. "autotune=99999" has five digits, misses
        // the pattern and goes to the settings branch because it contains '='.
        details.singleOrNull()?.let { argument ->
            AUTO_TUNE.matchEntire(argument)?.let { matched ->
                val fps = matched.groupValues[1].toIntOrNull()
                // "autotune=0" matches the pattern but fails this range check.
                requireArgument(fps in 1..MAX_TARGET_FPS, "autotune must be between 1 and $MAX_TARGET_FPS")
                return AssignmentRequest(packageName, null, null, fps)
            }
        }
        // Any '=' selects settings. Otherwise the joined words are a profile query, so a name with
        // spaces such as "Gaming Max" still matches.
        if (details.any { '=' in it }) {
            return AssignmentRequest(packageName, null, null, null, parseShortSettings(details.joinToString(" ")))
        }
        return AssignmentRequest(packageName, details.joinToString(" "), null, null)
    }

    private fun parsePatch(arg: String?): JsonObject {
        val root = parseObject(
            arg,
            "Settings are required: a JSON object or the short form, for example cpu0.max=1800 gpu.max=600MHz",
        )
        rejectUnknownKeys(root.keys, setOf("cpu", "gpu"), "Unknown settings")
        requireArgument(root.isNotEmpty(), "At least one CPU or GPU setting is required")
        root["cpu"]?.let(::parseCpuEntries)
        root["gpu"]?.let(::parseGpuEntry)
        return root
    }

    private fun parseCpuEntries(value: JsonElement) {
        val array = value as? JsonArray ?: fail("invalid_argument", "cpu must be an array")
        // Between 1 and 64 CPU entries are accepted.
        requireArgument(array.isNotEmpty() && array.size <= 64, "cpu must contain between 1 and 64 policies")
        val ids = mutableSetOf<Int>()
        for (element in array) {
            val obj = element as? JsonObject ?: fail("invalid_argument", "Each CPU entry must be an object")
            rejectUnknownKeys(obj.keys, setOf("id", "min_khz", "max_khz", "governor"), "Unknown settings")
            val id = positiveOrZeroInt(obj["id"] ?: fail("invalid_argument", "Each CPU entry needs an id"), "CPU id")
            // ids.add returns false for a repeat, for example two entries with id 4.
            requireArgument(ids.add(id), "Duplicate CPU policy: $id")
            // The id itself counts as one key, so an entry holding only an id has no settings.
            requireArgument(obj.size > 1, "CPU $id has no settings")
            // Results are discarded; these calls only reject values of the wrong type.
            obj["min_khz"]?.let { nullablePositiveInt(it, "min_khz") }
            obj["max_khz"]?.let { nullablePositiveInt(it, "max_khz") }
            obj["governor"]?.let { nullableGovernor(it) }
        }
    }

    private fun parseGpuEntry(value: JsonElement) {
        val obj = value as? JsonObject ?: fail("invalid_argument", "gpu must be an object")
        rejectUnknownKeys(obj.keys, setOf("max_hz", "governor"), "Unknown settings")
        requireArgument(obj.isNotEmpty(), "gpu has no settings")
        obj["max_hz"]?.let { nullablePositiveInt(it, "max_hz") }
        obj["governor"]?.let { nullableGovernor(it) }
    }

    private data class AssignmentRequest(
        val packageName: String,
        val profileQuery: String?,
        val custom: JsonObject?,
        val autoTuneTargetFps: Int?,
        val shortCustom: List<ShortSetting>? = null,
    )

    private companion object {
        const val MAX_TARGET_FPS = 1_000

        val EXTRA_KEYS = setOf("api_version", "if_revision")
        /**
         * Methods that change stored state. These are exempt from the response size cap.
         */
        val MUTATIONS = ClusterTuneApiContract.TUNING_MUTATIONS + setOf("app.set", "app.clear")
        val REVISION_PATTERN = Regex("[0-9a-f]{16}")
        /**
         * Accepts autotune or auto_tune in any case, with 1 to 4 digits.
         */
        val AUTO_TUNE = Regex("auto_?tune=(\\d{1,4})", RegexOption.IGNORE_CASE)
    }
}
