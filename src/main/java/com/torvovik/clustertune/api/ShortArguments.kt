package com.torvovik.clustertune.api

import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Upper bound on `.set` assignments. */
private const val MAX_SHORT_SETTINGS = 256

/**
 * The policy number is capped at four digits, so toInt below cannot overflow. The value after `=`
 * runs to the end of the token and never holds whitespace or commas, because tokens are split on
 * those.
 */
private val SETTING = Regex("(cpu(\\d{1,4})?|gpu)\\.(max|min|gov|governor)=(.+)", RegexOption.IGNORE_CASE)
/**
 * Up to 12 integer digits and 6 decimals; with no unit the number is taken as MHz.
 */
private val FREQUENCY = Regex("(\\d{1,12}(?:\\.\\d{1,6})?)\\s*(ghz|mhz|khz|hz)?", RegexOption.IGNORE_CASE)

/** `.gov=` accepts up to 64 letters, digits, underscores or hyphens. */
private val GOVERNOR = Regex("[A-Za-z0-9_-]{1,64}")

// 100 GHz: upper bound for any parsed frequency, also bounding BigDecimal input.
private val MAX_FREQUENCY_HZ = BigDecimal("100000000000")
private val SEPARATORS = Regex("[\\s,]+")

/** The shorthand name of a setting, such as `cpu.max`, `cpu4.gov` or `gpu.max`. */
internal fun settingName(target: ShortTarget, field: ShortField): String {
    val prefix = when (target) {
        ShortTarget.AllCpus -> "cpu"
        is ShortTarget.Cpu -> "cpu${target.id}"
        ShortTarget.Gpu -> "gpu"
    }
    return "$prefix.${field.key}"
}

/**
 * True when [arg] is `.set`'s shorthand form rather than a JSON object. A JSON object opens with `{`
 * after whitespace; shorthand opens with a setting name.
 */
fun isShortSyntax(arg: String?): Boolean {
    return arg != null && !arg.trimStart().startsWith("{")
}

/**
 * Parses `.set`'s shorthand arguments: whitespace- or comma-separated `selector.setting=value`.
 *
 * Selectors are `cpuN` (one CPU policy `N`), `cpu` (every CPU policy at once) and `gpu`; the settings are
 * `.max`, `.min` and `.gov`/`.governor`. Frequencies take an optional `GHz`/`MHz`/`kHz`/`Hz` unit
 * (MHz by default), as whole or decimal numbers, or `stock` to restore the normal value; governors take a
 * label of letters, digits, `_` and `-`, or `default`. Steps are resolved later by [shortSettingsToJson].
 *
 * GPU `.min` is rejected.
 *
 * @throws IllegalArgumentException on malformed or duplicate settings or values.
 */
fun parseShortSettings(text: String): List<ShortSetting> {
    // Trimming and then dropping empty pieces lets leading, trailing or repeated separators, such
    // as ",cpu.max=1800,", pass without empty tokens.
    val tokens = text.trim().split(SEPARATORS).filter(String::isNotEmpty)
    require(tokens.isNotEmpty()) { "At least one setting is required, for example cpu0.max=1800 or gpu.max=600MHz" }
    require(tokens.size <= MAX_SHORT_SETTINGS) {
        "At most $MAX_SHORT_SETTINGS settings are allowed"
    }
    val seen = mutableSetOf<String>()
    return tokens.map { token ->
        val match = SETTING.matchEntire(token) ?: throw IllegalArgumentException(
            "Unknown setting \"$token\": use cpu.max, cpu0.min, cpu6.gov, gpu.max or gpu.gov followed by =value"
        )
        val (subsystem, policy, fieldWord, raw) = match.destructured
        val target = when {
            subsystem.equals("gpu", true) -> ShortTarget.Gpu
            // `cpu` without a number addresses every CPU policy.
            policy.isEmpty() -> ShortTarget.AllCpus
            else -> ShortTarget.Cpu(policy.toInt())
        }
        // IGNORE_CASE lets "MAX" through, so the word is lowercased first; "gov" and "governor"
        // both fall to the else branch.
        val field = when (fieldWord.lowercase()) {
            "max" -> ShortField.MAX
            "min" -> ShortField.MIN
            else -> ShortField.GOVERNOR
        }
        // Checked before the value is parsed, so `gpu.min=stock` fails here too.
        require(target != ShortTarget.Gpu || field != ShortField.MIN) { "The GPU has no minimum setting" }
        val setting = ShortSetting(target, field, parseShortValue(field, raw), raw)
        // A repeat throws even when it carries the same value as the first.
        require(seen.add(setting.name)) { "${setting.name} is set more than once" }
        setting
    }
}

private fun parseShortValue(field: ShortField, text: String): ShortValue {
    if (field == ShortField.GOVERNOR) {
        // Matched case-insensitively, so "default" can never be passed through as a governor name.
        return if (text.equals("default", true)) {
            ShortValue.Reset
        } else {
            require(text.matches(GOVERNOR)) { "Invalid governor \"$text\"" }
            ShortValue.Governor(text)
        }
    }
    if (text.equals("stock", true)) return ShortValue.Reset
    val match = FREQUENCY.matchEntire(text) ?: throw IllegalArgumentException(
        "Invalid frequency \"$text\": use a number with an optional GHz, MHz, kHz or Hz unit " +
            "(MHz by default), or stock"
    )
    val (number, unitWord) = match.destructured
    val multiplierHz = when (unitWord.lowercase()) {
        "hz" -> 1L
        "khz" -> 1_000L
        "ghz" -> 1_000_000_000L
        else -> 1_000_000L
    }
    // "1.8GHz" gives 1.8 × 1_000_000_000 = 1_800_000_000 Hz, and "1800" gives the same value
    // through the MHz default. "0.5Hz" rounds up to 1, while "0.4Hz" rounds to 0 and is rejected.
    val exactHz = BigDecimal(number).multiply(BigDecimal(multiplierHz)).setScale(0, RoundingMode.HALF_UP)
    // Twelve digits in GHz can exceed Long, so the range is checked before toLong.
    require(exactHz.signum() > 0 && exactHz <= MAX_FREQUENCY_HZ) { "Frequency out of range: $text" }
    return ShortValue.Frequency(exactHz.toLong())
}

/**
 * Largest step ≤ [hz]; ceilings snap down.
 * Falls back to the lowest step for requests below the table.
 *
 * @param steps ascending driver-table values, in [unitHz] units.
 * @param unitHz Hz per step unit.
 * @param hz the requested frequency in Hz.
 * @return the snapped step, in [unitHz] units.
 */
fun snapDown(steps: List<Int>, unitHz: Long, hz: Long): Int =
    steps.lastOrNull { it * unitHz <= hz } ?: steps.first()

/**
 * Smallest step ≥ [hz] — the CPU `min` side.
 * Falls back to the highest step for requests above the table.
 *
 * @param steps ascending driver-table values, in [unitHz] units.
 * @param unitHz Hz per step unit.
 * @param hz the requested frequency in Hz.
 * @return the snapped step, in [unitHz] units.
 */
fun snapUp(steps: List<Int>, unitHz: Long, hz: Long): Int =
    steps.firstOrNull { it * unitHz >= hz } ?: steps.last()

/**
 * Converts `.set`'s shorthand into the full JSON patch, snapping every frequency value to a step the
 * device actually offers.
 *
 * - CPU `.max` snaps down, CPU `.min` snaps up; all settings for one policy become that policy's
 *   entry in the patch's `cpu` array, with `cpuN` settings taking precedence over `cpu` ones.
 * - GPU `.max` snaps down; GPU `.min` is rejected before we get here.
 * - `.gov` values are passed through as given.
 * - A setting naming a CPU policy that does not exist on this device is an error listing valid ids.
 * - Unless [allowReset] is set, `stock`/`default` values are rejected.
 *
 * Snaps are not silent: each adjusted value comes back as a [ShortAdjustment] so the caller can tell
 * stdout what request became what.
 *
 * @param settings parsed by [parseShortSettings].
 * @param cpuSteps per-policy step lists (kHz) as read from the device.
 * @param gpuSteps the GPU's step list (Hz), or null when the GPU cannot be tuned.
 * @return the ready-to-send [ShortPatch].
 * @throws ExternalApiFailure when a GPU setting is given but the GPU is not tunable.
 * @throws IllegalArgumentException for rejected resets, unknown policies or policies without step data.
 */
fun shortSettingsToJson(
    settings: List<ShortSetting>,
    cpuSteps: Map<Int, CpuSteps>,
    gpuSteps: List<Int>?,
    allowReset: Boolean,
): ShortPatch {
    val adjusted = mutableListOf<ShortAdjustment>()
    // Every setting is checked before any patch field is built.
    settings.forEach { setting ->
        if (!allowReset && setting.value == ShortValue.Reset) {
            throw IllegalArgumentException(
                "${setting.name}=${setting.requested}: assignments only set values; leave a setting " +
                    "out to keep the normal one",
            )
        }
        when (val target = setting.target) {
            is ShortTarget.Cpu -> if (target.id !in cpuSteps) {
                throw IllegalArgumentException(
                    "Unknown CPU policy: ${target.id} (policies: ${cpuSteps.keys.sorted().joinToString()})"
                )
            }
            ShortTarget.Gpu -> if (gpuSteps == null) throw ExternalApiFailure("unsupported", "GPU tuning is unavailable")
            // `cpu` needs no check. When cpuSteps is empty, these settings produce no `cpu` entry
            // at all.
            ShortTarget.AllCpus -> Unit
        }
    }

    // Entries come out in ascending policy order; policies with no setting are dropped at the end.
    val cpuEntries = cpuSteps.keys.sorted().mapNotNull { id ->
        val fields = buildJsonObject {
            ShortField.entries.forEach { field ->
                val specific = settings.find { it.target == ShortTarget.Cpu(id) && it.field == field }
                val resolved = specific ?: settings.find { it.target == ShortTarget.AllCpus && it.field == field }
                    ?: return@forEach
                // Retargeting to this policy lets one `cpu.max` record a separate snap for each
                // policy that adjusts it.
                val policy = resolved.copy(target = ShortTarget.Cpu(id))
                val steps = cpuSteps.getValue(id)
                when (field) {
                    // CPU steps are in kHz. For 1_800_000_000 Hz with steps [1_708_800,
                    // 1_804_800], the snap down gives 1_708_800, and that is recorded.
                    ShortField.MAX -> put("max_khz", resolve(adjusted, policy, steps.maximums, 1_000, "kHz", down = true))
                    ShortField.MIN -> put("min_khz", resolve(adjusted, policy, steps.minimums, 1_000, "kHz", down = false))
                    // Governor values never read steps, so an empty list is enough.
                    ShortField.GOVERNOR -> put("governor", resolve(adjusted, policy, emptyList(), 1, "", down = true))
                }
            }
        }
        // `id` comes first in each entry object.
        if (fields.isEmpty()) null else JsonObject(mapOf("id" to JsonPrimitive(id)) + fields)
    }

    val gpuFields = buildJsonObject {
        settings.filter { it.target == ShortTarget.Gpu }.forEach { setting ->
            when (setting.field) {
                // The loop above already threw if any GPU setting met a null gpuSteps, so the
                // fallback only satisfies the type.
                ShortField.MAX -> put("max_hz", resolve(adjusted, setting, gpuSteps ?: emptyList(), 1, "Hz", down = true))
                // The parser rejects GPU `.min` first.
                ShortField.MIN -> Unit
                ShortField.GOVERNOR -> put("governor", resolve(adjusted, setting, emptyList(), 1, "", down = true))
            }
        }
    }

    val patch = buildJsonObject {
        // Empty sections are left out rather than sent as empty values.
        if (cpuEntries.isNotEmpty()) put("cpu", JsonArray(cpuEntries))
        if (gpuFields.isNotEmpty()) put("gpu", gpuFields)
    }
    return ShortPatch(patch, adjusted)
}

/**
 * Resolves one shorthand value into its JSON form, recording a snap when the device could not offer
 * exactly the requested frequency. A reset resolves to JSON null (restore).
 *
 * @param steps the driver table for the unit; must be non-empty when a number is given.
 * @param unitHz Hz per step unit.
 * @param unit unit recorded with a snap; it picks the `applied_*` key in [adjustmentsJson].
 * @param down snap direction; the caller passes `false` for CPU minimums, the one upward side.
 * @return the JSON element for the patch field — a step number, a governor name, or [JsonNull] for a reset.
 * @throws IllegalArgumentException when numbers are given but [steps] is empty.
 */
private fun resolve(
    adjusted: MutableList<ShortAdjustment>,
    setting: ShortSetting,
    steps: List<Int>,
    unitHz: Long,
    unit: String,
    down: Boolean,
): JsonElement = when (val value = setting.value) {
    ShortValue.Reset -> JsonNull
    is ShortValue.Governor -> JsonPrimitive(value.name)
    is ShortValue.Frequency -> {
        require(steps.isNotEmpty()) { "${setting.name}: this device reports no frequency steps" }
        val snapped = if (down) snapDown(steps, unitHz, value.hz) else snapUp(steps, unitHz, value.hz)
        // Compared in Hz, so an exact hit records no adjustment.
        if (snapped * unitHz != value.hz) {
            adjusted += ShortAdjustment(setting.name, setting.requested, snapped, unit)
        }
        JsonPrimitive(snapped)
    }
}

/** The snap report for stdout and the action's JSON result; `applied_khz`/`applied_hz` keys for CLI readers. */
fun adjustmentsJson(adjusted: List<ShortAdjustment>): JsonArray = JsonArray(
    adjusted.map { snap ->
        buildJsonObject {
            put("setting", snap.setting)
            put("requested", snap.requested)
            // Every unit other than "kHz" is reported under `applied_hz`.
            put(if (snap.unit == "kHz") "applied_khz" else "applied_hz", snap.applied)
        }
    },
)

/**
 * Resolves [query] to a profile id, trying an exact id, then a case-insensitive exact name, then a
 * case-insensitive match at the start of a word inside a name.
 *
 * @param profiles (id, name) pairs in library order.
 */
internal fun matchProfile(query: String, profiles: List<Pair<String, String>>): ProfileMatch {
    val needle = query.trim()
    // The id must match exactly, case included, after trimming.
    profiles.find { it.first == needle }?.let { return ProfileMatch.Found(it.first) }
    decide(profiles.filter { it.second.equals(needle, ignoreCase = true) })?.let { return it }
    // An empty needle would otherwise build a pattern that matches every name at its start.
    if (needle.isEmpty()) return ProfileMatch.None
    // Escaped so the query is matched literally. "fast" matches "Gaming-Fast" but not "Breakfast".
    val wordStart = "(^|[\\s_-])${Regex.escape(needle.lowercase())}".toRegex()
    decide(profiles.filter { it.second.lowercase().contains(wordStart) })?.let { return it }
    return ProfileMatch.None
}

/** null means "widen to the next match rule"; a single candidate wins, several remain ambiguous. */
private fun decide(matches: List<Pair<String, String>>): ProfileMatch? = when (matches.size) {
    0 -> null
    1 -> ProfileMatch.Found(matches.single().first)
    else -> ProfileMatch.Ambiguous(matches)
}
