/*
 * Renders a card that links the phone to a PC's DSU Manager, either by scanning the Manager's QR
 * code or by typing an IPv4 address and port. Both paths parse into a ManagerEndpoint, save it to
 * prefs, call onEnsureServer and, only if that returns true, call onAnnounce. The camera path
 * records status.running before launching and calls onEnsureServer when the scan or permission
 * request ends. The current endpoint, a status message and the dialog fields are local Compose
 * state shared by the buttons, the scanner and permission callbacks, and the manual-entry dialog.
 */
package io.github.prilador.dsucontroller

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import io.github.prilador.dsucontroller.core.ServerStatus

@Composable
fun ManagerQrCard(
    prefs: SharedPreferences,
    status: ServerStatus,
    compact: Boolean = false,
    onEnsureServer: () -> Boolean,
    onAnnounce: (ManagerEndpoint) -> Boolean,
) {
    val context = LocalContext.current
    // Held with plain remember, so when the composition is recreated it is read again from prefs
    // instead of being restored from saved state; null means no PC is known yet.
    var endpoint by remember { mutableStateOf(ManagerEndpoint.load(prefs)) }
    var message by rememberSaveable { mutableStateOf("") }
    // Becomes true after the camera permission request is refused and controls whether the Open
    // settings button is shown.
    var permissionDenied by rememberSaveable { mutableStateOf(false) }
    var showManual by rememberSaveable { mutableStateOf(false) }
    // Text of the manual-entry dialog fields, kept as strings so partly typed input survives
    // recreation.
    var manualIp by rememberSaveable { mutableStateOf("") }
    var manualPort by rememberSaveable { mutableStateOf("") }
    // Used only in compact mode, where the explanatory notes are hidden until this is toggled on.
    var detailsExpanded by rememberSaveable { mutableStateOf(false) }
    // Set when the server was running before the camera opened, so it is restarted afterwards.
    var restartAfterScan by rememberSaveable { mutableStateOf(false) }

    // Scanner result callback. The flag is read and cleared before anything else, so the server is
    // resumed exactly once whether the scan succeeded, was cancelled or held a bad code.
    val scanner = rememberLauncherForActivityResult(ScanContract()) { result ->
        val resumeServer = restartAfterScan
        restartAfterScan = false
        if (resumeServer) onEnsureServer()
        // A null contents value is how the scan library reports a cancelled scan.
        val contents = result.contents
        if (contents == null) {
            message = "Scanning cancelled. ${if (resumeServer) "The phone server was restarted." else "Nothing was sent."}"
            return@rememberLauncherForActivityResult
        }
        // Any exception thrown while parsing the QR text becomes the visible message; nothing is
        // saved or sent in that case.
        runCatching { ManagerEndpoint.fromQr(contents) }
            .onSuccess { parsed ->
                parsed.save(prefs)
                endpoint = parsed
                val started = onEnsureServer()
                // The && short-circuits, so onAnnounce is never called when the server failed to
                // start.
                val sent = started && onAnnounce(parsed)
                message = when {
                    !started -> "Saved ${parsed.ip}:${parsed.port}, but the phone server could not start."
                    !sent -> "Saved ${parsed.ip}:${parsed.port}. Press Send again once the server is running."
                    else -> "Sent DSU announcement to ${parsed.ip}:${parsed.port}."
                }
            }
            .onFailure { message = it.message ?: "Unsupported QR code. Nothing was sent." }
    }

    // Configures the scanner for QR codes only, with no beep, no saved barcode image and free
    // rotation, then launches it.
    fun scan() {
        runCatching {
            val options = ScanOptions().apply {
                setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                setPrompt("CraftController: scan the QR shown by Windows DSU Manager")
                setBeepEnabled(false)
                setBarcodeImageEnabled(false)
                setOrientationLocked(false)
            }
            scanner.launch(options)
        }.onFailure {
            // If launching throws, no result callback will arrive, so the flag is cleared here
            // instead.
            restartAfterScan = false
            message = "Unable to open the scanner. Use manual entry instead."
        }
    }

    // Callback for the camera permission request: a grant continues straight into scanning, a
    // refusal resumes the server if it was flagged and then reports the denial.
    val cameraPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        permissionDenied = !granted
        if (granted) scan()
        else {
            if (restartAfterScan) {
                onEnsureServer()
                restartAfterScan = false
            }
            message = "Camera access was denied. Use manual entry or enable camera access in Android settings."
        }
    }
    // Entry point of the Scan button. The order is fixed: record whether the server was running,
    // check for any camera, then either scan directly or ask for permission first.
    fun beginScan() {
        restartAfterScan = status.running
        val hasCamera = context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
        if (!hasCamera) {
            // With no camera there is no scan to wait for, so the flag is dropped at once.
            restartAfterScan = false
            message = "No camera is available. Use manual entry."
            return
        }
        if (context.checkSelfPermission(Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            scan()
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    // Checked top to bottom, so subscribers win over the running flag. For example, peers = 2
    // gives "2 PC subscriber(s) · controller data is being sent" even before the running test is
    // reached.
    val state = when {
        endpoint == null -> "No PC endpoint yet"
        status.peers > 0 -> "${status.peers} PC subscriber(s) · controller data is being sent"
        status.running -> "Waiting for the PC to subscribe"
        else -> "Phone server is off · press Send again to restart it"
    }

    Surface(shape = RoundedCornerShape(20.dp), color = Color(0xFF182631)) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(if (compact) 16.dp else 20.dp),
            verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 10.dp),
        ) {
            Text("Connect to your PC", style = MaterialTheme.typography.titleLarge)
            Text(
                if (compact) "Scan the code shown by DSU Manager. It is sent immediately."
                else "On the Windows PC, open DSU Manager and press Start to show its QR. Scanning sends the DSU announcement straight away, then the PC subscribes to this phone.",
                style = MaterialTheme.typography.bodyMedium,
            )
            // The buttons scroll sideways so up to four of them fit on narrow screens.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Button(onClick = { beginScan() }) { Text("Scan PC QR") }
                // Opening the dialog pre-fills it from the saved endpoint, or with empty strings
                // when there is none, and clears the old message so that only this dialog's errors
                // appear in it.
                OutlinedButton(onClick = {
                    manualIp = endpoint?.ip.orEmpty()
                    manualPort = endpoint?.port?.toString().orEmpty()
                    message = ""
                    showManual = true
                }) { Text("Enter IP") }
                // Send again exists only while an endpoint is saved; it repeats the
                // start-then-announce sequence with no new scan.
                if (endpoint != null) {
                    OutlinedButton(onClick = {
                        endpoint?.let { saved ->
                            val started = onEnsureServer()
                            val sent = started && onAnnounce(saved)
                            message = when {
                                !started -> "Phone server could not start. Open Connection settings."
                                !sent -> "Server is starting. Try again in a moment."
                                else -> "Sent DSU announcement to ${saved.ip}:${saved.port} again."
                            }
                        }
                    }) { Text("Send again") }
                }
                // Shown only after a denied request, and opens this app's system details page
                // through a package: URI.
                if (permissionDenied) {
                    TextButton(onClick = {
                        runCatching {
                            context.startActivity(
                                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")),
                            )
                        }.onFailure {
                            // startActivity can throw if no activity handles the intent, so the
                            // failure becomes a hint instead of a crash.
                            message = "Open Android app settings manually to enable camera access."
                        }
                    }) { Text("Open settings") }
                }
            }
            if (message.isNotEmpty()) {
                Text(message, color = MaterialTheme.colorScheme.primary)
            }
            // With an endpoint, shows its address, the state line and a Forget button; without
            // one, only the state line after the elvis.
            endpoint?.let { saved ->
                Text("PC endpoint: ${saved.ip}:${saved.port}", style = MaterialTheme.typography.titleMedium)
                Text(state, style = MaterialTheme.typography.bodyMedium)
                // Forget clears the saved copy through forget(prefs) and the local state, so the
                // card returns to the no-endpoint state.
                TextButton(onClick = {
                    endpoint?.forget(prefs)
                    endpoint = null
                    message = "PC endpoint removed."
                }) { Text("Forget this PC") }
            } ?: Text(state, style = MaterialTheme.typography.bodyMedium)
            // Compact mode hides the three notes behind this toggle, while the full layout always
            // shows them.
            if (compact) {
                TextButton(onClick = { detailsExpanded = !detailsExpanded }) {
                    Text(if (detailsExpanded) "Hide details" else "How this works")
                }
            }
            if (!compact || detailsExpanded) {
                Text(
                    "Scanning sends a DSU version announcement over UDP to the Manager port in the QR. The PC then subscribes to this phone's listener; that subscription is what makes controller data flow.",
                    color = Color(0xFFB0A8BC),
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    "Opening the camera pauses the foreground server. It restarts automatically when you return, before the announcement is sent.",
                    color = Color(0xFFB0A8BC),
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    "A saved address alone is not a connection. The subscriber count is the evidence that the PC is receiving controller data.",
                    color = Color(0xFFB0A8BC),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    // Manual-entry dialog. Connect parses both fields; on success the dialog closes and the same
    // save, start and announce sequence as the QR path runs; on failure it stays open and shows
    // the error.
    if (showManual) {
        AlertDialog(
            onDismissRequest = { showManual = false },
            confirmButton = {
                TextButton(onClick = {
                    runCatching { ManagerEndpoint.fromManual(manualIp, manualPort) }
                        .onSuccess { parsed ->
                            showManual = false
                            parsed.save(prefs)
                            endpoint = parsed
                            val started = onEnsureServer()
                            val sent = started && onAnnounce(parsed)
                            message = when {
                                !started -> "Saved ${parsed.ip}:${parsed.port}, but the phone server could not start."
                                !sent -> "Saved ${parsed.ip}:${parsed.port}. Press Send again once the server is running."
                                else -> "Sent DSU announcement to ${parsed.ip}:${parsed.port}."
                            }
                        }
                        .onFailure { message = it.message ?: "Invalid address or port." }
                }) { Text("Connect") }
            },
            dismissButton = { TextButton(onClick = { showManual = false }) { Text("Cancel") } },
            title = { Text("Enter PC endpoint") },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text("Enter the PC IPv4 address and the Manager port it advertises. The phone sends the announcement as soon as you connect.")
                    OutlinedTextField(
                        value = manualIp,
                        onValueChange = { value -> if (value.length <= 15 && value.all { it in '0'..'9' || it == '.' }) manualIp = value },
                        label = { Text("PC IPv4 address") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    )
                    // Only digits, at most five, so "65535" fits; this filter alone still lets
                    // through values such as 99999.
                    OutlinedTextField(
                        value = manualPort,
                        onValueChange = { value -> if (value.length <= 5 && value.all { it in '0'..'9' }) manualPort = value },
                        label = { Text("Manager port") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                    // Because success closes the dialog, the message seen here is the parse error
                    // from the last Connect press.
                    if (message.isNotEmpty()) Text(message)
                }
            },
        )
    }
}
