/*
 * Renders the main window as one scrolling column. From top to bottom it shows the connection
 * state with a Connect or Disconnect button, the selected profile and the last connection error,
 * and an Add field that imports through VpnViewModel. Below come the profile list with ping
 * results, then switches and chips bound to preference keys. Every value shown comes from a
 * StateFlow collected as Compose state, so a change in Connection, the profile list, the pings or
 * a preference recomposes the screen. WindowTitleBar draws a draggable bar with buttons to
 * minimise, to toggle between maximised and floating, and to close.
 */
package llc.itdev.incy.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.launch
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.platform.OsInfo
import llc.itdev.incy.service.Connection
import llc.itdev.incy.ui.theme.LocalAppColors
import llc.itdev.incy.ui.theme.LocalCompactRows
import llc.itdev.incy.ui.viewmodel.AppSettings
import llc.itdev.incy.ui.viewmodel.AppViewModel
import llc.itdev.incy.ui.viewmodel.DiagnosticsViewModel
import llc.itdev.incy.ui.viewmodel.DnsViewModel
import llc.itdev.incy.ui.viewmodel.RoutingViewModel
import llc.itdev.incy.ui.viewmodel.SettingsViewModel
import llc.itdev.incy.ui.viewmodel.VpnViewModel

/** The main screen: connection, profiles with their pings, the Add field and the settings. */
@Composable
fun MainScreen(
    vpn: VpnViewModel,
    app: AppViewModel,
    settings: SettingsViewModel,
    appSettings: AppSettings,
    diagnostics: DiagnosticsViewModel,
    routing: RoutingViewModel,
    dns: DnsViewModel,
    promptAccepted: Boolean,
) {
    // The palette comes from the nearest AppColors provider. The gap is 2 dp with compact rows and
    // 8 dp without, and serves both as the spacing between column items and as the vertical
    // padding of each profile row.
    val colors = LocalAppColors.current
    val gap = if (LocalCompactRows.current) 2.dp else 8.dp
    val state by Connection.state().collectAsState()
    val error by Connection.error.collectAsState()
    val selected by vpn.selectedProfile().collectAsState()
    val profiles by vpn.profiles.collectAsState()
    val pings by vpn.pings.collectAsState()
    // Both values are remembered only while MainScreen stays in composition. The message holds
    // either the empty-field hint or an import failure, and null hides it.
    var field by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    // Imports launched from the Add button run in this scope, which is cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    val addFocus = remember { FocusRequester() }
    // Keyed on promptAccepted, so the effect runs again whenever the flag changes. It moves focus
    // to the Add field only when the first-start prompt was accepted; false does nothing.
    LaunchedEffect(promptAccepted) {
        if (promptAccepted) addFocus.requestFocus()
    }

    // Text without an explicit colour takes the palette's text colour from here.
    CompositionLocalProvider(LocalContentColor provides colors.text) {
        Column(
            Modifier.fillMaxSize().background(colors.background).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(gap),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // CONNECTED uses the accent colour and DISCONNECTED the muted one; every other
                // state falls to the fixed colour.
                val stateColor = when (state) {
                    ConnectionState.CONNECTED -> colors.accent
                    ConnectionState.DISCONNECTED -> colors.muted
                    else -> Color(0xFFE0A030)
                }
                Box(Modifier.size(14.dp).background(stateColor, CircleShape))
                Text(state.name, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                // When disconnected, the button connects the selected profile and stays disabled
                // while none is selected. In every other state it reads Disconnect and is enabled
                // only when CONNECTED, so intermediate states show it disabled.
                if (state == ConnectionState.DISCONNECTED) {
                    Button(onClick = { selected?.let(vpn::connect) }, enabled = selected != null) { Text("Connect") }
                } else {
                    Button(onClick = vpn::disconnect, enabled = state == ConnectionState.CONNECTED) { Text("Disconnect") }
                }
            }
            Text(selected?.name ?: "No profile selected", color = colors.muted)
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    field,
                    { field = it },
                    Modifier.weight(1f).focusRequester(addFocus),
                    label = { Text("Share link or subscription URL") },
                    singleLine = true,
                )
                // The input is trimmed first, so "  " counts as empty and only sets the hint. Any
                // other text is imported in a coroutine, which keeps the click handler from
                // blocking.
                Button(onClick = {
                    val text = field.trim()
                    if (text.isEmpty()) {
                        message = "Enter a share link or a subscription URL"
                    } else {
                        scope.launch {
                            // The message takes the value of the try expression: null after a
                            // successful import clears an earlier error, and a failure shows the
                            // exception text or the fallback.
                            message = try {
                                vpn.import(text)
                                // The field is cleared only after import returns, so a failed
                                // import leaves the text in place for editing.
                                field = ""
                                null
                            } catch (e: Exception) {
                                e.message ?: "This link cannot be imported"
                            }
                        }
                    }
                }) { Text("Add") }
            }
            message?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Profiles", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                // pingAll only starts the pings; their results reach this screen later through
                // vpn.pings.
                OutlinedButton(onClick = { vpn.pingAll() }) { Text("Ping") }
            }
            // A row is highlighted when its id equals the selected profile's id. A click goes
            // through vpn.select, which only stores the id; the highlight moves once the selected
            // flow recomputes from that preference.
            profiles.forEach { profile ->
                Row(
                    Modifier.fillMaxWidth()
                        .background(if (profile.id == selected?.id) colors.selection else Color.Transparent)
                        .clickable { vpn.select(profile) }
                        .padding(horizontal = 8.dp, vertical = gap),
                ) {
                    Text(profile.name, Modifier.weight(1f))
                    // A missing entry means not pinged and shows nothing, and -1 shows no answer.
                    // Any other value is milliseconds, so 42 becomes "42 ms".
                    val ping = when (val ms = pings[profile.id]) {
                        null -> ""
                        -1 -> "✕ no answer"
                        else -> "$ms ms"
                    }
                    Text(ping, color = colors.muted)
                }
            }

            Text("Settings", fontWeight = FontWeight.Bold)
            // The default here only counts if this key is not yet cached in SettingsViewModel,
            // because pref keeps the first default given for a key.
            Toggle(settings, "autoConnect", "Connect at start", false)
            Toggle(settings, "pingOnLaunch", "Ping profiles at start", false)
            Toggle(settings, "closeToTray", "Close to the tray", true)
            // Launch at login goes through setLaunchAtLogin, which also updates the OS login
            // entry, instead of the plain set.
            Toggle(settings, "launchAtLogin", "Launch at login", false, settings::setLaunchAtLogin)
            Toggle(settings, "trayStatusIcon", "Connection state as tray icon", false)
            Toggle(settings, "captureSystemDns", "Route system DNS through the proxy", true)
            Choice(settings, "preferredIPType", "IP type", listOf("auto", "ipv4", "ipv6"))
            Choice(settings, "theme", "Theme", listOf("dark", "light"))
            Toggle(settings, "highContrast", "High contrast", false)
            Toggle(settings, "compact", "Compact rows", false)
            // The options are Ints, so the stored value is compared as an Int and the chips read
            // 100, 125 and 150.
            Choice(settings, "uiScale", "UI scale, %", listOf(100, 125, 150))
            // OS-specific switches are composed only on their own OS.
            if (OsInfo.isWindows()) Toggle(settings, "tunMode", "TUN mode (all apps)", false)
            if (OsInfo.isMac()) {
                Toggle(settings, "hideDockIconMac", "Hide the Dock icon", false)
                Toggle(settings, "hideMenuBarIconMac", "Hide the menu bar icon", false)
            }
        }
    }
}

/**
 * The switch shows the stored value rather than local state, so it flips only after the preference
 * flow emits the written value. By default onChange writes the value under the same key.
 */
@Composable
private fun Toggle(settings: SettingsViewModel, key: String, label: String, default: Boolean, onChange: (Boolean) -> Unit = { settings.set(key, it) }) {
    val value by settings.pref(key, default).collectAsState()
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(value, onChange)
    }
}

@Composable
private fun <T : Any> Choice(settings: SettingsViewModel, key: String, label: String, options: List<T>) {
    // The first option is the default, so an empty options list throws here. If the stored value
    // equals no option, no chip is selected.
    val value by settings.pref(key, options.first()).collectAsState()
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, Modifier.weight(1f))
        options.forEach { option ->
            FilterChip(value == option, { settings.set(key, option) }, { Text("$option") })
        }
    }
}

/** The title bar of the undecorated window on Windows. */
@Composable
fun WindowTitleBar(window: FrameWindowScope, state: WindowState, onClose: () -> Unit) {
    val colors = LocalAppColors.current
    // Dragging anywhere on the bar outside the buttons moves the window.
    window.WindowDraggableArea {
        Row(
            Modifier.fillMaxWidth().height(36.dp).background(colors.selection).padding(start = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("INCY", Modifier.weight(1f), color = colors.text)
            TextButton(onClick = { state.isMinimized = true }) { Text("—", color = colors.text) }
            // Maximised goes back to floating, and any other placement, fullscreen included,
            // becomes maximised.
            TextButton(onClick = {
                state.placement = if (state.placement == WindowPlacement.Maximized) WindowPlacement.Floating else WindowPlacement.Maximized
            }) { Text("□", color = colors.text) }
            // Closing is left to the caller through onClose.
            TextButton(onClick = onClose) { Text("✕", color = colors.text) }
        }
    }
}
