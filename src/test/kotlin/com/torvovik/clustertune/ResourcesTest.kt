package com.torvovik.clustertune

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The packaged resources keep the ids of the committed R.java, the added strings included. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun committedIdsResolveToTheirStrings() {
        val resources = ApplicationProvider.getApplicationContext<Context>().resources
        assertEquals(0x7f100027, R.string.app_name)
        assertEquals("ClusterTune", resources.getString(0x7f100027))
        // Ids added to R.java by hand must name their own string, not another's.
        assertEquals("action_close", resources.getResourceEntryName(R.string.action_close))
        assertEquals("Close", resources.getString(R.string.action_close))
    }
}
