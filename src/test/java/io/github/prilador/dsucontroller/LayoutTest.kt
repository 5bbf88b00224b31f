/*
 * Checks LayoutSettings decoding, its fallbacks and the presets. The json helper writes saved
 * layouts by hand with any version and any values, so the tests can build old-format and broken
 * input that encode would never produce.
 */
package io.github.prilador.dsucontroller

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LayoutTest {
    /**
     * Mirrors the saved shape: a version number and an array of id, x, y, scale and visible.
     */
    private fun json(version: Int, controls: List<ControlPlacement>) = JSONObject().put("version", version).put(
        "controls",
        JSONArray(controls.map { JSONObject().put("id", it.id).put("x", it.x).put("y", it.y).put("scale", it.scale).put("visible", it.visible) }),
    ).toString()

    /**
     * Version 1 stored four separate arrow controls; the test expects one Dpad in their place, in
     * default order, at x 0.3, y 0.7 and scale 1.2, and visible although only the right arrow was.
     */
    @Test fun versionOneArrowsBecomeOneDpad() {
        val arrows = listOf("↑" to 0.3f, "←" to 0.2f, "→" to 0.4f, "↓" to 0.3f).map { (id, x) -> ControlPlacement(id, x, 0.7f, 1.2f, id == "→") }
        val layout = LayoutSettings.decode(json(1, defaultLayout().filter { it.id != "Dpad" } + arrows))
        assertEquals(defaultLayout().map { it.id }, layout.map { it.id })
        assertEquals(ControlPlacement("Dpad", 0.3f, 0.7f, 1.2f, true), layout.first { it.id == "Dpad" })
    }

    /**
     * A valid layout round-trips unchanged, while bad JSON, version 3, a missing control, x 0.97,
     * y 0.05, scale 2 or duplicate ids each fall back to the default layout.
     */
    @Test fun savedLayoutLoadsAndBrokenOnesFallBack() {
        val moved = defaultLayout().map { if (it.id == "A") it.copy(x = 0.9f, scale = 1.5f, visible = false) else it }
        assertEquals(moved, LayoutSettings.decode(LayoutSettings.encode(moved)))
        for (broken in listOf("{", json(3, moved), json(2, moved.drop(1)), json(2, moved.map { it.copy(x = 0.97f) }),
            json(2, moved.map { it.copy(y = 0.05f) }), json(2, moved.map { it.copy(scale = 2f) }), json(2, moved.map { it.copy(id = "A") }))) {
            // The broken input is the assert message, so a failure names the case.
            assertEquals(broken, defaultLayout(), LayoutSettings.decode(broken))
        }
    }

    /**
     * Each preset shows a fixed set of ids, CUSTOM passes its list through, and fromName matches
     * exact names only.
     */
    @Test fun presetsShowTheirSetsAndUnknownNamesMeanCustom() {
        fun shown(preset: LayoutPreset) = preset.layout(emptyList()).filter { it.visible }.map { it.id }.toSet()
        assertEquals(defaultLayout().map { it.id }.toSet(), shown(LayoutPreset.STANDARD))
        assertEquals(defaultLayout().map { it.id }.toSet() - setOf("L3", "R3", "Share", "Home"), shown(LayoutPreset.COMPACT))
        assertEquals(setOf("LS", "Dpad", "L1", "L2", "L3", "Start", "Home"), shown(LayoutPreset.LEFT))
        assertEquals(setOf("RS", "A", "B", "X", "Y", "R1", "R2", "R3", "Start", "Home"), shown(LayoutPreset.RIGHT))
        val custom = defaultLayout().take(3)
        assertEquals(custom, LayoutPreset.CUSTOM.layout(custom))
        assertEquals(LayoutPreset.LEFT, LayoutPreset.fromName("LEFT"))
        assertEquals(LayoutPreset.CUSTOM, LayoutPreset.fromName(null))
        assertEquals(LayoutPreset.CUSTOM, LayoutPreset.fromName("left"))
    }
}
