/*
 * Persists the control layout as a versioned JSON string in SharedPreferences. save writes through
 * encode, which always tags the data as version 2. load reads it back through decode, which
 * returns defaultLayout() if anything is missing, malformed, out of range or of an unknown
 * version, and converts version 1 data to the current shape.
 */
package io.github.prilador.dsucontroller

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object LayoutSettings {
    fun load(prefs: SharedPreferences): List<ControlPlacement> =
        decode(runCatching { prefs.getString("layout", null) }.getOrNull())

    internal fun decode(json: String?): List<ControlPlacement> {
        if (json.isNullOrBlank()) return defaultLayout()
        return try {
            val root = JSONObject(json)
            val version = root.getInt("version")
            require(version == 1 || version == 2)
            val array = root.getJSONArray("controls")
            val directionalIds = setOf("↑", "←", "→", "↓")
            // Version 1 stored four arrow entries where later versions store one Dpad, so it needs
            // three more entries: with 20 default controls, 23 are required.
            require(array.length() == defaultLayout().size + if (version == 1) 3 else 0)
            val parsed = List(array.length()) { index ->
                val item = array.getJSONObject(index)
                ControlPlacement(
                    id = item.getString("id"),
                    x = item.getDouble("x").toFloat(),
                    y = item.getDouble("y").toFloat(),
                    scale = item.getDouble("scale").toFloat(),
                    visible = item.getBoolean("visible")
                ).also {
                    // One entry outside these fixed ranges rejects the whole layout.
                    require(it.x in 0.04f..0.96f)
                    require(it.y in 0.08f..0.92f)
                    require(it.scale in 0.55f..1.8f)
                }
            }
            val expectedIds = defaultLayout().map { it.id }.let {
                if (version == 1) (it.toSet() - "Dpad") + directionalIds else it.toSet()
            }
            require(parsed.map { it.id }.toSet() == expectedIds)
            // Ids must be unique as well as matching the expected set.
            require(parsed.map { it.id }.distinct().size == parsed.size)
            // Version 1 stored four separate arrow buttons; merge them into a single D-pad control.
            if (version == 1) {
                // The merged D-pad takes the mean of the arrows' values, so arrow x values of 0.1,
                // 0.2, 0.3 and 0.2 give 0.2. It stays visible if any arrow was visible.
                val dpad = parsed.filter { it.id in directionalIds }.let { group ->
                    ControlPlacement(
                        id = "Dpad",
                        x = group.map { it.x }.average().toFloat(),
                        y = group.map { it.y }.average().toFloat(),
                        scale = group.map { it.scale }.average().toFloat(),
                        visible = group.any { it.visible }
                    )
                }
                (parsed.filterNot { it.id in directionalIds } + dpad).associateBy { it.id }.let { byId ->
                    defaultLayout().map { byId.getValue(it.id) }
                }
            } else parsed
        } catch (_: Throwable) { defaultLayout() }
    }

    fun save(prefs: SharedPreferences, layout: List<ControlPlacement>) =
        prefs.edit().putString("layout", encode(layout)).apply()

    internal fun encode(layout: List<ControlPlacement>): String {
        val array = JSONArray()
        layout.forEach {
            array.put(JSONObject()
                .put("id", it.id)
                .put("x", it.x)
                .put("y", it.y)
                .put("scale", it.scale)
                .put("visible", it.visible))
        }
        return JSONObject().put("version", 2).put("controls", array).toString()
    }
}
