/*
 * Returns state as it is, whatever value count holds.
 */
package com.torvovik.clustertune.data

internal suspend fun passThroughStorageState(count: Int, state: StorageState): StorageState = state
