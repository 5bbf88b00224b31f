package io.github.prilador.dsucontroller

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

/**
 * Releases [window]'s keep-screen-on flag when the content leaves composition.
 */
class KeepScreenOnDisposable(private val window: Window) : DisposableEffectResult {
    /**
     * Clears only FLAG_KEEP_SCREEN_ON and leaves the window's other flags as they were.
     */
    override fun dispose() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
