/*
 * Builds the device workspace from two state sources: the view model's UI state, collected as
 * Compose state, and a separate ToolsState with connection and busy flags. The first panel shows
 * tool buttons, the Wi-Fi status with a shutdown that needs confirmation, and fields for router
 * credentials. The second panel collects a test tone and a melody and passes them as text to the
 * sound and melody button rows. Most actions are disabled while either busy flag is set or the
 * device is not connected.
 */
package org.valnobex.controller.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import org.valnobex.controller.R

@Composable
private fun DeviceWorkspace(
    model: LampViewModel,
    state: ToolsState,
) {
    val tools = model.tools
    val ui by model.state.collectAsState()
    // Confirmación del apagado deliberado del Wi-Fi.
    var confirmShutdown by remember { mutableStateOf(false) }
    var ssid by rememberSaveable { mutableStateOf("") }
    // Kept with remember rather than rememberSaveable, so the password is not written to saved
    // instance state and is lost if the activity is recreated. It is also cleared after each
    // configure call.
    var password by remember { mutableStateOf("") }
    var hz by rememberSaveable { mutableStateOf("440") }
    var milliseconds by rememberSaveable { mutableStateOf("250") }
    var melodyId by rememberSaveable { mutableStateOf("tono") }
    // Notas como pares frecuencia:duración separados por comas.
    var notes by rememberSaveable { mutableStateOf("440:150,0:50,880:100") }
    // The dialog needs both the flag and enabled Wi-Fi. If Wi-Fi turns off while the dialog is
    // open, the dialog disappears without the user dismissing it.
    if (confirmShutdown && ui.wifi?.enabled == true) {
        AlertDialog(
            onDismissRequest = { confirmShutdown = false },
            title = { Text(stringResource(R.string.wifi_disable_title)) },
            text = { Text(stringResource(R.string.wifi_disable_body)) },
            confirmButton = {
                TextButton(
                    onClick = { confirmShutdown = false; model.disableWifi() },
                    enabled = !ui.busy && !state.busy,
                ) { Text(stringResource(R.string.wifi_disable_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmShutdown = false }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
        )
    }

    Panel {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { ToolButtons(tools, state) }
        // Refresh and Wi-Fi status appear only with a live connection. The credential fields below
        // are always shown, but their button stays disabled until connected.
        if (state.connected) {
            // Actualización manual del panel Wi-Fi.
            TextButton(
                onClick = model::refreshDeviceInfo,
                enabled = !ui.busy,
            ) { Text(stringResource(R.string.device_refresh)) }

            // Muestra la IP asignada por el router o, si no la hay, la del
            // punto de acceso.
            ui.wifi?.let { wifi ->
                val status = stringResource(
                    when {
                        // Order matters here. A radio that is off wins over every other flag, and
                        // a router connection is checked before the literal "CONNECTING" state and
                        // before the connection error that selects the access-point fallback text.
                        !wifi.radioOn -> R.string.wifi_radio_off
                        wifi.connected -> R.string.wifi_router_connected
                        wifi.state == "CONNECTING" -> R.string.wifi_router_connecting
                        wifi.connectionError -> R.string.wifi_ap_fallback
                        else -> R.string.wifi_access_point
                    },
                )
                Text(status)
                // Falls back to the access point address only when the router address is an empty
                // string. If both are empty, no address line is shown.
                val address = wifi.ip.ifEmpty { wifi.apIp }
                if (address.isNotEmpty()) {
                    Text(stringResource(R.string.wifi_address_clients, address, wifi.clients))
                }

                // Apagado deliberado del Wi-Fi, tras pedir confirmación.
                if (wifi.enabled) {
                    // This button only opens the confirmation dialog; disableWifi is called from
                    // the dialog's confirm button.
                    OutlinedButton(
                        onClick = { confirmShutdown = true },
                        enabled = !ui.busy && !state.busy,
                    ) { Text(stringResource(R.string.wifi_disable_button)) }
                    Text(
                        stringResource(R.string.wifi_button_hint),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        Text(stringResource(R.string.network_sta))
        OutlinedTextField(
            value = ssid,
            onValueChange = { ssid = it.take(32) },
            label = { Text(stringResource(R.string.network_ssid)) },
            singleLine = true,
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it.take(63) },
            label = { Text(stringResource(R.string.network_password)) },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        // The password is cleared right after it is passed to configureWifi, while the SSID stays
        // for reuse.
        OutlinedButton(
            onClick = {
                tools.configureWifi(ssid, password)
                password = ""
            },
            enabled = state.connected && !state.busy,
        ) { Text(stringResource(R.string.action_configure_wifi)) }
    }

    Panel {
        Text(stringResource(R.string.sound_test))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Non-digits are removed before truncation, so pasting "12a345" gives "1234". The
            // highest value that can be entered is 9999, and the field can still be left empty.
            OutlinedTextField(
                value = hz,
                onValueChange = { hz = it.filter(Char::isDigit).take(4) },
                modifier = Modifier.weight(1f),
                label = { Text(stringResource(R.string.sound_frequency)) },
                singleLine = true,
            )
            // Uses the same digit filter with five places, so the duration is capped at 99999.
            OutlinedTextField(
                value = milliseconds,
                onValueChange = { milliseconds = it.filter(Char::isDigit).take(5) },
                modifier = Modifier.weight(1f),
                label = { Text(stringResource(R.string.sound_duration)) },
                singleLine = true,
            )
        }
        // SoundButtons receives the raw strings, not parsed numbers.
        FlowRow { SoundButtons(tools, hz, milliseconds, state) }
        OutlinedTextField(
            value = melodyId,
            onValueChange = { melodyId = it.take(24) },
            label = { Text(stringResource(R.string.melody_id)) },
        )
        // The default holds three frequency:duration pairs: 440 for 150, 0 for 50, then 880 for
        // 100. Input is cut to 400 characters and its format is not checked here.
        OutlinedTextField(
            value = notes,
            onValueChange = { notes = it.take(400) },
            label = { Text(stringResource(R.string.melody_notes)) },
        )
        FlowRow { MelodyButtons(tools, melodyId, notes, state) }
    }
}
