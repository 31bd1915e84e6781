/*
 * Exception with a default message, catchable anywhere an IllegalStateException is.
 */
package com.torvovik.clustertune.autotune

class AdaptiveTuneSupersededException(
    message: String = "Auto Tune was superseded",
) : IllegalStateException(message)
