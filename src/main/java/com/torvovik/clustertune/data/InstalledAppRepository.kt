package com.torvovik.clustertune.data

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import com.torvovik.clustertune.model.InstalledAppInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The apps a profile can be assigned to: those with a launcher entry, this app left out. */
class InstalledAppRepository(context: Context) {
    private val appContext = context.applicationContext
    private val packageManager = appContext.packageManager

    /** Labelled, without icons (see [loadIcon]), by label with case ignored, then by package. */
    suspend fun loadInstalledApps(): List<InstalledAppInfo> = withContext(Dispatchers.IO) {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        packageManager.queryIntentActivities(launcher, 0)
            .map { it.activityInfo.applicationInfo }
            .distinctBy { it.packageName }
            .filter { it.packageName != appContext.packageName }
            .map { InstalledAppInfo(it.packageName, it.loadLabel(packageManager).toString()) }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER, InstalledAppInfo::label).thenBy { it.packageName })
    }

    /** Null when the package is not installed. */
    fun loadIcon(packageName: String): Drawable? =
        runCatching { packageManager.getApplicationIcon(packageName) }.getOrNull()
}
