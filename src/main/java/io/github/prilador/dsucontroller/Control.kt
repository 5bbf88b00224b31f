package io.github.prilador.dsucontroller

import io.github.prilador.dsucontroller.core.PadButton

/** One control at a normalized position, optionally bound to a pad button. */
data class Control(val id: String, val x: Float, val y: Float, val button: PadButton? = null)
