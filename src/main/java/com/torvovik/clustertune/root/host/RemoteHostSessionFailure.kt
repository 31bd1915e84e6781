/*
 * Exception carrying a request code and an indeterminate flag; it extends IllegalStateException,
 * so handlers for that type also catch it.
 */
package com.torvovik.clustertune.root.host

class RemoteHostSessionFailure(
    val requestCode: Int,
    val indeterminate: Boolean,
    message: String,
) : IllegalStateException(message)
