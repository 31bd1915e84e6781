/*
 * Rows of a sectioned app list, each a section header or an app.
 */
package com.torvovik.clustertune.ui

import com.torvovik.clustertune.model.InstalledAppInfo

sealed interface AppListItem {
    val key: String

    data class Header(val section: AppListSection) : AppListItem {
        override val key: String = "header-${section.key}"
    }

    data class App(
        val sectionKey: String,
        val app: InstalledAppInfo,
    ) : AppListItem {
        /**
         * sectionKey keeps the key unique when one package appears in several sections.
         */
        override val key: String = "app-$sectionKey-${app.packageName}"
    }
}
