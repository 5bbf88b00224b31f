package io.github.prilador.dsucontroller

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Not a test: the README's start command. Starts MainActivity as the launcher would and prints
 * the texts and controls of its first screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("io.github.prilador.dsucontroller", MainActivity::class.java.name)
        ActivityScenario.launch<MainActivity>(launcher).use {
            println(rule.onRoot(useUnmergedTree = true).printToString(maxDepth = 20))
        }
    }
}
