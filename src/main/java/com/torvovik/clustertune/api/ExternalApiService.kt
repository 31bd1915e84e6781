/*
 * Serves a command API over the tuner: execute maps a method name and an optional argument string,
 * either JSON or a space-separated short form, to a handler that reads TunerState and
 * ExternalApiContext from ExternalApiBackend and answers with a JSON payload wrapped in
 * ExternalApiResponse. Read methods turn state and context into JSON. Tuning mutations build an
 * ExternalApiTarget from a named profile or by patching the stored normal settings, check it
 * against each policy's frequency lists, then pass it to backend.apply. A short SHA-256 revision
 * of the stored settings lets a caller read tuning.get and send if_revision; if the settings
 * changed in between, the call fails with conflict. Errors travel as ExternalApiFailure and become
 * failed responses in execute's catch blocks.
 */
package com.torvovik.clustertune.api

import com.torvovik.clustertune.api.contract.ClusterTuneApi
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
import com.torvovik.clustertune.model.validateProfileControls
import com.torvovik.clustertune.root.host.HostTelemetryParsers

import java.security.MessageDigest
import java.util.concurrent.CancellationException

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

/**
 * Holds no state besides the backend; every call reads state and context again, so each answer
 * reflects the backend at that moment.
 */
class ExternalApiService(private val backend: ExternalApiBackend) {
    /**
     * Failures come back as ok=false responses rather than exceptions. CancellationException is
     * the exception that is rethrown on purpose.
     */
    suspend fun execute(
        name: String,
        arg: String?,
        extras: Map<String, Any?> = emptyMap(),
    ): ExternalApiResponse = try {
        // A null result means the name is unknown. Extras are still parsed first, with the raw
        // name, so a bad extra is reported before the unknown method.
        val method = ClusterTuneApiContract.canonicalMethod(name)
        // Non-null only when if_revision was supplied. parseExtras accepts it only for
        // profile.apply and tuning.set.
        val revision = parseExtras(method ?: name, extras)
        val data = when (method) {
            null -> fail(
                "unknown_method",
                "Unknown method: $name. Methods: ${ClusterTuneApiContract.METHODS.joinToString()}, " +
                    "or a resource alone (${ClusterTuneApiContract.SHORTCUTS.keys.joinToString()}) for its read method",
            )
            else -> {
                // Checked before any parsing; a null argument counts as length 0.
                if ((arg?.length ?: 0) > ClusterTuneApiContract.MAX_REQUEST_CHARS) {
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
                        // Unlike tuning.set, a missing if_revision reaches backend.apply as null
                        // here, not as the current revision.
                        val query = requireIdentifier(arg, "A profile ID or name is required")
                        val state = backend.readState()
                        requireAvailable(state)
                        applyTarget(state, resolveProfile(state, query), revision)
                    }
                    "tuning.set" -> {
                        // The short form is parsed first. Otherwise the JSON patch is checked for
                        // shape before any backend read, so a malformed request fails without
                        // touching the backend.
                        val shortSettings = if (isShortSyntax(arg)) parseShortSettings(arg!!) else null
                        val rawPatch = if (shortSettings == null) parsePatch(arg) else null
                        val state = backend.readState()
                        requireAvailable(state)
                        // tuning.set snaps to every valid maximum, the observed one included, and
                        // takes stock/default resets. app.set snaps to listed steps only and takes
                        // no resets.
                        val patch = shortSettings?.let { settings ->
                            shortSettingsToJson(
                                settings = settings,
                                cpuSteps = cpuSteps(state, forAssignment = false),
                                gpuSteps = gpuSteps(state),
                                allowReset = true,
                            )
                        } ?: ShortPatch(rawPatch!!, emptyList())
                        val context = backend.readContext()
                        // The revision is computed from the raw stored settings, the same input
                        // tuningJson uses, so a value read from tuning.get compares equal while
                        // nothing has changed.
                        val currentRevision = normalRevision(context.storedNormal)
                        // A stale if_revision fails with conflict carrying the current revision.
                        // Without one, the revision just read is still passed on as the expected
                        // revision.
                        if (revision != null && revision != currentRevision) conflict(currentRevision)
                        // Construct the patch against stored normal.
                        val normal = resolveNormalSettings(state, context.storedNormal)
                        // adjusted lists the short-form values that were snapped to a valid step;
                        // applyTarget echoes them back to the caller.
                        applyTarget(
                            state = state,
                            target = resolvePatch(state, normal, patch.json),
                            expectedRevision = revision ?: currentRevision,
                            adjusted = patch.adjusted,
                        )
                    }
                    "app.set" -> setAssignment(parseAssignment(arg))
                    "app.clear" -> {
                        // The argument is checked as an identifier and then as a package name
                        // before deletion; "removed" is whatever deleteAssignment reports.
                        val packageName = requirePackageName(requireIdentifier(arg, "A package name is required"))
                        buildJsonObject { put("removed", backend.deleteAssignment(packageName)) }
                    }
                    else -> fail("unknown_method", "Unknown method: $name")
                }
            }
        }
        // Mutation results skip the size cap so a write that already happened is still reported.
        // data.toString() is the JSON text that gets measured.
        if (method !in MUTATIONS && data.toString().length > ClusterTuneApiContract.MAX_RESPONSE_CHARS) {
            fail("response_too_large", "Response exceeds the API size limit")
        }
        ExternalApiResponse(ok = true, code = "ok", data = data)
    } catch (exception: CancellationException) {
        throw exception
    } catch (failure: ExternalApiFailure) {
        ExternalApiResponse(ok = false, code = failure.errorCode, message = failure.message, data = failure.data)
    } catch (exception: IllegalArgumentException) {
        ExternalApiResponse(
            ok = false,
            code = "invalid_argument",
            message = exception.message ?: "Invalid argument",
        )
    } catch (exception: Exception) {
        // Any other exception is reported as operation_failed, with the exception's message when
        // it has one.
        ExternalApiResponse(
            ok = false,
            code = "operation_failed",
            message = exception.message ?: "The operation failed",
        )
    }

    /**
     * Validates first, so nothing reaches the backend unless every policy has an acceptable value.
     * The response echoes what backend.apply reports as applied, not the request.
     */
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
            put("profile", target.profileId?.let { profileIdentity(it, target.profileName) } ?: JsonNull)
            // Sorting by policy id gives a stable order in the cpu array.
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

    /**
     * Copies the profile's CPU maximums, GPU maximum and controls as they are. The requested sets
     * stay empty, so validateTarget uses its looser "still supported" check on every value.
     */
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
     * matchProfile works on (id, name) pairs. Ambiguous lists the candidates as id/name objects in
     * the failure data; None lists all profile names in the message.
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

    /**
     * Starts from the resolved normal settings and changes only the keys present in the patch. A
     * present null means reset: a null max_khz or max_hz becomes the observed maximum, and a null
     * minimum or governor is cleared. For example, {"cpu":[{"id":0,"max_khz":null}]} sets policy 0
     * to observedMaxFreq, records 0 as requested and leaves every other value as stored.
     */
    private fun resolvePatch(
        state: TunerState,
        normal: ResolvedPerformanceTarget,
        patch: JsonObject,
    ): ExternalApiTarget {
        val maximums = normal.values.toMutableMap()
        var controls = normal.controls
        // A stored GPU value is dropped when the device has no GPU policy.
        var gpuMaximum = normal.gpuValue.takeIf { state.gpuPolicy != null }
        // These sets record what the caller sent, so validateTarget can check sent values strictly
        // and stored ones loosely.
        val requestedMaximums = mutableSetOf<Int>()
        val requestedMinimums = mutableSetOf<Int>()
        val policies = state.policies.associateBy { it.id }
        val cpuItems = patch["cpu"] as? JsonArray
        for (element in cpuItems.orEmpty()) {
            // For JSON input, parseCpuEntries has already required each entry to be an object with
            // an id.
            val obj = element as JsonObject
            val id = positiveOrZeroInt(obj.getValue("id"), "CPU id")
            val policy = policies[id] ?: fail("invalid_argument", "Unknown CPU policy: $id")
            if (obj.containsKey("max_khz")) {
                maximums[id] = stockOrInt(obj["max_khz"], "max_khz", policy.observedMaxFreq)
                requestedMaximums += id
            }
            if (obj.containsKey("min_khz")) {
                // A null minimum clears the control and is not recorded as requested, so it is
                // never checked against validMinimums.
                val minimum = nullablePositiveInt(obj["min_khz"], "min_khz")
                controls = controls.withMinimum(id, minimum)
                if (minimum != null) requestedMinimums += id
            }
            if (obj.containsKey("governor")) {
                controls = controls.withGovernor(id, nullableGovernor(obj["governor"]))
            }
        }
        val gpu = patch["gpu"] as? JsonObject
        if (gpu != null) {
            // Any gpu key fails on a device without a GPU policy, even a governor-only change.
            val policy = state.gpuPolicy ?: fail("unsupported", "GPU tuning is unavailable")
            if (gpu.containsKey("max_hz")) {
                gpuMaximum = stockOrInt(gpu["max_hz"], "max_hz", policy.observedMaxFrequencyHz)
            }
            if (gpu.containsKey("governor")) {
                controls = controls.copy(gpuGovernor = nullableGovernor(gpu["governor"]))
            }
        }
        // A null profileId makes applyTarget report no profile and makes validateTarget report
        // control errors as invalid_argument.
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

    /**
     * Every policy needs a maximum. Values the caller sent must be in validMaximums and fail as
     * invalid_argument. Stored values the caller did not touch only need to be a supported step or
     * the observed maximum, and fail as unsupported with a hint to include them.
     */
    private fun validateTarget(state: TunerState, target: ExternalApiTarget) {
        // List minus key set: ids of policies for which the target has no maximum at all.
        val missingCpu = state.policies.map { it.id } - target.maximums.keys
        if (missingCpu.isNotEmpty()) {
            fail("unsupported", "No saved maximum for CPU ${missingCpu.joinToString()}; include it in the request")
        }
        for (policy in state.policies) {
            // getValue cannot fail here because missing maximums were rejected above.
            val maximum = target.maximums.getValue(policy.id)
            if (policy.id in target.requestedMaximums) {
                requireArgument(maximum in validMaximums(policy), "Unsupported maximum for CPU ${policy.id}")
            } else if (maximum !in policy.supportedFrequencies && maximum != policy.observedMaxFreq) {
                fail(
                    "unsupported",
                    "Saved maximum $maximum kHz for CPU ${policy.id} is no longer supported; include it in the request",
                )
            }
            // Only non-null requested minimums reach this check, so looking up minFrequencies
            // gives a value here.
            if (policy.id in target.requestedMinimums) {
                requireArgument(
                    target.controls.minFrequencies[policy.id] in validMinimums(policy),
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
        // validateProfileControls signals problems with IllegalArgumentException. A manual patch
        // maps that to invalid_argument; a saved profile maps it to unsupported, because the
        // caller did not write those values.
        try {
            validateProfileControls(target.controls, state.policies, target.maximums, state.gpuPolicy)
        } catch (exception: IllegalArgumentException) {
            val code = if (target.profileId == null) "invalid_argument" else "unsupported"
            fail(code, exception.message ?: "Unsupported settings")
        }
    }

    /**
     * Order: refuse the app's own package, look up the label, read state and context, build the
     * assignment, store it, then request app detection. Nothing is stored if any earlier step
     * fails.
     */
    private suspend fun setAssignment(request: AssignmentRequest): JsonObject {
        requireArgument(request.packageName != backend.ownPackageName, "ClusterTune cannot be assigned to itself")
        val label = backend.appLabel(request.packageName)
            ?: fail("invalid_argument", "${request.packageName} is not installed or not visible to ClusterTune")
        val state = backend.readState()
        val context = backend.readContext()
        var adjusted: List<ShortAdjustment> = emptyList()
        // The parsers set exactly one request field. In the JSON form, auto_tune without
        // target_fps already fails the range check, so custom is non-null when the else branch
        // runs.
        val assignment = when {
            // Profile assignments do not require the host to be available; the profile only has to
            // match.
            request.profileQuery != null -> AppProfileAssignment(
                packageName = request.packageName,
                appLabel = label,
                profileId = findProfile(state, request.profileQuery).id,
            )
            request.autoTuneTargetFps != null -> {
                // Auto-tune assignments are refused while auto tune is turned off in the context.
                if (!context.autoTuneEnabled) fail("unsupported", "Auto Tune is disabled in ClusterTune Settings")
                AppProfileAssignment(
                    packageName = request.packageName,
                    appLabel = label,
                    autoTuneTargetFps = request.autoTuneTargetFps,
                )
            }
            request.shortCustom != null -> {
                requireAvailable(state)
                // Assignments snap only to listed steps (forAssignment = true) and take no resets,
                // so every value they store is a concrete supported frequency.
                val patch = shortSettingsToJson(
                    settings = request.shortCustom,
                    cpuSteps = cpuSteps(state, forAssignment = true),
                    gpuSteps = gpuSteps(state),
                    allowReset = false,
                )
                adjusted = patch.adjusted
                customAssignment(state, request.packageName, label, patch.json)
            }
            else -> customAssignment(state, request.packageName, label, request.custom!!)
        }
        // A false result from saveAssignment is reported as operation_failed, and app detection is
        // not requested.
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

    /**
     * Unlike resolvePatch, this starts from empty settings, and a null means "not set", not a
     * reset. A CPU maximum must also be a listed supported step, so an observed maximum missing
     * from the list is rejected.
     */
    private fun customAssignment(
        state: TunerState,
        packageName: String,
        label: String,
        custom: JsonObject,
    ): AppProfileAssignment {
        requireAvailable(state)
        val policies = state.policies.associateBy { it.id }
        val maximums = LinkedHashMap<Int, Int>()
        var controls = ProfileControls()
        for (element in (custom["cpu"] as? JsonArray).orEmpty()) {
            val obj = element as JsonObject
            val id = positiveOrZeroInt(obj.getValue("id"), "CPU id")
            val policy = policies[id] ?: fail("invalid_argument", "Unknown CPU policy: $id")
            nullablePositiveInt(obj["max_khz"], "max_khz")?.let { maximum ->
                requireArgument(
                    maximum in validMaximums(policy) && maximum in policy.supportedFrequencies,
                    "Unsupported custom maximum for CPU $id",
                )
                maximums[id] = maximum
            }
            nullablePositiveInt(obj["min_khz"], "min_khz")?.let { minimum ->
                requireArgument(minimum in validMinimums(policy), "Unsupported minimum for CPU $id")
                controls = controls.withMinimum(id, minimum)
            }
            // A governor is added only when one was given; null and absent keys leave it unset.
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
            // The GPU governor is always overwritten from the gpu object: null when absent or
            // null.
            controls = controls.copy(gpuGovernor = nullableGovernor(gpu["governor"]))
        }
        // Fails when every given value was null, for example {"cpu":[{"id":0,"max_khz":null}]}.
        requireArgument(
            maximums.isNotEmpty() || gpuMaximum != null || !controls.isEmpty(),
            "A custom assignment needs at least one non-null setting",
        )
        // Not wrapped, so an IllegalArgumentException here reaches execute and becomes
        // invalid_argument.
        validateProfileControls(controls, state.policies, maximums, state.gpuPolicy)
        return AppProfileAssignment(
            packageName = packageName,
            appLabel = label,
            customMaxFrequencies = maximums,
            customGpuMaxFrequencyHz = gpuMaximum,
            customControls = controls,
        )
    }

    /**
     * Unknown extras are rejected. api_version must be an Int equal to ClusterTuneApi.VERSION; a
     * Long or String with the same digits fails. if_revision must be exactly 16 lowercase hex
     * characters, the form normalRevision produces.
     */
    private fun parseExtras(method: String, extras: Map<String, Any?>): String? {
        rejectUnknownKeys(extras.keys, EXTRA_KEYS, "Unsupported extras")
        if (extras.containsKey("api_version")) {
            val version = extras["api_version"]
            if (version !is Int || version != ClusterTuneApi.VERSION) {
                fail("unsupported_version", "Supported API version: 1")
            }
        }
        // No if_revision means the caller asked for no revision check.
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
        return revision as String
    }

    private fun parseAssignment(arg: String?): AssignmentRequest {
        // Short syntax takes its own path. Otherwise the argument must be a JSON object with a
        // string package and exactly one non-null choice.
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
        // JSON nulls count as absent, so {"package":"a.b","profile_id":"x","custom":null} counts
        // as one choice.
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
            // These calls only check the shape; the original custom object is what is stored in
            // the request.
            settings["cpu"]?.let(::parseCpuEntries)
            settings["gpu"]?.let(::parseGpuEntry)
            custom = settings
        }
        root["auto_tune"]?.takeIf { it !is JsonNull }?.let { value ->
            val target = value as? JsonObject ?: fail("invalid_argument", "auto_tune must be an object")
            rejectUnknownKeys(target.keys, setOf("target_fps"), "Unknown auto_tune settings")
            // A missing target_fps gives null, which fails the range check below.
            autoTune = target["target_fps"]?.let { positiveOrZeroInt(it, "target_fps") }
            requireArgument(autoTune in 1..MAX_TARGET_FPS, "target_fps must be between 1 and 1000")
        }
        return AssignmentRequest(packageName, profileQuery, custom, autoTune)
    }

    /**
     * Splits on whitespace; the first token is the package. A single detail matching autotune=N,
     * case-insensitive with an optional underscore, selects auto-tune. Otherwise any token
     * containing '=' makes all details short settings, and anything else is joined as a profile
     * query, so "a.b Battery Saver" asks for profile "Battery Saver".
     */
    private fun parseShortAssignment(arg: String): AssignmentRequest {
        val parts = arg.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val packageName = requirePackageName(parts.firstOrNull() ?: fail("invalid_argument", "A package name is required"))
        val details = parts.drop(1)
        requireArgument(
            details.isNotEmpty(),
            "After the package, give a profile, settings such as cpu6.max=1800, or autotune=FPS",
        )
        details.singleOrNull()?.let { argument ->
            AUTO_TUNE.matchEntire(argument)?.let { matched ->
                val fps = matched.groupValues[1].toIntOrNull()
                // Up to four digits pass the pattern, so autotune=0 and autotune=5000 both reach
                // this check and fail.
                requireArgument(fps in 1..MAX_TARGET_FPS, "autotune must be between 1 and $MAX_TARGET_FPS")
                return AssignmentRequest(packageName, null, null, fps)
            }
        }
        if (details.any { '=' in it }) {
            return AssignmentRequest(packageName, null, null, null, parseShortSettings(details.joinToString(" ")))
        }
        return AssignmentRequest(packageName, details.joinToString(" "), null, null)
    }

    /**
     * Validates the patch structure and returns the parsed object unchanged; the values themselves
     * are interpreted later by resolvePatch.
     */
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

    /**
     * Allows 1 to 64 entries, each an object with a non-negative int id that appears once and at
     * least one other allowed key. The value checks run only for the errors they raise; their
     * results are discarded.
     */
    private fun parseCpuEntries(value: JsonElement) {
        val array = value as? JsonArray ?: fail("invalid_argument", "cpu must be an array")
        requireArgument(array.isNotEmpty() && array.size <= 64, "cpu must contain between 1 and 64 policies")
        val ids = mutableSetOf<Int>()
        for (element in array) {
            val obj = element as? JsonObject ?: fail("invalid_argument", "Each CPU entry must be an object")
            rejectUnknownKeys(obj.keys, setOf("id", "min_khz", "max_khz", "governor"), "Unknown settings")
            val id = positiveOrZeroInt(obj["id"] ?: fail("invalid_argument", "Each CPU entry needs an id"), "CPU id")
            requireArgument(ids.add(id), "Duplicate CPU policy: $id")
            // Keys are limited to the four allowed names and id is present, so size > 1 means at
            // least one setting besides id.
            requireArgument(obj.size > 1, "CPU $id has no settings")
            obj["min_khz"]?.let { nullablePositiveInt(it, "min_khz") }
            obj["max_khz"]?.let { nullablePositiveInt(it, "max_khz") }
            obj["governor"]?.let { nullableGovernor(it) }
        }
    }

    /**
     * Requires an object with at least one of max_hz or governor; the values are checked and then
     * discarded.
     */
    private fun parseGpuEntry(value: JsonElement) {
        val obj = value as? JsonObject ?: fail("invalid_argument", "gpu must be an object")
        rejectUnknownKeys(obj.keys, setOf("max_hz", "governor"), "Unknown settings")
        requireArgument(obj.isNotEmpty(), "gpu has no settings")
        obj["max_hz"]?.let { nullablePositiveInt(it, "max_hz") }
        obj["governor"]?.let { nullableGovernor(it) }
    }

    /**
     * The parsers set only one of profileQuery, custom, autoTuneTargetFps or shortCustom.
     */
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
         * Responses to these methods are exempt from the response size cap in execute.
         */
        val MUTATIONS = ClusterTuneApiContract.TUNING_MUTATIONS + setOf("app.set", "app.clear")
        /**
         * Sixteen lowercase hex characters: the 8 digest bytes normalRevision emits, two
         * characters each.
         */
        val REVISION_PATTERN = Regex("[0-9a-f]{16}")
        val AUTO_TUNE = Regex("auto_?tune=(\\d{1,4})", RegexOption.IGNORE_CASE)
    }
}

/**
 * Turns stored normal settings into a concrete target. When resolvePersistedTarget yields null,
 * the legacy stock baseline for the current policies is used. The GPU value is then checked
 * against the present GPU policy.
 */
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
    // Maps are sorted so that insertion order never changes the digest, and each field carries a
    // label so that values from different fields cannot run together into the same text.
    val canonical = buildString {
        append("v=").append(stored.values.toSortedMap())
        append(";g=").append(stored.gpuMaximum)
        append(";min=").append(stored.controls.minFrequencies.toSortedMap())
        append(";gov=").append(stored.controls.cpuGovernors.toSortedMap())
        append(";gg=").append(stored.controls.gpuGovernor)
        append(";p=").append(stored.profileId)
    }
    // Keeps the first 8 bytes of the SHA-256 digest. Each byte is formatted as two lowercase hex
    // digits, giving 16 characters that match REVISION_PATTERN.
    return MessageDigest.getInstance("SHA-256")
        .digest(canonical.toByteArray(Charsets.UTF_8))
        .take(8)
        .joinToString("") { "%02x".format(it) }
}

/**
 * The failure data carries the current revision, or null, so a caller can retry without another
 * read.
 */
internal fun conflict(currentRevision: String?): Nothing = throw ExternalApiFailure(
    errorCode = "conflict",
    message = "The saved settings changed. Read tuning.get and retry with its revision.",
    data = buildJsonObject {
        put("revision", currentRevision?.let(::JsonPrimitive) ?: JsonNull)
    },
)

/**
 * Maps two internal method ids to public names and passes every other id, including null, through
 * unchanged.
 */
internal fun publicExecutionMethod(methodId: String?): String? = when (methodId) {
    "pserver-stdout" -> "pserver"
    "root-shell" -> "root"
    else -> methodId
}

/**
 * The checks run in order: a reachable host with policies is available; a reachable host without
 * policies gives no_cpu_policies; no method id gives no_execution_method; anything else gives
 * host_unavailable.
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

/**
 * Accepts non-blank text of at most 256 characters and returns it untrimmed.
 */
private fun requireIdentifier(arg: String?, message: String): String {
    requireArgument(!arg.isNullOrBlank() && arg.length <= 256, message)
    return arg!!
}

private fun requirePackageName(value: String): String {
    requireArgument(HostTelemetryParsers.isValidPackageName(value), "Invalid package name")
    return value
}

/**
 * Returns quietly when available. Otherwise it throws unavailable with a message chosen per reason
 * and data naming the reason, the public execution method and the host error cut to 500
 * characters.
 */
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
    throw ExternalApiFailure(
        errorCode = "unavailable",
        message = message,
        data = buildJsonObject {
            put("reason", reason)
            put("execution_method", publicExecutionMethod(state.privilegedExecutionMethodId)?.let(::JsonPrimitive) ?: JsonNull)
            put("host_error", state.privilegedHostError?.take(500)?.let(::JsonPrimitive) ?: JsonNull)
        },
    )
}

/**
 * Parse errors from kotlinx.serialization are IllegalArgumentException subclasses and become null
 * here. Valid JSON that is not an object also fails, with the same generic message.
 */
private fun parseObject(arg: String?, message: String): JsonObject {
    requireArgument(!arg.isNullOrBlank(), message)
    val element = try {
        Json.parseToJsonElement(arg!!)
    } catch (e: IllegalArgumentException) {
        null
    }
    return (element as? JsonObject)
        ?: fail("invalid_argument", "A valid JSON object is required")
}

/**
 * The message names the offending keys, for example "Unknown settings: foo".
 */
private fun rejectUnknownKeys(keys: Set<String>, allowed: Set<String>, label: String) {
    requireArgument(
        keys.all { it in allowed },
        "$label: ${(keys - allowed).joinToString()}",
    )
}

/**
 * Rejects quoted numbers such as "5", non-integers, values outside Int range (intOrNull gives
 * null) and negatives. Zero is allowed.
 */
private fun positiveOrZeroInt(element: JsonElement, name: String): Int {
    val value = (element as? JsonPrimitive)
        ?.takeIf { !it.isString }
        ?.intOrNull
    requireArgument(value != null && value >= 0, "$name must be a non-negative integer")
    return value!!
}

/**
 * A missing key or a JSON null gives null. Zero is rejected, so the result is either null or a
 * positive Int.
 */
private fun nullablePositiveInt(element: JsonElement?, name: String): Int? {
    if (element == null || element == JsonNull) return null
    val value = positiveOrZeroInt(element, name)
    requireArgument(value > 0, "$name must be a positive integer or null")
    return value
}

/**
 * null and missing both map to stock, so callers check containsKey first to tell "reset" from "not
 * given".
 */
private fun stockOrInt(element: JsonElement?, name: String, stock: Int): Int =
    nullablePositiveInt(element, name) ?: stock

/**
 * A governor name is 1 to 64 letters, digits, underscores or hyphens. Null or missing returns
 * null, which means the default governor.
 */
private fun nullableGovernor(element: JsonElement?): String? {
    if (element == null || element == JsonNull) return null
    val value = (element as? JsonPrimitive)?.takeIf { it.isString }?.content
    requireArgument(value?.matches(Regex("[A-Za-z0-9_-]{1,64}")) == true,
        "governor must be a name or null for Default")
    return value
}

/**
 * Supported steps up to the selectable maximum, plus the observed maximum even when it lies above
 * that limit or off the list. Example: steps [300000, 1800000, 2400000], selectable 1800000,
 * observed 2200000 give [300000, 1800000, 2200000].
 */
private fun validMaximums(cpu: CpuPolicyInfo): List<Int> =
    (cpu.supportedFrequencies.filter { it > 0 && it <= cpu.selectableMaxFreq }
        + cpu.observedMaxFreq)
        .filter { it > 0 }
        .distinct()
        .sorted()

/**
 * Supported steps and extra minimum candidates, capped at the selectable maximum; unlike maximums,
 * the observed maximum is not added.
 */
private fun validMinimums(cpu: CpuPolicyInfo): List<Int> =
    (cpu.supportedFrequencies + cpu.minimumCandidates)
        .filter { it > 0 && it <= cpu.selectableMaxFreq }
        .distinct()
        .sorted()

/**
 * The lowest valid minimum, or null when the policy lists none.
 */
private fun stockMinimum(cpu: CpuPolicyInfo): Int? = validMinimums(cpu).firstOrNull()

/**
 * For assignments, the observed maximum is dropped unless it is also a listed step, matching the
 * extra check in customAssignment.
 */
private fun cpuSteps(state: TunerState, forAssignment: Boolean): Map<Int, CpuSteps> =
    state.policies.associate { policy ->
        val maximums = validMaximums(policy).let { values ->
            if (forAssignment) values.filter { it in policy.supportedFrequencies } else values
        }
        policy.id to CpuSteps(maximums, validMinimums(policy))
    }

/**
 * The same list as validGpuMaximums, or null without a GPU policy.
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
/**
 * Nullable values become JsonNull, so absent settings appear as explicit nulls in responses.
 */
private fun Int?.json(): JsonElement = this?.let(::JsonPrimitive) ?: JsonNull
private fun String?.json(): JsonElement = this?.let(::JsonPrimitive) ?: JsonNull

private fun profileIdentity(id: String, name: String): JsonObject = buildJsonObject {
    put("id", id)
    put("name", name)
}

/**
 * Falls back to the raw id when no displayed profile has that id.
 */
private fun profileName(state: TunerState, id: String): String =
    state.displayProfiles.firstOrNull { it.id == id }?.name ?: id

/**
 * available and unavailable_reason come from the same check, so available is true exactly when the
 * reason is null.
 */
private fun JsonObjectBuilder.putAvailability(state: TunerState) {
    put("available", unavailableReason(state) == null)
    put("unavailable_reason", unavailableReason(state).json())
    put("execution_method", publicExecutionMethod(state.privilegedExecutionMethodId).json())
}

/**
 * A fixed description: methods, shortcuts, units (CPU in kHz, GPU in Hz), accepted extras and the
 * content URIs listed for notifications.
 */
private fun apiInfo(): JsonObject = buildJsonObject {
    put("api_version", ClusterTuneApi.VERSION)
    put("methods", strings(ClusterTuneApiContract.METHODS))
    put("shortcuts", buildJsonObject {
        ClusterTuneApiContract.SHORTCUTS.forEach { (key, value) -> put(key, value) }
    })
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

/**
 * Ids are sorted. Any id missing from maximums or controls is written with nulls for those fields.
 */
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
    // Only policies for which the profile has a maximum appear in its cpu array.
    put("cpu", controlsCpuJson(profile.maxFrequencies.keys, profile.maxFrequencies, profile.controls))
    put("gpu", buildJsonObject {
        put("max_hz", profile.gpuMaxFrequencyHz.json())
        put("governor", profile.controls.gpuGovernor.json())
    })
}

/**
 * Lists the values each policy accepts: min_khz and max_khz are the validMinimums and
 * validMaximums lists. stock_max_khz is the observed maximum.
 */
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
            // The governor list is empty when the policy has no governor path, which shows that
            // the governor cannot be set.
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

/**
 * Same rule as validMaximums: steps up to the selectable maximum plus the observed maximum,
 * positive, unique and sorted.
 */
private fun validGpuMaximums(gpu: GpuPolicyInfo): List<Int> =
    (gpu.supportedFrequenciesHz.filter { it > 0 && it <= gpu.selectableMaxFrequencyHz }
        + gpu.observedMaxFrequencyHz)
        .filter { it > 0 }
        .distinct()
        .sorted()

private fun appDetectionJson(context: ExternalApiContext): JsonObject = buildJsonObject {
    put("connected", context.appDetectionConnected)
    // The error text is cut to 500 characters.
    put("error", context.appDetectionError?.take(500)?.json() ?: JsonNull)
}

/**
 * Reports the live state: actual min, max and governor next to the requested controls, plus the
 * effective selection, auto-tune runtime and app detection.
 */
private fun stateJson(state: TunerState, context: ExternalApiContext): JsonObject = buildJsonObject {
    // No profile is shown when none is active, when it is virtual_manual, or while auto tune is
    // active.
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
        // The package is reported only while auto tune is active.
        put("package", if (state.autoTuneRuntime.active) state.autoTuneRuntime.packageName.json() else JsonNull)
        put("status", state.autoTuneRuntime.status?.name?.lowercase()?.json() ?: JsonNull)
        put("reason", state.autoTuneRuntime.reason?.name?.lowercase()?.json() ?: JsonNull)
        put("measured_fps", state.autoTuneRuntime.measuredFps?.let(::JsonPrimitive) ?: JsonNull)
        put("frame_backend", state.autoTuneRuntime.frameBackend.json())
        put("message", state.autoTuneRuntime.message?.take(500)?.json() ?: JsonNull)
    })
    put("app_detection", appDetectionJson(context))
}

/**
 * Shows the stored normal settings resolved against the current device, next to the revision of
 * the raw stored values that tuning.set compares against.
 */
private fun tuningJson(state: TunerState, context: ExternalApiContext): JsonObject = buildJsonObject {
    val normal = resolveNormalSettings(state, context.storedNormal)
    put("revision", normalRevision(context.storedNormal))
    put("profile", normal.profileId
        ?.takeUnless { it == "virtual_manual" }
        ?.let { profileIdentity(it, profileName(state, it)) }
        ?: JsonNull)
    put("cpu", controlsCpuJson(state.policies.map { it.id }, normal.values, normal.controls))
    put("gpu", state.gpuPolicy?.let {
        buildJsonObject {
            put("max_hz", normal.gpuValue.json())
            put("governor", normal.controls.gpuGovernor.json())
        }
    } ?: JsonNull)
}

/**
 * Type precedence is auto_tune, then custom, then profile. custom details appear only for
 * non-auto-tune custom assignments, and active is false only for an auto-tune assignment while
 * auto tune is off.
 */
private fun assignmentJson(
    assignment: AppProfileAssignment,
    state: TunerState,
    autoTuneEnabled: Boolean,
): JsonObject = buildJsonObject {
    put("package", assignment.packageName)
    put("label", assignment.appLabel)
    put("type", when {
        assignment.isAutoTune -> "auto_tune"
        assignment.isCustom -> "custom"
        else -> "profile"
    })
    put("profile", assignment.profileId
        ?.takeUnless { assignment.isCustom || assignment.isAutoTune }
        ?.let { profileIdentity(it, profileName(state, it)) }
        ?: JsonNull)
    put("custom", if (assignment.isCustom && !assignment.isAutoTune) buildJsonObject {
        val controls = assignment.customControls
        // The union of keys lists every policy that has any custom setting. Set addition keeps
        // each id once.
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
    put("active", !assignment.isAutoTune || autoTuneEnabled)
}

/**
 * Assignments are sorted by package name so the order is stable across calls.
 */
private fun assignmentsJson(state: TunerState, context: ExternalApiContext): JsonObject =
    buildJsonObject {
        put("auto_tune_enabled", context.autoTuneEnabled)
        put("app_detection", appDetectionJson(context))
        put("assignments", JsonArray(state.appProfileAssignments.sortedBy { it.packageName }
            .map { assignmentJson(it, state, context.autoTuneEnabled) }))
    }
