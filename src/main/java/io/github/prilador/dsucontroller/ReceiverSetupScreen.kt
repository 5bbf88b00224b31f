/*
 * Renders a scrollable setup screen that shows this phone's UDP listener state and lets the user
 * start or stop the server, refresh, copy or share the listener details, and open external guides.
 * Server state arrives through the status, addresses and port parameters, and each action goes to
 * a caller-supplied callback. The only local state is the feedback message from copy and share.
 * The QR card receives the preferences, status and the ensure-server and announce callbacks
 * unchanged. Copy and share both send the same listenerDetails text, which is rebuilt from the
 * parameters on every recomposition.
 */
package io.github.prilador.dsucontroller

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.prilador.dsucontroller.core.ServerStatus

/**
 * Apart from copyMessage, nothing shown here is stored locally, so the caller must recompose with
 * fresh status, addresses, port and validPort for the counters and button states to change.
 */
@Composable
fun ReceiverSetupScreen(
    prefs: SharedPreferences,
    status: ServerStatus,
    addresses: String,
    port: String,
    validPort: Boolean,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onToggleServer: () -> Unit,
    onOpenLink: (String) -> Unit,
    onEnsureServer: () -> Boolean,
    onAnnounce: (ManagerEndpoint) -> Boolean,
) {
    val context = LocalContext.current
    // Holds the outcome of the last copy or share attempt; remember keeps it across recompositions
    // but not after the screen leaves composition, and while it is empty no message row is drawn.
    var copyMessage by remember { mutableStateOf("") }
    // Keep only well-formed dotted IPv4 addresses from the " / "-separated list.
    val addressItems = addresses.split(" / ").filter { address ->
        address.split('.').size == 4 && address.split('.').all { segment ->
            segment.toIntOrNull()?.let { it in 0..255 } == true
        }
    }
    val listenerDetails = "CraftController 0.7.1-prototype\nPhone IPv4: $addresses\nUDP port: $port\nProtocol: DSU 1001; slot 1\nThese are this phone's listener details; the Manager port in its QR is a different endpoint."
    // safeDrawingPadding comes before verticalScroll so system bars and cutouts are excluded from
    // the scrolling area; scrolling keeps every card reachable on short screens.
    Column(
        Modifier.safeDrawingPadding().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text(stringResource(R.string.receiver_back)) }
            Column(Modifier.weight(1f)) {
                Text("Windows receiver setup", style = MaterialTheme.typography.headlineSmall)
                Text("CraftController + your existing DSU Manager", style = MaterialTheme.typography.bodySmall)
            }
        }
        // The Boolean results of onEnsureServer and onAnnounce are consumed only inside the card,
        // not by this screen.
        ManagerQrCard(prefs, status, onEnsureServer = onEnsureServer, onAnnounce = onAnnounce)
        Surface(shape = RoundedCornerShape(20.dp), color = Color(0xFF142536)) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("This phone’s DSU listener", style = MaterialTheme.typography.titleLarge)
                SelectionContainer {
                    Text("IPv4: $addresses\nUDP: $port · Protocol 1001 · Slot 1")
                }
                // Picks one status line: a stopped server shows its own message; a running one
                // with zero peers says it is listening; otherwise the count is shown, e.g. peers =
                // 2 gives "2 DSU subscriber(s)...".
                Text(
                    if (!status.running) status.message
                    else if (status.peers == 0) "Listening. No active DSU subscriber."
                    else "${status.peers} DSU subscriber(s). This does not confirm Windows gamepad output.",
                    color = MaterialTheme.colorScheme.primary,
                )
                Text("${status.received} requests · ${status.rejected} rejected packets", style = MaterialTheme.typography.bodySmall)
                Text(
                    "${status.sendFailures} send failures · subscriptions expire after 5 seconds without PC renewal; this does not stop the listener.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // The row appears only when a send error has been recorded; a null value hides it.
                status.lastSendError?.let {
                    Text(
                        "Last send error: $it",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Enabled when the port is valid or the server is already running, so a
                    // running server can still be stopped after the port text becomes invalid;
                    // with validPort false and running false the button is disabled.
                    Button(onClick = onToggleServer, enabled = validPort || status.running) {
                        Text(if (status.running) "Stop server" else "Start server")
                    }
                    OutlinedButton(onClick = onRefresh) { Text(stringResource(R.string.receiver_refresh)) }
                    OutlinedButton(
                        onClick = remember(context, listenerDetails) { {
                            runCatching {
                            context.getSystemService(ClipboardManager::class.java).setPrimaryClip(
                                ClipData.newPlainText("CraftController connection", listenerDetails),
                            )
                            }.onSuccess {
                                copyMessage = "Phone listener details copied. This does not pair DSU Manager."
                            }.onFailure {
                                copyMessage = "Unable to copy. You can select the address text manually."
                            }
                        } },
                        enabled = validPort && addressItems.isNotEmpty(),
                    ) { Text(stringResource(R.string.copy_details)) }
                    OutlinedButton(
                        onClick = remember(listenerDetails, context) { {
                            // A plain-text ACTION_SEND intent wrapped in a chooser, so the user
                            // picks the target app.
                            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, listenerDetails)
                            }
                            // Only failure updates copyMessage, for example when no activity can
                            // be started; a successful share leaves any earlier copy message in
                            // place.
                            runCatching {
                                context.startActivity(
                                    Intent.createChooser(shareIntent, "Share phone connection details"),
                                )
                            }.onFailure {
                                copyMessage = "No sharing app is available. Copy or select the address text instead."
                            }
                        } },
                        enabled = validPort && addressItems.isNotEmpty(),
                    ) { Text(stringResource(R.string.share_details)) }
                }
                // Shows whichever message copy or share set last.
                if (copyMessage.isNotEmpty()) Text(copyMessage, style = MaterialTheme.typography.bodySmall)
                Text(
                    "Sharing or opening another app stops this foreground-only server. Return and restart it explicitly.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color(0xFFA5ADBC),
                )
            }
        }
        // Pairing text comes entirely from string resources, so its wording is changed there
        // rather than here.
        Surface(shape = RoundedCornerShape(20.dp), color = Color(0xFF2B2119)) {
            Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(stringResource(R.string.pairing_title), style = MaterialTheme.typography.titleLarge)
                Text(stringResource(R.string.pairing_body))
            }
        }
        Text("Setup checklist", style = MaterialTheme.typography.titleLarge)
        Text("1. Keep the Windows PC and phone on the same trusted LAN.\n2. Open your existing DSU Manager installation. No new receiver is required.\n3. In Settings → Connection, scan the QR shown by DSU Manager. The announcement is sent immediately.\n4. Watch the subscriber count: zero means the PC has not subscribed; above zero means data packets are being delivered.\n5. Verify all three stages separately: DSU subscription, a Windows virtual gamepad, and input reaching the game.")
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each link lambda is remembered against onOpenLink, so it is rebuilt only when the
            // caller passes a new callback; opening the link is left entirely to that callback.
            OutlinedButton(onClick = remember(onOpenLink) { {
                onOpenLink("https://guides.example/dsu-controller-guides#run-with-dsu-manager-on-windows")
            } }) { Text(stringResource(R.string.windows_guide)) }
            OutlinedButton(onClick = remember(onOpenLink) { { onOpenLink("https://guides.example/dsu-manager-guides/releases") } }) {
                Text(stringResource(R.string.manager_releases))
            }
            TextButton(onClick = remember(onOpenLink) { { onOpenLink("https://docs.nefarius.at/projects/ViGEm/End-of-Life/") } }) {
                Text(stringResource(R.string.vigem_notice))
            }
        }
        // The bottom padding keeps this last note clear of the end of the scroll area.
        Text(
            "DSU does not create an Xbox controller by itself. The Windows receiver and its virtual-device backend do that. Older guides reference ViGEmBus, which is retired; review the official lifecycle notice instead of blindly installing old drivers.",
            modifier = Modifier.padding(bottom = 24.dp),
            color = Color(0xFFA5ADBC),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
