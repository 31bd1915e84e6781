/*
 * Three termination values separating a stop, a failure and supersession.
 */
package com.torvovik.clustertune.autotune

enum class AdaptiveTuneTermination {
    STOPPED,
    FAILED,
    SUPERSEDED,
}
