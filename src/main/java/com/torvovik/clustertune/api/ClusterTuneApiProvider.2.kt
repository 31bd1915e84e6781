package com.torvovik.clustertune.api

import android.os.Bundle

internal fun ExternalApiResponse.toBundle(): Bundle =
    Bundle().apply {
        putInt("api_version", 1)
        putBoolean("ok", ok)
        putString("code", code)
        // Message is capped at 1000 characters and left out when null.
        message?.let { putString("message", it.take(1000)) }
        putString("data", data.toString())
    }
