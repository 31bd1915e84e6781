/*
 * Helpers for decoding host reply values and comparing a selection snapshot's method id with a
 * host-reported one.
 */
@file:JvmName("ClusterTuneHostClientKt")

package com.torvovik.clustertune.root.host

import com.torvovik.clustertune.root.PrivilegedExecutionResolver

// -1 marks an absent value on the wire
fun decodeOptionalHostValue(value: Long): Long? = value.takeIf { it != -1L }

/**
 * A null methodId never matches, even if the snapshot's methodId is also null.
 */
fun PrivilegedExecutionResolver.SelectionSnapshot.matchesHostMethod(
    methodId: String?,
): Boolean = methodId != null && methodId == this.methodId
