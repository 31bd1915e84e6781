/*
 * Serializes the host's apply requests, capabilities, state, telemetry, session requests and
 * session snapshots to and from an Android Parcel. Each write method is paired with a read method
 * that must consume exactly the same fields in the same order: a Parcel carries no field names, so
 * one misplaced read shifts every value after it. Optional values are marked in-band: absent longs
 * and ints go out as -1, absent doubles as NaN, and optional objects are preceded by a 0 or 1
 * presence int. Nested blocks, such as telemetry inside snapshots or a baseline request inside an
 * auto request, are written by calling the inner writer at the same position where the reader
 * calls the inner reader.
 */
package com.torvovik.clustertune.root.host

import android.os.Parcel

/**
 * The parcel layout of the host's requests and replies; each write has its read beside it, in the
 * same field order. Absent numbers travel as -1.
 */
internal object HostWire {
    /**
     * cpuMin entries may be null and each one goes out as -1, while cpuMax is written as it is;
     * the two booleans travel as 1 or 0.
     */
    fun writeRequest(parcel: Parcel, request: ApplyRequest) {
        parcel.writeLongArray(request.cpuMax.toLongArray())
        parcel.writeLong(request.gpuMax ?: -1L)
        parcel.writeLongArray(request.cpuMin.map { it ?: -1L }.toLongArray())
        parcel.writeStringList(request.cpuGovernors)
        parcel.writeString(request.gpuGovernor)
        parcel.writeInt(if (request.resetToStock) 1 else 0)
        parcel.writeInt(if (request.maximumsOnly) 1 else 0)
        parcel.writeLong(request.stabilizedStockCeiling ?: -1L)
        parcel.writeString(request.gpuId)
        parcel.writeString(request.gpuMaxPath)
    }

    /**
     * Reads in the order writeRequest writes. requireNotNull throws IllegalArgumentException when
     * an array or list comes back null. A boolean is true only for exactly 1. The -1 placeholders
     * are handed to decodeOptionalHostValue.
     */
    fun readRequest(parcel: Parcel) = ApplyRequest(
        cpuMax = requireNotNull(parcel.createLongArray()).toList(),
        gpuMax = decodeOptionalHostValue(parcel.readLong()),
        cpuMin = requireNotNull(parcel.createLongArray()).map(::decodeOptionalHostValue),
        cpuGovernors = requireNotNull(parcel.createStringArrayList()),
        gpuGovernor = parcel.readString(),
        resetToStock = parcel.readInt() == 1,
        maximumsOnly = parcel.readInt() == 1,
        stabilizedStockCeiling = decodeOptionalHostValue(parcel.readLong()),
        gpuId = parcel.readString(),
        gpuMaxPath = parcel.readString(),
    )

    /**
     * The domain count goes first so the reader knows how many fixed-shape CPU blocks follow;
     * nullable paths such as curPath and governorPath are written as null strings.
     */
    fun writeCapabilities(parcel: Parcel, capabilities: HostCapabilities) {
        parcel.writeInt(capabilities.cpus.size)
        capabilities.cpus.forEach { cpu ->
            parcel.writeString(cpu.id)
            parcel.writeIntArray(cpu.cpus.toIntArray())
            parcel.writeString(cpu.maxPath)
            parcel.writeString(cpu.minPath)
            parcel.writeString(cpu.curPath)
            parcel.writeString(cpu.governorPath)
            parcel.writeStringList(cpu.availableGovernors)
            parcel.writeLongArray(cpu.supportedFrequencies.toLongArray())
            parcel.writeLongArray(cpu.minimumCandidates.toLongArray())
            parcel.writeLong(cpu.selectableMax)
            parcel.writeLong(cpu.stockMax)
        }
        val gpu = capabilities.gpu
        // A presence flag comes first, and the GPU block follows only when there is a GPU; with
        // none, this object's data ends after the 0.
        parcel.writeInt(if (gpu == null) 0 else 1)
        if (gpu == null) return
        parcel.writeString(gpu.id)
        parcel.writeString(gpu.maxPath)
        parcel.writeString(gpu.minPath)
        parcel.writeString(gpu.curPath)
        parcel.writeString(gpu.governorPath)
        parcel.writeStringList(gpu.availableGovernors)
        parcel.writeLongArray(gpu.supportedFrequencies.toLongArray())
        parcel.writeLong(gpu.selectableMax)
        parcel.writeLong(gpu.stockMax)
    }

    fun readCapabilities(parcel: Parcel): HostCapabilities {
        val count = parcel.readInt()
        // The count drives the loop below, so a value outside 0..64 throws before any domain is
        // read, as a stray int from a misaligned parcel would; capabilities with more than 64
        // domains therefore cannot be read back.
        require(count in 0..64) { "invalid CPU domain count" }
        val cpus = List(count) {
            CpuDomain(
                id = requireNotNull(parcel.readString()),
                cpus = requireNotNull(parcel.createIntArray()).toList(),
                maxPath = requireNotNull(parcel.readString()),
                minPath = requireNotNull(parcel.readString()),
                curPath = parcel.readString(),
                governorPath = parcel.readString(),
                availableGovernors = requireNotNull(parcel.createStringArrayList()),
                supportedFrequencies = requireNotNull(parcel.createLongArray()).toList(),
                minimumCandidates = requireNotNull(parcel.createLongArray()).toList(),
                selectableMax = parcel.readLong(),
                stockMax = parcel.readLong(),
            )
        }
        // A 0 flag means no GPU block follows; any other value reads the block.
        val gpu = if (parcel.readInt() == 0) null else GpuDomain(
            id = requireNotNull(parcel.readString()),
            maxPath = requireNotNull(parcel.readString()),
            minPath = parcel.readString(),
            curPath = parcel.readString(),
            governorPath = parcel.readString(),
            availableGovernors = requireNotNull(parcel.createStringArrayList()),
            supportedFrequencies = requireNotNull(parcel.createLongArray()).toList(),
            selectableMax = parcel.readLong(),
            stockMax = parcel.readLong(),
        )
        return HostCapabilities(cpus, gpu)
    }

    /**
     * CPU lists are written as they are, so an unreadable -1 stays -1 on both sides; only the GPU
     * numbers turn null into -1.
     */
    fun writeState(parcel: Parcel, state: HostState) {
        parcel.writeLongArray(state.cpuMax.toLongArray())
        parcel.writeLongArray(state.cpuMin.toLongArray())
        parcel.writeLongArray(state.cpuCur.toLongArray())
        parcel.writeLong(state.gpuMax ?: -1L)
        parcel.writeLong(state.gpuMin ?: -1L)
        parcel.writeLong(state.gpuCur ?: -1L)
        parcel.writeStringList(state.cpuGovernors)
        parcel.writeString(state.gpuGovernor)
    }

    /**
     * The CPU arrays are not decoded, which keeps their -1 entries as the HostState convention
     * expects; only the GPU longs go through decodeOptionalHostValue.
     */
    fun readState(parcel: Parcel) = HostState(
        cpuMax = requireNotNull(parcel.createLongArray()).toList(),
        cpuMin = requireNotNull(parcel.createLongArray()).toList(),
        cpuCur = requireNotNull(parcel.createLongArray()).toList(),
        gpuMax = decodeOptionalHostValue(parcel.readLong()),
        gpuMin = decodeOptionalHostValue(parcel.readLong()),
        gpuCur = decodeOptionalHostValue(parcel.readLong()),
        cpuGovernors = requireNotNull(parcel.createStringArrayList()),
        gpuGovernor = parcel.readString(),
    )

    fun writeTelemetry(parcel: Parcel, telemetry: HostAutoTelemetry?) {
        // With a 0 flag nothing else is written, and readTelemetry returns null after reading only
        // that int.
        parcel.writeInt(if (telemetry == null) 0 else 1)
        if (telemetry == null) return
        parcel.writeLong(telemetry.sequence)
        parcel.writeLong(telemetry.timestampNanos)
        // NaN stands for an absent ratio or rate.
        parcel.writeDouble(telemetry.framesPerSecond ?: Double.NaN)
        parcel.writeDouble(telemetry.p95FrameTimeMillis ?: Double.NaN)
        parcel.writeDouble(telemetry.slowFrameRatio ?: Double.NaN)
        parcel.writeInt(if (telemetry.framesStale) 1 else 0)
        // -1 marks an absent percentage. The reader keeps only values of 0 and up, so any negative
        // value comes back as null.
        parcel.writeInt(telemetry.cpuLoadPercent ?: -1)
        parcel.writeInt(telemetry.gpuBusyPercent ?: -1)
        parcel.writeString(telemetry.message)
    }

    /**
     * The doubles come back as null when they are NaN, matching the NaN written for absent values.
     */
    fun readTelemetry(parcel: Parcel): HostAutoTelemetry? = if (parcel.readInt() == 0) null else HostAutoTelemetry(
        sequence = parcel.readLong(),
        timestampNanos = parcel.readLong(),
        framesPerSecond = parcel.readDouble().takeUnless(Double::isNaN),
        p95FrameTimeMillis = parcel.readDouble().takeUnless(Double::isNaN),
        slowFrameRatio = parcel.readDouble().takeUnless(Double::isNaN),
        framesStale = parcel.readInt() == 1,
        cpuLoadPercent = parcel.readInt().takeIf { it >= 0 },
        gpuBusyPercent = parcel.readInt().takeIf { it >= 0 },
        message = parcel.readString(),
    )

    fun writeTelemetrySnapshot(parcel: Parcel, snapshot: HostTelemetrySessionSnapshot) {
        parcel.writeString(snapshot.sessionId)
        parcel.writeLong(snapshot.hostEpoch)
        // The status travels as its ordinal, so both sides depend on the declaration order of
        // HostTelemetrySessionStatus; an index past its entries throws when read.
        parcel.writeInt(snapshot.status.ordinal)
        parcel.writeInt(snapshot.targetFps)
        // The telemetry block sits between targetFps and message and carries its own presence
        // flag, so readTelemetrySnapshot must call readTelemetry at the same point.
        writeTelemetry(parcel, snapshot.telemetry)
        parcel.writeString(snapshot.message)
    }

    fun readTelemetrySnapshot(parcel: Parcel) = HostTelemetrySessionSnapshot(
        sessionId = parcel.readString(),
        hostEpoch = parcel.readLong(),
        status = HostTelemetrySessionStatus.entries[parcel.readInt()],
        targetFps = parcel.readInt(),
        telemetry = readTelemetry(parcel),
        message = parcel.readString(),
    )

    fun writeAutoSnapshot(parcel: Parcel, snapshot: HostAutoSessionSnapshot) {
        parcel.writeString(snapshot.sessionId)
        parcel.writeLong(snapshot.hostEpoch)
        parcel.writeInt(snapshot.status.ordinal)
        parcel.writeString(snapshot.packageName)
        parcel.writeInt(snapshot.targetFps)
        // One int holds three states: -1 means no capabilities, and 0 or 1 is the frameMetrics
        // flag. For example, null writes -1 and reads back as null; frameMetrics true writes 1 and
        // reads back as HostAutoCapabilities(frameMetrics = true).
        parcel.writeInt(snapshot.capabilities?.let { if (it.frameMetrics) 1 else 0 } ?: -1)
        writeTelemetry(parcel, snapshot.telemetry)
        parcel.writeInt(if (snapshot.restoreComplete) 1 else 0)
        parcel.writeString(snapshot.message)
    }

    fun readAutoSnapshot(parcel: Parcel) = HostAutoSessionSnapshot(
        sessionId = parcel.readString(),
        hostEpoch = parcel.readLong(),
        status = HostTelemetrySessionStatus.entries[parcel.readInt()],
        packageName = parcel.readString(),
        targetFps = parcel.readInt(),
        capabilities = parcel.readInt().takeIf { it >= 0 }?.let { HostAutoCapabilities(frameMetrics = it == 1) },
        telemetry = readTelemetry(parcel),
        restoreComplete = parcel.readInt() == 1,
        message = parcel.readString(),
    )

    fun writeTelemetryRequest(parcel: Parcel, request: TelemetrySessionRequest) {
        parcel.writeString(request.packageName)
        parcel.writeInt(request.targetFps)
        parcel.writeLong(request.heartbeatTimeoutMs)
    }

    /**
     * The constructor arguments are positional, so their order must match what
     * writeTelemetryRequest writes: packageName, then targetFps, then heartbeatTimeoutMs.
     */
    fun readTelemetryRequest(parcel: Parcel) = TelemetrySessionRequest(parcel.readString(), parcel.readInt(), parcel.readLong())

    fun writeAutoRequest(parcel: Parcel, request: AutoSessionRequest) {
        parcel.writeString(request.packageName)
        parcel.writeInt(request.targetFps)
        parcel.writeLong(request.heartbeatTimeoutMs)
        // When there is a baseline, a full request follows its flag inline, and readAutoRequest
        // reads it back with readRequest at the same point.
        parcel.writeInt(if (request.baseline == null) 0 else 1)
        request.baseline?.let { writeRequest(parcel, it) }
    }

    fun readAutoRequest(parcel: Parcel) = AutoSessionRequest(
        packageName = requireNotNull(parcel.readString()),
        targetFps = parcel.readInt(),
        heartbeatTimeoutMs = parcel.readLong(),
        baseline = if (parcel.readInt() == 0) null else readRequest(parcel),
    )
}
