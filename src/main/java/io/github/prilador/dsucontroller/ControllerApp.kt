/*
 * Hosts the whole app UI as one composable that switches between four pages on a remembered
 * string, "pad", "settings", "receiver" and "editor", and wires them to a shared DsuServer. The
 * pad page turns touches into ControllerState values written into server.input, and the server's
 * sender loop streams them to subscribed PCs. Settings are held in Compose state and written
 * straight back to SharedPreferences on each change. The layout editor edits a draft copy of the
 * placements, which replaces the custom layout and selects the CUSTOM preset only on Save. The
 * top-level helpers below hold the logic behind the page's buttons: starting, stopping and
 * announcing the server, and page changes that also reset the sent input.
 */
package io.github.prilador.dsucontroller

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.view.HapticFeedbackConstants
import android.view.Window
import android.view.WindowManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import io.github.prilador.dsucontroller.core.ControllerState
import io.github.prilador.dsucontroller.core.DsuServer
import io.github.prilador.dsucontroller.core.PadButton
import io.github.prilador.dsucontroller.core.ServerStatus
import java.net.InetSocketAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * Highlight colour handed to both the playing and the editing Gamepad.
 */
private val accent = Color(0xFF4FC3F7)

/** The app's pages: the gamepad, Settings, the receiver setup page and the layout editor. */
@Composable
fun ControllerApp(
    prefs: SharedPreferences,
    server: DsuServer,
    window: Window,
    addresses: () -> String,
    inputFocused: Boolean,
    start: (Int) -> Unit,
) {
    // Passed to OpenLinkAction so receiver-page links can start an activity.
    val context = LocalContext.current
    // The host view, used only to play the haptic tick when a button is newly pressed.
    val view = LocalView.current
    // Recomposes every page whenever the server publishes a new ServerStatus, so the running flag,
    // message and counters stay current.
    val status = server.status.collectAsState()
    // Current page as a plain string; the when below is the only reader, so any other value shows
    // an empty surface.
    val page = remember { mutableStateOf("pad") }
    // Read once per composition lifetime; per LayoutTest, a missing or unrecognised saved name
    // (including a wrong case) gives CUSTOM.
    val preset = remember { mutableStateOf(LayoutPreset.fromName(prefs.getString("preset", null))) }
    val custom = remember { mutableStateOf(LayoutSettings.load(prefs)) }
    // Working copy for the editor, so moves and resizes do not reach the pad until Save copies it
    // into custom.
    val draft = remember { mutableStateOf(custom.value) }
    // An empty id means no control is selected; the editor's lookup then finds nothing and shows
    // its hint.
    val selected = remember { mutableStateOf("") }
    val addressText = remember { mutableStateOf(addresses()) }
    // A one-slot array used as a mutable box: writes inside onState survive recomposition without
    // triggering one, as a state object would.
    val previousButtons = remember { arrayOf(emptySet<PadButton>()) }
    // Kept as text so the field can be empty or half-typed; 26760 is used when no port was saved.
    var port by remember { mutableStateOf(prefs.getInt("port", 26760).toString()) }
    // Null for empty text or anything outside 1..65535, for example "0" or "70000"; null disables
    // starting and marks the field as an error.
    val validPort = port.toIntOrNull()?.takeIf { it in 1..65535 }
    // Stored as a fraction: 0.1 is shown below as "10%".
    var deadZone by remember { mutableStateOf(prefs.getFloat("dead_zone", 0.1f)) }
    var opacity by remember { mutableStateOf(prefs.getFloat("opacity", 1f)) }
    var diagonals by remember { mutableStateOf(prefs.getBoolean("diagonals", true)) }
    var stickyDpad by remember { mutableStateOf(prefs.getBoolean("sticky_dpad", true)) }
    var floatingSticks by remember { mutableStateOf(prefs.getBoolean("floating_sticks", false)) }
    // These actions are rebuilt on every recomposition, so they always capture the current
    // validPort.
    val ensure = EnsureServerAction(server, validPort, prefs, addresses, start, addressText)
    val toggle = ToggleServerAction(server, validPort, status, prefs, addresses, start, addressText)
    val announceTo = AnnounceAction(server)

    MaterialTheme(colorScheme = darkColorScheme()) {
        Surface(Modifier.fillMaxSize()) {
            when (page.value) {
                "pad" -> Box(Modifier.fillMaxSize()) {
                    // Keyed on the window, so the effect runs when the pad page enters
                    // composition, and its returned disposable runs when the page leaves or the
                    // window changes.
                    DisposableEffect(window) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        KeepScreenOnDisposable(window)
                    }
                    DisposableEffect(window) {
                        // Hides the status and navigation bars while the pad is shown; a swipe
                        // brings them back only for a moment.
                        val bars = WindowCompat.getInsetsController(window, window.decorView)
                        bars.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                        bars.hide(WindowInsetsCompat.Type.systemBars())
                        SystemBarsDisposable(bars)
                    }
                    // Playing mode: no selection and no-op edit callbacks; the layout comes from
                    // the chosen preset, and CUSTOM returns the saved custom list.
                    Gamepad(
                        Modifier.fillMaxSize(), inputFocused, deadZone, preset.value.layout(custom.value), accent,
                        editing = false, selected = null, onSelect = {}, onMove = { _, _, _ -> },
                        onState = { state ->
                            server.input.set(state)
                            if (!previousButtons[0].containsAll(state.buttons)) {
                                // Ticks only when the new set holds a button the previous one
                                // lacked: {A} then {A, B} ticks, while {A, B} then {A} does not.
                                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                            }
                            previousButtons[0] = state.buttons
                        },
                        diagonals = diagonals, stickyDpad = stickyDpad, floatingSticks = floatingSticks, opacity = opacity,
                    )
                    // The settings button is an empty 40 dp box that draws its own symbol; the
                    // semantics label gives it a name for accessibility.
                    Box(
                        Modifier.align(Alignment.TopCenter).padding(top = 8.dp).size(40.dp)
                            .semantics { contentDescription = "Settings" }
                            .clickable(onClick = GoSettingsAction(server, previousButtons, addresses, addressText, page))
                            .drawBehind { drawControlSymbol("Settings", center, size.minDimension / 2, Color(0xFFB3C2D1)) },
                    )
                }
                "settings" -> Column(
                    Modifier.safeDrawingPadding().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    TextButton(onClick = { page.value = "pad" }) { Text("Back to pad") }
                    Text("Connection", style = MaterialTheme.typography.headlineSmall)
                    // Compact form of the card that also appears on the receiver page.
                    ManagerQrCard(prefs, status.value, compact = true, onEnsureServer = ensure, onAnnounce = announceTo)
                    OutlinedTextField(
                        value = port,
                        onValueChange = { value -> if (value.length <= 5 && value.all { it in '0'..'9' }) port = value },
                        label = { Text("UDP port") },
                        singleLine = true,
                        isError = validPort == null,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Stays enabled while running, even with an invalid port, so the server
                        // can always be stopped.
                        Button(onClick = toggle, enabled = validPort != null || status.value.running) {
                            Text(if (status.value.running) "Stop server" else "Start server")
                        }
                        Text(status.value.message)
                    }
                    OutlinedButton(onClick = { page.value = "receiver" }) { Text("Receiver setup") }
                    Text("Layout", style = MaterialTheme.typography.headlineSmall)
                    // One selectable row per preset; choosing one also saves its enum name, the
                    // form fromName reads back.
                    LayoutPreset.entries.forEach { entry ->
                        Row(
                            Modifier.fillMaxWidth().selectable(preset.value == entry, onClick = {
                                preset.value = entry
                                prefs.edit().putString("preset", entry.name).apply()
                            }),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The radio button has no handler of its own, so taps anywhere on the
                            // row go through the row's selectable.
                            RadioButton(selected = preset.value == entry, onClick = null)
                            Column(Modifier.padding(start = 8.dp)) {
                                Text(entry.title)
                                Text(entry.description, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                    // Clears the streamed input and seeds the draft from the currently shown
                    // layout before opening the editor.
                    Button(onClick = EditLayoutAction(server, preset, custom, draft, selected, page)) { Text("Edit layout") }
                    Text("Controls", style = MaterialTheme.typography.headlineSmall)
                    // Truncates toward zero rather than rounding.
                    Text("Dead zone: ${(deadZone * 100).toInt()}%")
                    // Each slider change is saved at once; apply writes in the background, so
                    // dragging does not block the UI thread.
                    Slider(deadZone, { deadZone = it; prefs.edit().putFloat("dead_zone", it).apply() }, valueRange = 0f..0.4f)
                    Text("Opacity: ${(opacity * 100).toInt()}%")
                    Slider(opacity, { opacity = it; prefs.edit().putFloat("opacity", it).apply() }, valueRange = 0.2f..1f)
                    SettingSwitch("Eight-way D-pad", diagonals) { diagonals = it; prefs.edit().putBoolean("diagonals", it).apply() }
                    SettingSwitch("Sticky D-pad", stickyDpad) { stickyDpad = it; prefs.edit().putBoolean("sticky_dpad", it).apply() }
                    SettingSwitch("Floating sticks", floatingSticks) { floatingSticks = it; prefs.edit().putBoolean("floating_sticks", it).apply() }
                }
                "receiver" -> ReceiverSetupScreen(
                    prefs, status.value, addressText.value, port, validPort != null,
                    onBack = { page.value = "settings" },
                    onRefresh = { addressText.value = addresses() },
                    onToggleServer = toggle,
                    onOpenLink = OpenLinkAction(context),
                    onEnsureServer = ensure,
                    onAnnounce = announceTo,
                )
                "editor" -> Column(Modifier.fillMaxSize()) {
                    // Replaces every placement whose id matches with the edited copy; an unknown
                    // id leaves the draft as it was.
                    fun change(id: String, edit: (ControlPlacement) -> ControlPlacement) {
                        draft.value = draft.value.map { if (it.id == id) edit(it) else it }
                    }
                    // Editing mode: always focused, with onState ignored so nothing reaches the
                    // server while placements are dragged.
                    Gamepad(
                        Modifier.weight(1f).fillMaxWidth(), true, deadZone, draft.value, accent,
                        editing = true, selected = selected.value,
                        onSelect = { selected.value = it },
                        onMove = { id, x, y -> change(id) { it.copy(x = x, y = y) } },
                        onState = {},
                    )
                    // Null when nothing is selected or the selected id is not in the draft, for
                    // example after Reset to a layout without it.
                    val control = draft.value.find { it.id == selected.value }
                    Row(Modifier.padding(horizontal = 8.dp), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
                        if (control != null) {
                            Text("${control.id} size")
                            // Size is clamped by the slider to 0.55..1.8; LayoutTest shows a saved
                            // scale of 2 being refused when it loads.
                            Slider(control.scale, { value -> change(control.id) { it.copy(scale = value) } }, Modifier.weight(1f), valueRange = 0.55f..1.8f)
                            SettingSwitch("Show", control.visible) { value -> change(control.id) { it.copy(visible = value) } }
                        } else {
                            Text("Tap a control to select it")
                        }
                    }
                    Row(Modifier.padding(8.dp), Arrangement.spacedBy(8.dp)) {
                        // Stores the draft as the custom layout and switches to CUSTOM, because
                        // the pad shows preset.value.layout(custom.value) and only CUSTOM passes
                        // the custom list through unchanged.
                        Button(onClick = {
                            custom.value = draft.value
                            LayoutSettings.save(prefs, draft.value)
                            preset.value = LayoutPreset.CUSTOM
                            prefs.edit().putString("preset", LayoutPreset.CUSTOM.name).apply()
                            page.value = "settings"
                        }) { Text("Save") }
                        // Resets the draft only; nothing is saved until Save, and Cancel still
                        // discards it.
                        OutlinedButton(onClick = { draft.value = defaultLayout() }) { Text("Reset") }
                        // Leaves the draft as it is; editLayout overwrites it the next time the
                        // editor opens.
                        TextButton(onClick = { page.value = "settings" }) { Text("Cancel") }
                    }
                }
            }
        }
    }
}

/**
 * The whole row is the toggle and the Switch has no handler, so label and switch act as one
 * control with one accessibility node.
 */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.toggleable(checked, onValueChange = onChange), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
        Text(label)
        Switch(checked, null)
    }
}

/**
 * True at once while the server runs; false without a valid port; otherwise keeps the port,
 * refreshes the addresses and starts the server.
 */
internal fun ensureServer(
    server: DsuServer,
    validPort: Int?,
    prefs: SharedPreferences,
    addressesProvider: () -> String,
    onStart: (Int) -> Unit,
    addresses: MutableState<String>,
): Boolean {
    // Already running: nothing to do, and true is returned even if the typed port differs from the
    // one in use.
    if (server.status.value.running) return true
    if (validPort == null) return false
    // Saves the port before starting, so the next launch shows the port actually used.
    prefs.edit().putInt("port", validPort).apply()
    // Refreshes the shown addresses as the server comes up.
    addresses.value = addressesProvider()
    onStart(validPort)
    return true
}

/**
 * Stops when running, otherwise starts through ensureServer; the Boolean result is dropped, so an
 * invalid port simply does nothing.
 */
internal fun toggleServer(
    server: DsuServer,
    validPort: Int?,
    status: State<ServerStatus>,
    prefs: SharedPreferences,
    addressesProvider: () -> String,
    onStart: (Int) -> Unit,
    addresses: MutableState<String>,
) {
    if (status.value.running) server.stop()
    else ensureServer(server, validPort, prefs, addressesProvider, onStart, addresses)
}

/**
 * Leaving the pad resets the streamed input to neutral, because the server keeps sending input to
 * subscribers and would otherwise repeat the last held buttons.
 */
internal fun goSettings(
    server: DsuServer,
    previousButtons: Array<Set<PadButton>>,
    addressesProvider: () -> String,
    addresses: MutableState<String>,
    page: MutableState<String>,
) {
    server.input.set(ControllerState())
    // Cleared so the first press back on the pad ticks again.
    previousButtons[0] = emptySet()
    addresses.value = addressesProvider()
    page.value = "settings"
}

/**
 * Input is reset to neutral for the same reason as in goSettings; the draft starts from the layout
 * currently shown, whichever preset that is.
 */
internal fun editLayout(
    server: DsuServer,
    preset: MutableState<LayoutPreset>,
    custom: MutableState<List<ControlPlacement>>,
    draft: MutableState<List<ControlPlacement>>,
    selected: MutableState<String>,
    page: MutableState<String>,
) {
    server.input.set(ControllerState())
    draft.value = preset.value.layout(custom.value)
    // Starts the editor with no control selected.
    selected.value = ""
    page.value = "editor"
}

internal fun openLink(context: Context, link: String) {
    // A failure to launch, for example when no app handles the link, is swallowed and nothing
    // happens.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) }
}

/** Sends the DSU version packet from the server's socket to the PC, off the main thread. */
internal fun announce(server: DsuServer, endpoint: ManagerEndpoint): Boolean =
    runBlocking(Dispatchers.IO) { server.sendVersion(InetSocketAddress(endpoint.ip, endpoint.port)) }
