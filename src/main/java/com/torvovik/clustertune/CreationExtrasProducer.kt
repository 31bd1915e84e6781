package com.torvovik.clustertune

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasProducer(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val activity: ComponentActivity,
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        // Use the activity's default extras when no producer is set or it yields none
        val overriddenExtras: CreationExtras? = extrasProducer?.invoke()
        // A non-null result from extrasProducer wins outright and is never merged with the
        // activity's default extras.
        if (overriddenExtras != null) {
            return overriddenExtras
        }
        return activity.defaultViewModelCreationExtras
    }
}
