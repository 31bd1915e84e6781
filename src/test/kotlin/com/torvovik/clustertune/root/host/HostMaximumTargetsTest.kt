/*
 * Checks how resolveHostMaximumTargets turns an ApplyRequest into per-domain ceiling targets,
 * using small domain records built by hand instead of a device. A ceiling at the top of a domain's
 * table, or a request with resetToStock, becomes a reset whose target is the stock value and whose
 * stock targets list every value the kernel may settle on. For a GPU without a frequency table, a
 * stabilized stock ceiling above its selectable top can stand in as the reset value. Requests that
 * do not match the capabilities throw IllegalArgumentException.
 */
package com.torvovik.clustertune.root.host

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class HostMaximumTargetsTest {
    /**
     * The table's highest value, or stock when the table is empty, is passed just before the stock
     * value itself.
     */
    private fun cpu(table: List<Long>, stock: Long) =
        CpuDomain("policy0", listOf(0), "max", "min", null, null, emptyList(), table, emptyList(), table.maxOrNull() ?: stock, stock)

    /**
     * The same value is passed for both maximum arguments.
     */
    private fun gpu(table: List<Long>, max: Long) =
        GpuDomain("kgsl-3d0", "gpu/max_freq", null, null, null, emptyList(), table, max, max)

    @Test
    fun cpuCeilingAtTheTopOrResetGoesBackToStock() {
        // Stock below the table's top: the kernel may settle on either.
        val capabilities = HostCapabilities(listOf(cpu(listOf(300000, 1000000, 2000000), 1800000), cpu(listOf(500000, 900000), -1)), null)

        // 1000000 and 500000 are below both tops, so they are written as asked with no reset.
        val plain = resolveHostMaximumTargets(capabilities, ApplyRequest(listOf(1000000, 500000)))
        assertEquals(listOf(false, false), plain.cpuResets)
        assertEquals(listOf(1000000L, 500000L), plain.cpuTargets)
        assertEquals(listOf(1000000L, 500000L), plain.cpuImmediateMax)

        // Both requests hit their table top, so both become resets: the first targets stock
        // 1800000 and accepts 1800000 or 2000000, while the second, with stock -1, targets its top
        // 900000 and accepts only that.
        val top = resolveHostMaximumTargets(capabilities, ApplyRequest(listOf(2000000, 900000)))
        assertEquals(listOf(true, true), top.cpuResets)
        assertEquals(listOf(listOf(1800000L, 2000000L), listOf(900000L)), top.cpuStockTargets)
        assertEquals(listOf(1800000L, 900000L), top.cpuTargets)
        assertEquals(listOf(1800000L, 900000L), top.cpuImmediateMax)

        // resetToStock disregards the requested ceilings and yields exactly the result for top
        // ceilings.
        val reset = resolveHostMaximumTargets(capabilities, ApplyRequest(listOf(1000000, 500000), resetToStock = true))
        assertEquals(top, reset)

        // One ceiling for two CPU domains throws, and so does a GPU ceiling when the capabilities
        // list no GPU.
        assertThrows(IllegalArgumentException::class.java) { resolveHostMaximumTargets(capabilities, ApplyRequest(listOf(1000000))) }
        assertThrows(IllegalArgumentException::class.java) {
            resolveHostMaximumTargets(capabilities, ApplyRequest(listOf(1000000, 500000), gpuMax = 600))
        }
    }

    @Test
    fun stabilizedGpuCeilingAppliesOnlyToTablelessGpus() {
        // The GPU has no frequency table, and 600,000,000 is its selectable top.
        val tableless = HostCapabilities(emptyList(), gpu(emptyList(), 600_000_000))
        fun resolve(capabilities: HostCapabilities, target: Long, stabilized: Long?, identity: Boolean = true) =
            resolveHostMaximumTargets(
                capabilities,
                ApplyRequest(
                    emptyList(),
                    gpuMax = target,
                    stabilizedStockCeiling = stabilized,
                    gpuId = "kgsl-3d0".takeIf { identity },
                    gpuMaxPath = "gpu/max_freq".takeIf { identity },
                ),
            )

        // Reaching the stabilized ceiling is a reset that accepts it, stock or the selectable top.
        val reset = resolve(tableless, 800_000_000, 800_000_000)
        assertEquals(true, reset.gpuResetToStock)
        assertEquals(800_000_000L, reset.gpuTarget)
        assertEquals(listOf(800_000_000L, 600_000_000L), reset.gpuStockTargets)

        // Above the selectable top but below the stabilized ceiling: written as asked.
        val between = resolve(tableless, 700_000_000, 800_000_000)
        assertEquals(false, between.gpuResetToStock)
        assertEquals(700_000_000L, between.gpuTarget)
        assertEquals(listOf(700_000_000L), between.gpuStockTargets)

        // A stabilized ceiling below the selectable top is ignored: a request between the two is written as asked.
        assertEquals(600_000_000L, resolve(tableless, 600_000_000, 500_000_000).gpuTarget)
        val underTop = resolve(tableless, 550_000_000, 500_000_000)
        assertEquals(false, underTop.gpuResetToStock)
        assertEquals(listOf(550_000_000L), underTop.gpuStockTargets)

        // A GPU with a table ignores it.
        val tabled = resolve(HostCapabilities(emptyList(), gpu(listOf(300_000_000, 600_000_000), 600_000_000)), 600_000_000, 800_000_000)
        // The result drops the stabilized ceiling and keeps 600,000,000 as the only target.
        assertNull(tabled.stabilizedStockCeiling)
        assertEquals(600_000_000L, tabled.gpuTarget)
        assertEquals(listOf(600_000_000L), tabled.gpuStockTargets)

        // Without the GPU id and max path a stabilized ceiling is refused, and a stabilized
        // ceiling of 5,000,000,000 is refused as well.
        assertThrows(IllegalArgumentException::class.java) { resolve(tableless, 800_000_000, 800_000_000, identity = false) }
        assertThrows(IllegalArgumentException::class.java) { resolve(tableless, 800_000_000, 5_000_000_000) }
    }
}
