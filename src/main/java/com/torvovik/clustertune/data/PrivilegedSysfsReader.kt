/*
 * Abstracts reading the contents at a given path as a single String.
 */
package com.torvovik.clustertune.data

interface PrivilegedSysfsReader {
    fun readText(path: String): String
}
