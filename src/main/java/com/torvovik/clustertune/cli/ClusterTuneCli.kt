/*
 * Turns command-line tokens into a single API call, sends it through a CliTransport, and prints
 * the reply either as raw JSON or as readable text with an exit status. runCli drives everything.
 * parseCliArgs resolves the resource and verb against the method and shortcut tables in
 * ClusterTuneApiContract and checks the operands. The transport is then called, and exitFor maps
 * the reply's ok and code fields to an exit value. formatReply picks the text formatter by method
 * name. Every formatter reads reply fields through the tolerant accessors near the end, so a
 * missing key or a field of the wrong shape prints a placeholder instead of throwing.
 */
package com.torvovik.clustertune.cli

import com.torvovik.clustertune.api.ClusterTuneApiContract
import com.torvovik.clustertune.api.contract.ClusterTuneApi
import java.math.BigDecimal
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Error codes for the JSON envelope that runCli prints itself when parsing fails or the transport
 * gets no answer, before any API reply exists.
 */
const val CLI_UNREACHABLE = "unreachable"
const val CLI_USAGE_ERROR = "usage_error"

val CLI_USAGE = """Usage: clustertune RESOURCE VERB [ARGS] [--json]     (or RESOURCE alone for its read verb)

  state                              What is applied now and why (state get)
  tuning                             Saved settings and their revision (tuning get)
  tuning set SETTING...              Change part of the saved settings and apply them
  profile                            List profiles (profile list)
  profile apply NAME                 Apply a profile by name (medium, large u, stock) or ID
  app                                List per-app assignments (app list)
  app set PACKAGE PROFILE            Apply a profile while PACKAGE is visible
  app set PACKAGE SETTING...         Apply custom values while PACKAGE is visible
  app set PACKAGE autotune=FPS       Let Auto Tune hold FPS while PACKAGE is visible
  app clear PACKAGE                  Remove an assignment
  device                             CPU policies, frequency steps, governors, GPU (device get)
  api                                API version, methods and shortcuts (api info)

Commands are the API's method names with a space: profile apply = profile.apply (also accepted).

Settings: cpu.max, cpuN.max, cpuN.min, cpuN.gov, gpu.max, gpu.gov, for example
  clustertune tuning set cpu6.max=2.4GHz gpu.max=600 cpu.gov=schedutil cpu0.min=stock
Frequencies are MHz unless given as GHz, kHz or Hz, and snap to the nearest supported step
(maximums down, minimums up). stock resets a frequency, default resets a governor.

Options:
  --json             Print the raw JSON reply; errors are printed as JSON too
  --if-revision REV  Only apply if the saved settings still have revision REV (profile apply, tuning set)

Exit status: 0 ok, 1 API error, 2 usage error, 3 access denied or waiting for approval,
4 ClusterTune did not answer. The first command asks on the device to allow ADB shell."""

/**
 * Options may appear anywhere among the positional tokens, which keep their order. -h or --help
 * returns Help at once, even after other tokens. Every path ends in either Help, a Call or a
 * CliUsageError.
 */
internal fun parseCliArgs(args: List<String>): CliCommand {
    val tokens = mutableListOf<String>()
    var json = false
    var expectedRevision: String? = null
    var i = 0
    while (i < args.size) {
        when (val arg = args[i]) {
            "--json" -> json = true
            "--if-revision" -> {
                // Moves past the flag so the next token is taken as its value, whatever it looks
                // like; "--if-revision --json" sets the revision to "--json".
                i++
                expectedRevision = args.getOrNull(i)
                    ?: throw CliUsageError("--if-revision needs a revision")
            }
            "-h", "--help" -> return CliCommand.Help
            else -> {
                // Inline form: everything after the first '=' is the revision, taken as given.
                if (arg.startsWith("--if-revision=")) {
                    expectedRevision = arg.substringAfter('=')
                } else if (arg.startsWith("--")) {
                    // Any other double-dash token is rejected, while a single-dash token other
                    // than -h is kept as a positional.
                    throw CliUsageError("Unknown option $arg")
                } else {
                    tokens += arg
                }
            }
        }
        i++
    }
    // Input with no positional tokens at all, for example just "--json", falls back to help.
    val resource = tokens.firstOrNull() ?: return CliCommand.Help
    if (resource == "help") return CliCommand.Help
    // Resolution order matters. The two-token form is tried first, so "profile apply medium"
    // becomes profile.apply with operands [medium]. Then a dotted first token, then a bare
    // shortcut.
    val (method, operands) = when {
        // Every API method is addressable as "resource verb".
        tokens.size >= 2 && "$resource.${tokens[1]}" in ClusterTuneApiContract.METHODS ->
            "$resource.${tokens[1]}" to tokens.drop(2)
        "." in resource -> {
            // A dotted name such as "profile.apply" is resolved through canonicalMethod, and
            // everything after it becomes the operands.
            val canonical = ClusterTuneApiContract.canonicalMethod(resource)
                ?: throw CliUsageError("Unknown command $resource")
            canonical to tokens.drop(1)
        }
        else -> {
            // A bare resource such as "tuning" maps through SHORTCUTS to its read verb, for
            // example tuning.get.
            val canonical = ClusterTuneApiContract.SHORTCUTS[resource]
                ?: throw CliUsageError("Unknown command $resource")
            // A resource without a verb runs its read verb; anything after the resource must name a
            // known method, so an unknown verb lists what this resource does.
            if (tokens.size > 1) {
                // Reached for input like "profile foo", where profile.foo is not a method. The
                // message lists the resource's methods with spaces, for example "profile list,
                // profile apply".
                val verbs = ClusterTuneApiContract.METHODS
                    .filter { it.startsWith("$resource.") }
                    .joinToString { it.replace('.', ' ') }
                throw CliUsageError("Unknown command \"$resource ${tokens[1]}\". $resource commands: $verbs")
            }
            canonical to emptyList()
        }
    }
    // Spaced form of the method, "app.set" becomes "app set", used only in error messages.
    val display = method.replace('.', ' ')
    // Read verbs reject operands instead of dropping them.
    val argument = when (method) {
        in READ_METHODS -> {
            if (operands.isNotEmpty()) throw CliUsageError("$display takes no arguments")
            // Read methods send no argument to the transport.
            null
        }
        "app.clear" -> operands.singleOrNull()
            ?: throw CliUsageError("$display needs one package name")
        "app.set" -> {
            // app.set needs the package plus at least one profile, setting or autotune token. All
            // operands are joined with single spaces into one argument string.
            if (operands.size < 2) {
                throw CliUsageError(
                    "$display needs a package and a profile, settings or autotune=FPS",
                )
            }
            operands.joinToString(" ")
        }
        else -> operands.takeIf { it.isNotEmpty() }?.joinToString(" ")
            ?: throw CliUsageError(
                display +
                    if (method == "profile.apply") {
                        " needs a profile name or ID"
                    } else {
                        " needs settings, for example cpu6.max=2.4GHz"
                    },
            )
    }
    // Checked only after the operands have been validated, so an operand error is reported before
    // a misplaced --if-revision.
    if (expectedRevision != null && method !in ClusterTuneApiContract.TUNING_MUTATIONS) {
        throw CliUsageError("--if-revision applies only to profile apply and tuning set")
    }
    return CliCommand.Call(method, argument, expectedRevision, json)
}

/**
 * Returns the process exit status. Output goes to out, diagnostics to err, and JSON mode puts
 * everything on out so a consumer reads a single stream.
 */
internal fun runCli(args: List<String>, transport: CliTransport, out: Appendable, err: Appendable): Int {
    // Read from the raw args rather than the parsed command, because a usage error leaves no
    // command to ask.
    val json = "--json" in args
    val command = try {
        parseCliArgs(args)
    } catch (e: CliUsageError) {
        // In JSON mode a usage error becomes an envelope shaped like an API reply, with code
        // usage_error.
        if (json) out.appendLine(cliError(CLI_USAGE_ERROR, e.message).toString())
        else {
            err.appendLine("clustertune: ${e.message}")
            err.appendLine("Run clustertune help for usage.")
        }
        return CliExit.USAGE
    }
    if (command == CliCommand.Help) {
        out.appendLine(CLI_USAGE)
        return CliExit.OK
    }
    // The shown parser returns only Help or Call, so after the Help check this cast holds.
    command as CliCommand.Call

    val reply = try {
        // Only CliUnreachable is handled here; any other exception from the transport propagates
        // to the caller.
        transport.call(command.method, command.arg, command.expectedRevision)
    } catch (e: CliUnreachable) {
        if (json) out.appendLine(cliError(CLI_UNREACHABLE, e.message).toString())
        else err.appendLine("clustertune: ${e.message}")
        return CliExit.UNREACHABLE
    }
    // The raw reply is printed unchanged whether it succeeded or not, and the exit status still
    // comes from its contents.
    if (command.json) {
        out.appendLine(reply.toString())
        return exitFor(reply)
    }
    // A missing or non-object data field becomes an empty object, so the formatters print
    // placeholders rather than failing.
    val data = reply["data"] as? JsonObject ?: JsonObject(emptyMap())
    // Anything other than an explicit ok=true counts as failure, including a reply with no ok
    // field.
    if (reply.bool("ok") != true) {
        val code = reply.str("code") ?: "operation_failed"
        val message = reply.str("message") ?: "the request failed"
        err.appendLine("clustertune: $code: $message")
        return exitFor(reply)
    }
    out.append(formatReply(command.method, data))
    return CliExit.OK
}

/**
 * access_denied and access_pending share the access exit status; every other failure code,
 * including a missing code, is an API error.
 */
private fun exitFor(reply: JsonObject): Int = when {
    reply.bool("ok") == true -> CliExit.OK
    reply.str("code") in setOf("access_denied", "access_pending") -> CliExit.ACCESS
    else -> CliExit.API_ERROR
}

/** The error object the JSON transport prints for failures the API itself never saw. */
private fun cliError(code: String, message: String?) = buildJsonObject {
    // Mirrors the API reply envelope so JSON consumers parse both the same way; a null message is
    // written as JSON null.
    put("api_version", ClusterTuneApi.VERSION)
    put("ok", false)
    put("code", code)
    put("message", message)
    put("data", JsonObject(emptyMap()))
}

/**
 * Unknown methods fall through to the JSON text of data, so newly added methods still print
 * something.
 */
internal fun formatReply(method: String, data: JsonObject): String = when (method) {
    "api.info" -> buildString {
        // The version is printed through the element's own toString, so a string version appears
        // with its quotes.
        appendLine("ClusterTune API ${data["api_version"]}")
        appendLine("Methods: ${data.strings("methods").joinToString()}")
        val shortcuts = data.obj("shortcuts")
            ?.entries?.joinToString { "${it.key} = ${(it.value as? JsonPrimitive)?.contentOrNull}" }
        appendLine("Shortcuts: $shortcuts")
    }
    "state.get" -> formatState(data)
    "device.get" -> formatCapabilities(data)
    "profile.list" -> formatProfiles(data)
    "tuning.get" -> formatTuning(data)
    "profile.apply", "tuning.set" -> formatApplied(data)
    "app.list" -> formatAssignments(data)
    "app.set" -> formatAssigned(data)
    "app.clear" -> if (data.bool("removed") == true) "Assignment removed\n"
    else "There was no assignment for this package\n"
    else -> "$data\n"
}

private fun formatProfiles(data: JsonObject): String = buildString {
    unavailableNote(data)?.let { appendLine(it) }
    append(
        table(
            header = listOf("NAME", "ID", "SOURCE"),
            rows = data.objects("profiles").map {
                // Missing fields become empty cells, so every row keeps three columns.
                listOf(it.str("name") ?: "", it.str("id") ?: "", it.str("source") ?: "")
            },
        ),
    )
}

/**
 * Two-column table with no header. Sections missing from the reply add no row, except the profile
 * row, which falls back to "custom values".
 */
private fun formatState(data: JsonObject): String {
    val rows = buildList {
        add(listOf("Profile", data.obj("profile")?.str("name") ?: "custom values"))
        for (cpu in data.objects("cpu")) {
            // For example min_khz 300000 and max_khz 2400000 print "300 MHz – 2400 MHz"; a missing
            // bound prints "?".
            val range = "${khz(cpu.int("min_khz"))} – ${khz(cpu.int("max_khz"))}"
            val governor = cpu.str("governor") ?: "-"
            add(listOf("CPU ${cpu.int("id")}", "$range   $governor"))
        }
        data.obj("gpu")?.let { gpu ->
            add(listOf("GPU", "max ${hz(gpu.int("max_hz"))}   ${gpu.str("governor") ?: "-"}"))
        }
        data.obj("effective")?.let {
            add(listOf("Applied by", "${it.str("source")}: ${it.str("name")}"))
        }
        data.obj("auto_tune")?.let { tune ->
            add(
                listOf(
                    "Auto Tune",
                    when {
                        // active is checked before enabled, so a running Auto Tune shows its
                        // target and package rather than just "enabled".
                        tune.bool("active") == true ->
                            "active, target ${tune.int("target_fps")} FPS for ${tune.str("package")}"
                        tune.bool("enabled") == true -> "enabled, not running"
                        else -> "off"
                    },
                ),
            )
        }
        data.obj("app_detection")?.let { detection ->
            add(
                listOf(
                    "App detection",
                    if (detection.bool("connected") == true) "connected"
                    else "disconnected: ${detection.str("error") ?: "unknown"}",
                ),
            )
        }
    }
    return table(null, rows)
}

/**
 * Unlike the state view, a missing frequency here means "stock" and a missing governor means
 * "default", the same words the tuning set syntax uses to reset them.
 */
private fun formatTuning(data: JsonObject): String {
    val rows = buildList {
        add(listOf("Profile", data.obj("profile")?.str("name") ?: "custom values"))
        for (cpu in data.objects("cpu")) {
            val min = cpu.int("min_khz")?.let(::khz) ?: "stock"
            val max = cpu.int("max_khz")?.let(::khz) ?: "stock"
            val governor = cpu.str("governor") ?: "default"
            add(listOf("CPU ${cpu.int("id")}", "min $min · max $max · gov $governor"))
        }
        data.obj("gpu")?.let { gpu ->
            val max = gpu.int("max_hz")?.let(::hz) ?: "stock"
            add(listOf("GPU", "max $max · gov ${gpu.str("governor") ?: "default"}"))
        }
        add(listOf("Revision", data.str("revision") ?: ""))
    }
    return table(null, rows)
}

private fun formatCapabilities(data: JsonObject): String = buildString {
    unavailableNote(data)?.let { appendLine(it) }
    for (cpu in data.objects("cpu")) {
        appendLine("CPU ${cpu.int("id")} (cores ${cpu.ints("cores").joinToString()})")
        // CPU steps arrive in kHz and are scaled to Hz for mhz; for example 1804800 prints as
        // 1804.8.
        appendLine("  max steps (MHz)  ${cpu.ints("max_khz").joinToString(" ") { mhz(it * 1000L) }}")
        appendLine("  min steps (MHz)  ${cpu.ints("min_khz").joinToString(" ") { mhz(it * 1000L) }}")
        appendLine("  governors        ${cpu.strings("governors").joinToString().ifEmpty { "-" }}")
    }
    val gpu = data.obj("gpu")
    if (gpu != null) {
        appendLine("GPU")
        // GPU steps are already in Hz, so they are passed to mhz without scaling.
        appendLine("  max steps (MHz)  ${gpu.ints("max_hz").joinToString(" ") { mhz(it.toLong()) }}")
        appendLine("  governors        ${gpu.strings("governors").joinToString().ifEmpty { "-" }}")
    } else appendLine("GPU: not tunable")
}

private fun formatAssignments(data: JsonObject): String = buildString {
    val assignments = data.objects("assignments")
    if (assignments.isEmpty()) appendLine("No app assignments")
    else append(
        table(
            listOf("PACKAGE", "APP", "SETTINGS"),
            assignments.map { assignment ->
                listOf(
                    assignment.str("package") ?: "",
                    assignment.str("label") ?: "",
                    assignmentSummary(assignment),
                )
            },
        ),
    )
    // The note appears only when connected is explicitly false; a missing app_detection object or
    // connected field prints nothing.
    data.obj("app_detection")?.let { detection ->
        if (detection.bool("connected") == false) {
            appendLine("App detection is disconnected; assignments act once it reconnects.")
        }
    }
}

/**
 * The type field chooses the text. Any type other than auto_tune or custom, including a missing
 * one, is treated as a profile assignment.
 */
private fun assignmentSummary(assignment: JsonObject): String {
    val base = when (assignment.str("type")) {
        "auto_tune" -> "Auto Tune ${
            assignment.obj("auto_tune")?.int("target_fps")
        } FPS"
        "custom" -> assignment.obj("custom")?.settingsSummary() ?: "custom"
        else -> assignment.obj("profile")?.str("name") ?: "profile"
    }
    // Only an explicit active=false marks the assignment inactive.
    return if (assignment.bool("active") == false) "$base (inactive: Auto Tune is off)" else base
}

/** Renders one settings payload back to the `app set` input syntax. */
private fun JsonObject.settingsSummary(): String {
    // Values are bare MHz numbers, which the usage text reads as MHz; for example cpu id 6 with
    // max_khz 2400000 gives "cpu6.max=2400".
    val parts = buildList {
        for (cpu in objects("cpu")) {
            val id = cpu.int("id")
            cpu.int("max_khz")?.let { add("cpu$id.max=${mhz(it * 1000L)}") }
            cpu.int("min_khz")?.let { add("cpu$id.min=${mhz(it * 1000L)}") }
            cpu.str("governor")?.let { add("cpu$id.gov=$it") }
        }
        obj("gpu")?.let { gpu ->
            gpu.int("max_hz")?.let { add("gpu.max=${mhz(it.toLong())}") }
            gpu.str("governor")?.let { add("gpu.gov=$it") }
        }
    }
    // A custom payload that names no settings still prints as "custom".
    return parts.joinToString(" ").ifEmpty { "custom" }
}

private fun formatApplied(data: JsonObject): String = buildString {
    appendLine("Applied ${data.obj("profile")?.str("name") ?: "settings"}")
    for (cpu in data.objects("cpu")) {
        appendLine("  CPU ${cpu.int("id")} max ${khz(cpu.int("max_khz"))}")
    }
    data.obj("gpu")?.let { gpu -> appendLine("  GPU max ${hz(gpu.int("max_hz"))}") }
    appendAdjusted(data)
    data.str("revision")?.let { appendLine("Revision $it") }
}

private fun formatAssigned(data: JsonObject): String = buildString {
    // A missing assignment becomes an empty object, and the label and package then print as "null"
    // through the string template.
    val assignment = data.obj("assignment") ?: JsonObject(emptyMap())
    appendLine(
        "Assigned ${assignment.str("label")} (${assignment.str("package")}): " +
            assignmentSummary(assignment),
    )
    appendAdjusted(data)
    data.obj("app_detection")?.let { detection ->
        if (detection.bool("connected") == false) {
            appendLine(
                "App detection is disconnected; the assignment acts once ClusterTune is " +
                    "opened or the device restarts.",
            )
        }
    }
}

/**
 * For each adjusted entry, applied_khz is used when present, otherwise applied_hz, and "?" when
 * both are missing.
 */
private fun StringBuilder.appendAdjusted(data: JsonObject) {
    for (adjusted in data.objects("adjusted")) {
        val applied = adjusted.int("applied_khz")?.let(::khz)
            ?: hz(adjusted.int("applied_hz"))
        appendLine("  ${adjusted.str("setting")}=${adjusted.str("requested")} snapped to $applied")
    }
}

/**
 * Returns a note only when available is explicitly false, and null otherwise, so callers can skip
 * the line.
 */
private fun unavailableNote(data: JsonObject): String? =
    if (data.bool("available") == false) {
        "ClusterTune cannot tune right now (${data.str("unavailable_reason")}); values may be incomplete."
    } else null

/** Minimal column formatter: pads every column but the last to the widest cell. */
internal fun table(header: List<String>?, rows: List<List<String>>): String {
    // The optional header is placed first, so it sets the widths like any other row.
    val all = listOfNotNull(header) + rows
    if (all.isEmpty()) return ""
    // The columns of the first row set the column count. Each width is the longest cell in that
    // column across all rows, and a row too short for the column counts as 0.
    val widths = all.first().indices.map { col ->
        all.maxOf { row -> row.getOrNull(col)?.length ?: 0 }
    }
    // Every cell but the last is padded to its width plus two spaces. The last cell stays
    // unpadded, and trailing spaces are trimmed, so short rows end cleanly.
    return all.joinToString("") { row ->
        row.mapIndexed { col, cell ->
            if (col == row.lastIndex) cell else cell.padEnd(widths[col] + 2)
        }.joinToString("").trimEnd() + "\n"
    }
}

/** Exact MHz value of a frequency in Hz: integer steps print without decimals, fractional steps
 *  keep theirs instead of being rounded. */
internal fun mhz(hz: Long): String =
    BigDecimal(hz).movePointLeft(6).stripTrailingZeros().toPlainString()

/**
 * kHz to a "MHz" label, for example 2400000 becomes "2400 MHz", and null becomes "?". Multiplying
 * by 1000L does the arithmetic in Long, so the step up to Hz cannot overflow Int.
 */
private fun khz(value: Int?): String = value?.let { "${mhz(it * 1000L)} MHz" } ?: "?"

/**
 * Like khz, but the input is already in Hz.
 */
private fun hz(value: Int?): String = value?.let { "${mhz(it.toLong())} MHz" } ?: "?"

// Field accessors tolerant of missing keys and unexpected reply shapes.
private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull
/**
 * intOrNull yields null for values that are not integers or do not fit an Int, and the formatters
 * then show a placeholder.
 */
private fun JsonObject.int(key: String) = (this[key] as? JsonPrimitive)?.intOrNull
private fun JsonObject.bool(key: String) = (this[key] as? JsonPrimitive)?.booleanOrNull
private fun JsonObject.obj(key: String) = this[key] as? JsonObject
/**
 * Array elements that are not objects are skipped, and a missing key or non-array value gives an
 * empty list.
 */
private fun JsonObject.objects(key: String) =
    (this[key] as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()

/**
 * Elements that are not numeric primitives are dropped, so the step lists contain only parsed
 * numbers.
 */
private fun JsonObject.ints(key: String) =
    (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.longOrNull?.toInt() }.orEmpty()

private fun JsonObject.strings(key: String) =
    (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()

/** The installed package the CLI talks to; CLUSTERTUNE_PACKAGE overrides it when set and not blank. */
fun cliPackage(env: Map<String, String>): String =
    env["CLUSTERTUNE_PACKAGE"]?.takeIf { it.isNotBlank() } ?: "com.torvovik.clustertune"

/**
 * Methods that take no operand: the parser rejects any extra tokens for them and sends a null
 * argument.
 */
private val READ_METHODS = setOf(
    "api.info", "state.get", "tuning.get", "profile.list", "app.list", "device.get",
)
