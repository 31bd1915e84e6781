/*
 * Abstracts listing the children of a directory whose names begin with a given prefix.
 */
package com.torvovik.clustertune.data

interface PrivilegedSysfsLister {
    fun listChildrenWithPrefix(
        directoryPath: String,
        prefix: String,
    ): List<String>
}
