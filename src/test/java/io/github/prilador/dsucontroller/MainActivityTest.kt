/*
 * Robolectric tests drive MainActivity through its Compose tree and check what each action does to
 * the running DsuServer, the "controller" shared preferences, window flags, the clipboard and real
 * UDP sockets. Pad tests touch a control at the centre that defaultLayout and ControlGeometry give
 * for the pad's measured size, so they read the default position whatever preset is active.
 * Connection tests open a local DatagramSocket that plays the PC, and assertAnnounced reads the
 * packet the app sends to it. Most tests call openSettings before clicking settings text.
 */
package io.github.prilador.dsucontroller

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.view.WindowManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.lifecycle.Lifecycle
import io.github.prilador.dsucontroller.core.ControllerState
import io.github.prilador.dsucontroller.core.DsuCodec
import io.github.prilador.dsucontroller.core.DsuServer
import io.github.prilador.dsucontroller.core.PadButton
import java.net.BindException
import java.net.DatagramSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Read by reflection on every use from the current rule.activity, so after scenario.recreate
     * it returns the new activity's server.
     */
    private val server get() = MainActivity::class.java.getDeclaredField("server").run { isAccessible = true; get(rule.activity) as DsuServer }
    private val prefs get() = rule.activity.getSharedPreferences("controller", Context.MODE_PRIVATE)
    /**
     * lanAddresses joins several addresses with " / "; the tests use the first one as this
     * machine's address.
     */
    private val ip get() = rule.activity.lanAddresses().split(" / ").first()

    /**
     * Scrolls first so rows lower in the settings page can be clicked.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun openSettings() = rule.onNodeWithContentDescription("Settings").performClick()
    /**
     * Takes the first match, so the check still passes when the same text appears in more than one
     * node.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).onFirst().assertExists()
    private fun field(label: String, value: String) = rule.onNodeWithText(label).performTextReplacement(value)

    /** Holds a touch on a control of the pad and returns what the server got meanwhile. */
    private fun press(id: String, dx: Float = 0f, dy: Float = 0f): ControllerState {
        val pad = rule.onNodeWithContentDescription("Multitouch gamepad")
        val size = pad.fetchSemanticsNode().size
        val at = center(defaultLayout().first { it.id == id }, ControlGeometry(size.width.toFloat(), size.height.toFloat()))
        pad.performTouchInput { down(at + Offset(dx, dy)) }
        // Read while the finger is still down; after up() the state is back to default.
        val held = server.input.get()
        pad.performTouchInput { up() }
        // Checks that lifting the finger clears everything the touch set.
        assertEquals(ControllerState(), server.input.get())
        return held
    }

    private fun assertAnnounced(pc: DatagramSocket) {
        val packet = pc.receivePacket()
        // The reply starts with the "DSUS" magic, the counterpart of the "DSUC" that dsuRequest
        // writes.
        assertEquals("DSUS", String(ByteArray(4).also { packet.get(it) }))
        // Offset 16 is the message type, after the 4-byte magic, 2-byte version, 2-byte length,
        // 4-byte CRC and 4-byte id.
        assertEquals(DsuCodec.VERSION_MESSAGE, packet.getInt(16))
        // A successful announcement also saves the endpoint, so a later load returns the same
        // address and port.
        assertEquals(ManagerEndpoint(ip, pc.localPort), ManagerEndpoint.load(prefs))
        shown("Sent DSU announcement to $ip:${pc.localPort}.")
    }

    @Test fun padTouchReachesServer() {
        assertEquals(setOf(PadButton.A), press("A").buttons)
        // The keep-screen-on flag is set while the pad is shown and is cleared once Settings
        // opens.
        assertTrue(rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        openSettings()
        rule.waitForIdle()
        assertEquals(0, rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Test fun settingsStartsAndStopsServerOnTypedPort() {
        openSettings()
        field("UDP port", "0")
        // Port 0 keeps Start disabled.
        rule.onNodeWithText("Start server").assertIsNotEnabled()
        // Binds an ephemeral socket only to learn a free port, and closes it before the app uses
        // that port.
        val port = DatagramSocket(0).use { it.localPort }
        field("UDP port", "$port")
        click("Start server")
        shown("Listening on UDP port $port")
        // While the server runs, its socket holds the port, so a second bind fails.
        assertThrows(BindException::class.java) { DatagramSocket(port) }
        assertEquals(port, prefs.getInt("port", 0))
        click("Stop server")
        shown("Stopped")
        // Binding succeeds again, which shows Stop released the socket.
        DatagramSocket(port).close()
    }

    @Test fun presetChangesPadAndSurvivesNewActivity() {
        openSettings()
        click("Left-hand controls")
        click("Back to pad")
        // In the left-hand preset nothing answers at A's default position.
        assertEquals(emptySet<PadButton>(), press("A").buttons)
        rule.activityRule.scenario.recreate()
        // The preset survives recreation; L1 still answers at its default position.
        assertEquals(emptySet<PadButton>(), press("A").buttons)
        assertEquals(setOf(PadButton.L1), press("L1").buttons)
    }

    @Test fun editorSaveKeepsCustomLayoutAndCancelKeepsNothing() {
        openSettings()
        click("Edit layout")
        val editor = rule.onNodeWithContentDescription("Layout editor: drag a control to move it")
        val size = editor.fetchSemanticsNode().size
        val from = center(defaultLayout().first { it.id == "A" }, ControlGeometry(size.width.toFloat(), size.height.toFloat()))
        // Drags A 40 px left of its default centre inside the editor.
        editor.performTouchInput { down(from); moveBy(Offset(-40f, 0f)); up() }
        rule.onNodeWithText("Show").performClick()
        rule.onNodeWithText("Save").performClick()
        rule.activityRule.scenario.recreate()
        val moved = LayoutSettings.load(prefs).first { it.id == "A" }
        // The test expects A saved left of x = 0.85 and hidden after the Show click.
        assertTrue(moved.x < 0.85f && !moved.visible)
        assertEquals(LayoutPreset.CUSTOM.name, prefs.getString("preset", null))
        // Once A is moved and hidden, a touch at its default centre sends nothing.
        assertEquals(emptySet<PadButton>(), press("A").buttons)
        val saved = prefs.getString("layout", null)
        openSettings()
        click("Edit layout")
        // Here center is the editor node's own centre, so this drags whatever control lies there.
        editor.performTouchInput { down(center); moveBy(Offset(30f, 30f)); up() }
        rule.onNodeWithText("Cancel").performClick()
        // Cancel leaves the stored layout string exactly as Save wrote it.
        assertEquals(saved, prefs.getString("layout", null))
    }

    @Test fun padOptionReachesPad() {
        // With diagonals allowed, an up-right touch presses both UP and RIGHT.
        assertEquals(setOf(PadButton.UP, PadButton.RIGHT), press("Dpad", 10f, -10f).buttons)
        openSettings()
        click("Eight-way D-pad")
        click("Back to pad")
        // With diagonals off, the equal 10/10 offsets resolve to the vertical direction only.
        assertEquals(setOf(PadButton.UP), press("Dpad", 10f, -10f).buttons)
        assertFalse(prefs.getBoolean("diagonals", true))
    }

    @Test fun receiverPageShowsPortAndCopiesDetails() {
        openSettings()
        click("Receiver setup")
        rule.onNodeWithText("UDP: 26760", substring = true).assertExists()
        // Runs the click action directly without scrolling the node into view first.
        rule.onNodeWithText("Copy details").performSemanticsAction(SemanticsActions.OnClick)
        shown("Phone listener details copied. This does not pair DSU Manager.")
        val clip = rule.activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertTrue("UDP port: 26760" in clip && ip in clip)
    }

    @Test fun pauseAndLostNetworkStopTheServer() {
        openSettings()
        click("Start server")
        // Stepping back to STARTED and then to RESUMED makes the activity pause and resume, and a
        // pause stops the server.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        shown("Stopped: app backgrounded or screen locked; restart in Settings")
        click("Start server")
        val connectivity = rule.activity.getSystemService(ConnectivityManager::class.java)
        // Sends onLost for the active network to every network callback the app registered.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(connectivity.activeNetwork!!) }
        shown("Stopped: network lost; reconnect to your LAN")
    }

    /**
     * The use block closes the socket that plays the PC when the test ends, even after a failed
     * assertion.
     */
    @Test fun manualEntryRefusesLoopbackAndAnnouncesToThisMachine() = DatagramSocket(0).use { pc ->
        openSettings()
        click("Enter IP")
        field("PC IPv4 address", "127.0.0.1")
        field("Manager port", "26760")
        rule.onNodeWithText("Connect").performClick()
        shown("Use the PC's unicast LAN address, not loopback, multicast or an unspecified address.")
        // A refused address saves no endpoint.
        assertEquals(null, ManagerEndpoint.load(prefs))
        field("PC IPv4 address", ip)
        field("Manager port", "${pc.localPort}")
        rule.onNodeWithText("Connect").performClick()
        assertAnnounced(pc)
    }

    @Test fun scannedQrAnnouncesToThisMachine() = DatagramSocket(0).use { pc ->
        openSettings()
        click("Scan PC QR")
        // Without the camera feature, scanning falls back to manual entry.
        shown("No camera is available. Use manual entry.")
        shadowOf(rule.activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        click("Scan PC QR")
        val asked = shadowOf(rule.activity).lastRequestedPermission
        // Answers the camera permission request the activity just made with a denial.
        rule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shown("Camera access was denied. Use manual entry or enable camera access in Android settings.")
        click("Open settings")
        // Open settings must start an activity.
        assertNotEquals(null, shadowOf(rule.activity).nextStartedActivity)
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        click("Scan PC QR")
        val scan = shadowOf(rule.activity).nextStartedActivityForResult
        val result = Intent().putExtra("SCAN_RESULT", "dsu-controller://connect?=$ip&port=${pc.localPort}")
        // Returns a scanner result whose SCAN_RESULT extra holds the connection URI, as the scan
        // activity would.
        shadowOf(rule.activity).receiveResult(scan.intent, Activity.RESULT_OK, result)
        assertAnnounced(pc)
    }
}
