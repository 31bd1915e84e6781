package com.torvovik.clustertune.ui

/** What the compact overlay asks to be done for the apps (package names) it passes along. */
sealed interface AppListAction {
    /** The app profile switch: while on, a picked profile is saved for the apps instead of applied. */
    data class SetAppProfileEnabled(val enabled: Boolean) : AppListAction

    /** Auto Tune holds [targetFps] while the apps are visible. */
    data class SetAutoTuneTarget(val targetFps: Int) : AppListAction

    /** The apps' assignments go, so the manual choice applies again. */
    data object ClearAssignment : AppListAction
}
