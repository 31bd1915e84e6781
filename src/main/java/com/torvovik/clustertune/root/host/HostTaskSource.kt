/*
 * Declares a closeable source with a start call and a read call that returns app windows for an
 * owner user id; both calls declare reflection exceptions.
 */
package com.torvovik.clustertune.root.host

import java.lang.reflect.InvocationTargetException

interface HostTaskSource : AutoCloseable {
    @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
    fun start()

    @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
    fun read(ownerUser: Int): List<HostAppWindow>
}
