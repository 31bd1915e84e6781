package com.torvovik.clustertune.apps

import com.torvovik.clustertune.stubs.StandInDevice
import com.torvovik.clustertune.stubs.StandInDeviceTree

/**
 * Shared by the app, sleep and boot tests: the CPU maximums of policy0/4/7 and the GPU maximum, as
 * the device's nodes hold them. A node the host is rewriting reads empty for a moment, so it is read again.
 */
internal fun StandInDevice.maximums() = (StandInDeviceTree.cpuPolicies.keys.map { StandInDeviceTree.policy(it) + "/scaling_max_freq" } +
    (StandInDeviceTree.GPU_DEVFREQ + "/max_freq")).map { path -> generateSequence { read(path) }.first(String::isNotEmpty) }
