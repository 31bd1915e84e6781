// Not a stand-in: starts the main app under Robolectric on the stand-in device and prints what
// its screens show (the README's start command). Not named *Test, so `mvn test` leaves it out.
package com.torvovik.clustertune.stubs

import android.app.Application
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.torvovik.clustertune.MainActivity
import com.torvovik.clustertune.ui.TunerScreenTestTags
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h1600dp")
class StartMainActivity {
    private val compose = createAndroidComposeRule<MainActivity>()

    // The device is installed before the activity's container first reads the host.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(
        TestRule { base, _ ->
            object : Statement() {
                override fun evaluate() {
                    StandInDevice.install(ApplicationProvider.getApplicationContext<Application>())
                    base.evaluate()
                }
            }
        },
    ).around(compose)

    @Test
    fun start() {
        compose.waitUntil(30_000) { compose.onAllNodesWithTag(TunerScreenTestTags.GPU_CARD).fetchSemanticsNodes().isNotEmpty() }
        show("Profiles")
        // The apps tab is left out: the stand-in has no apps, so it shows only its A to Z rail.
        listOf(TunerScreenTestTags.TAB_HISTORY to "History", TunerScreenTestTags.SETTINGS to "Settings")
            .forEach { (tag, title) ->
                compose.onAllNodesWithTag(tag)[0].performClick()
                compose.waitForIdle()
                show(title)
            }
    }

    /** One line a node that shows text or a description, with its state, in the screen's order. */
    private fun show(title: String) {
        println("===== $title =====")
        fun walk(node: SemanticsNode) {
            val config = node.config
            val shown = listOfNotNull(
                config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(", ")?.let { "($it)" },
                config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
                config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
                config.getOrNull(SemanticsProperties.ToggleableState)?.let { "<$it>" },
                config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.let { "<${it.current} of ${it.range}>" },
                "<selected>".takeIf { config.getOrNull(SemanticsProperties.Selected) == true },
            )
            if (shown.isNotEmpty()) println(shown.joinToString(" "))
            node.children.forEach(::walk)
        }
        walk(compose.onRoot().fetchSemanticsNode())
    }
}
