package io.github.prilador.dsucontroller

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Restores the system bars when the host content leaves composition.
 */
class SystemBarsDisposable(private val bars: WindowInsetsControllerCompat) : DisposableEffectResult {
    /**
     * systemBars() covers the status and navigation bars, so both are shown again whichever of
     * them was hidden.
     */
    override fun dispose() {
        bars.show(WindowInsetsCompat.Type.systemBars())
    }
}
