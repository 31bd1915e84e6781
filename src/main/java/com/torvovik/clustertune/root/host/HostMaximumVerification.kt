/*
 * Reads a host file's numeric value and checks that it is one of the targets and that the file's
 * permission mode still equals mode, throwing IllegalStateException otherwise; with a minimum
 * path, it first re-reads every 10 ms.
 */
package com.torvovik.clustertune.root.host

internal fun verifySettledHostMaximum(
    fs: HostFilesystem,
    id: String,
    path: String,
    targets: List<Long>,
    mode: Int,
    minimumPath: String?,
    nowNanos: () -> Long = System::nanoTime,
    waitMillis: (Long) -> Unit = Thread::sleep,
): Long {
    val start = nowNanos()
    var actual = fs.read(path)?.toLongOrNull()
    var minimum: Long? = null
    if (minimumPath != null) {
        while (actual !in targets && fs.mode(path) == mode) {
            minimum = fs.read(minimumPath)?.toLongOrNull()
            // The window is 2000 ms if the minimum exceeds the largest target, else 40 ms; e.g.
            // targets [1000, 1200] with minimum 1500 allow up to 2 s.
            val window = if (minimum != null && minimum > targets.max()) 2_000L else 40L
            if ((nowNanos() - start) / 1_000_000L >= window) break
            waitMillis(10L)
            actual = fs.read(path)?.toLongOrNull()
        }
    }
    check(actual != null && actual in targets) {
        "verification failed for $id: expected=${targets.joinToString("/")} actual=$actual minimum=$minimum"
    }
    val modeAfter = fs.mode(path)
    check(modeAfter == mode) {
        "permission verification failed for $id: expected=$mode actual=$modeAfter"
    }
    return actual
}
