/*
 * Builds the app's single Compose screen tree and the activity state it reads and writes.
 * WaypointRoot reads the shared app preferences and shows onboarding until prefs.onboarded is set,
 * then shows the main screen. Both screens start work through top-level suspend functions launched
 * in MainScope, passing in the activity or the Compose state holders so those functions can post
 * results back to the UI. MainActivity owns the observable state (permissions, ping and claim
 * results, geofence list, log), and the composables render it. PERMISSIONS is the one list used
 * both to check and to request permissions, and its size drives the status text.
 */
package app.waypoint

import android.Manifest.permission
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.android.gms.location.LocationServices
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shortcut to the application singleton; every composable here reads preferences and the voice
 * engine through it.
 */
fun app(): WaypointApp = WaypointApp.instance

@Composable
fun WaypointRoot() {
    // The cast only works while this tree is hosted by MainActivity; any other host context throws
    // ClassCastException.
    val activity = LocalContext.current as MainActivity
    val prefs = app().prefs
    // The effect runs again whenever either key differs at recomposition, so onboarding finishing
    // or go-dark flipping re-reads the granted permission set.
    LaunchedEffect(prefs.onboarded, prefs.goDark) { activity.refreshPermissions() }

    // The screen choice is re-made on every recomposition; no navigation state is kept.
    if (!prefs.onboarded) {
        OnboardingScreen(activity)
    } else {
        MainScreen(activity)
    }
}

/** Onboarding: server address, device id and owner secret. */
@Composable
fun OnboardingScreen(activity: MainActivity) {
    val app = app()
    val serverUrl = remember { mutableStateOf(app.prefs.serverUrl) }
    // Uses the stored id, or else "phone-" plus the first 8 characters of a random UUID, such as
    // "phone-3f2a9c1b". Remember keeps it stable across recompositions, so it does not change
    // while the user types.
    val deviceId = remember { mutableStateOf(app.prefs.deviceId ?: "phone-${UUID.randomUUID().toString().take(8)}") }
    // The secret always starts empty and is never pre-filled from preferences.
    val ownerSecret = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("Enter the server address and your owner secret.") }
    val busy = remember { mutableStateOf(false) }

    // The busy flag and status text change before the launch, so the Join button is disabled on
    // the next frame. The trimmed URL is saved before registration starts, so registerOwner sees
    // the new address.
    fun join() {
        busy.value = true
        status.value = "Registering…"
        app.prefs.serverUrl = serverUrl.value.trim()
        // The state holders themselves are passed, not their values, so registerOwner can update
        // the status text and clear busy from its coroutine.
        MainScope().launch { registerOwner(app, ownerSecret, deviceId, activity, status, busy) }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Waypoint", style = MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.height(8.dp))
        Text("Phase 1 — fence manifest, voice, geofences", style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(24.dp))
        OutlinedTextField(value = serverUrl.value, onValueChange = { serverUrl.value = it },
            label = { Text("Server URL (e.g. http://host:7600)") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(value = deviceId.value, onValueChange = { deviceId.value = it },
            label = { Text("Device id") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(value = ownerSecret.value, onValueChange = { ownerSecret.value = it },
            label = { Text("Owner secret (from the server)") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        Spacer(Modifier.height(20.dp))
        // Join stays disabled while a registration is running or while any field is empty or only
        // whitespace.
        Button(onClick = { join() }, enabled = !busy.value && serverUrl.value.isNotBlank() &&
            deviceId.value.isNotBlank() && ownerSecret.value.isNotBlank()) {
            Text("Join")
        }
        Spacer(Modifier.height(16.dp))
        Text(status.value, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Main screen: status, ping, geofences, go-dark switch and log. */
@Composable
fun MainScreen(activity: MainActivity) {
    val app = app()
    val prefs = app.prefs
    val fenceName = remember { mutableStateOf("") }
    val fenceLat = remember { mutableStateOf("") }
    val fenceLng = remember { mutableStateOf("") }
    // The radius field starts at 300 metres; the other fence fields start empty.
    val fenceRadius = remember { mutableStateOf("300") }

    // Refresh on entry
    LaunchedEffect(Unit) {
        activity.refreshPermissions()
        activity.fenceVersion.value = prefs.fenceVersion
        // The list is cleared before the IO refresh, so entries from an earlier visit are not
        // shown next to whatever refreshGeofences supplies.
        activity.geofences.clear()
        withContext(Dispatchers.IO) { refreshGeofences(app, activity) }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Waypoint", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            // The version shown here comes from prefs, not from activity.fenceVersion.
            Text("v${prefs.fenceVersion}", style = MaterialTheme.typography.bodySmall)
        }

        // --- Status ---
        Card(shape = RoundedCornerShape(12.dp)) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Status", style = MaterialTheme.typography.titleMedium)
                Text("server: ${prefs.serverUrl}")
                Text("device: ${prefs.deviceId}")
                Text("fences registered: ${prefs.fenceIds().size}")
                // granted only ever holds members of PERMISSIONS, so comparing sizes is enough.
                // For example, 3 granted gives "missing 1 of 4".
                Text("permissions: ${if (activity.granted.value.size == PERMISSIONS.size) "all granted" else "missing ${PERMISSIONS.size - activity.granted.value.size} of ${PERMISSIONS.size} — tap below"}")
                Text("headset A2DP: ${activity.headsetConnected()}")
            }
        }
        // Disabled once all four permissions are granted; it asks only for the missing ones.
        OutlinedButton(
            onClick = { activity.requestPermissions() },
            enabled = activity.granted.value.size < PERMISSIONS.size,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Grant missing permissions") }

        // --- Ping ---
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // busy and the placeholder text are set on the main thread before runPing starts, so
            // the button disables at once.
            OutlinedButton(
                onClick = { activity.busy.value = true; activity.pingResult.value = "fixing…"
                    MainScope().launch { runPing(activity) } },
                enabled = !activity.busy.value
            ) { Text("I'm here — ping now") }
        }
        if (activity.pingResult.value.isNotEmpty()) {
            Text(activity.pingResult.value, style = MaterialTheme.typography.bodySmall)
        }

        // --- Geofences ---
        Card(shape = RoundedCornerShape(12.dp)) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Geofences", style = MaterialTheme.typography.titleMedium)
                if (activity.geofences.isEmpty()) Text("none yet", style = MaterialTheme.typography.bodySmall)
                for (g in activity.geofences) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(g.name, style = MaterialTheme.typography.bodyMedium)
                            // The radius is truncated for display, so 299.9 shows as "299 m".
                            Text("${g.lat}, ${g.lng} · ${g.radius_m.toInt()} m", style = MaterialTheme.typography.bodySmall)
                        }
                        OutlinedButton(onClick = { MainScope().launch { deleteGeofenceAndLog(activity, g, app) } }) { Text("Remove") }
                    }
                }
                HorizontalDivider()
                OutlinedTextField(value = fenceName.value, onValueChange = { fenceName.value = it },
                    label = { Text("Name") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(value = fenceLat.value, onValueChange = { fenceLat.value = it },
                        label = { Text("Lat") }, modifier = Modifier.weight(1f), singleLine = true)
                    OutlinedTextField(value = fenceLng.value, onValueChange = { fenceLng.value = it },
                        label = { Text("Lng") }, modifier = Modifier.weight(1f), singleLine = true)
                    OutlinedTextField(value = fenceRadius.value, onValueChange = { fenceRadius.value = it },
                        label = { Text("Radius m") }, modifier = Modifier.weight(1f), singleLine = true)
                }
                // Bad input does nothing. Lat, lng and radius must all parse as doubles, the name
                // must not be blank, and the radius must lie in 1..50000 inclusive, so "0.5" or
                // "60000" is dropped with no message.
                OutlinedButton(
                    onClick = {
                        val lat = fenceLat.value.toDoubleOrNull()
                        val lng = fenceLng.value.toDoubleOrNull()
                        val r = fenceRadius.value.toDoubleOrNull()
                        if (lat == null || lng == null || r == null || fenceName.value.isBlank() || r < 1 || r > 50_000) return@OutlinedButton
                        MainScope().launch { addFenceAndSync(activity, lat, lng, r, fenceName, app) }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Add geofence") }
            }
        }

        // --- Now: refresh + identity claim ---
        Card(shape = RoundedCornerShape(12.dp)) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Now", style = MaterialTheme.typography.titleMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each tap starts a new MainScope coroutine that is not tied to this
                    // composition.
                    OutlinedButton(onClick = { MainScope().launch { syncFencesFromMain(activity) } }) { Text("Refresh") }
                    // The placeholder text is set before claimDevice starts, so it shows until
                    // that function writes a result.
                    OutlinedButton(onClick = { activity.claimResult.value = "claiming…"
                        MainScope().launch { claimDevice(app, activity) } }) { Text("Claim identity") }
                }
                if (activity.claimResult.value.isNotEmpty()) {
                    Text(activity.claimResult.value, style = MaterialTheme.typography.bodySmall)
                }
                Text("Fence transitions arrive as notifications; voice messages play over Bluetooth headphones (text-only if none are connected). A 30-minute background job keeps the manifest fresh.", style = MaterialTheme.typography.bodySmall)
            }
        }

        // --- Go dark ---
        Card(shape = RoundedCornerShape(12.dp),
            colors = if (prefs.goDark) CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
                     else CardDefaults.cardColors()) {
            Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Go dark", style = MaterialTheme.typography.titleMedium)
                    Text("Stop all location activity on this device.", style = MaterialTheme.typography.bodySmall)
                }
                // The preference is written before fences are removed, so go-dark counts as on
                // even if removal fails. Turning it off only logs; no fences are registered again
                // here.
                Switch(checked = prefs.goDark, onCheckedChange = { on ->
                    prefs.goDark = on
                    activity.addLog(if (on) "go-dark ON" else "go-dark OFF")
                    if (on) {
                        // Drop every registered fence; failures are ignored.
                        runCatching {
                            // Stored ids are read from prefs, so only fences this app saved there
                            // are removed.
                            val ids = prefs.fenceIds()
                            // removeGeofences returns a task that is not awaited, so only an
                            // exception thrown synchronously here stops the next line from
                            // running.
                            if (ids.isNotEmpty()) LocationServices.getGeofencingClient(activity).removeGeofences(ids.toList())
                            // The stored id set is emptied without waiting for the platform to
                            // confirm removal.
                            prefs.storeFenceIds(emptySet())
                        }
                    }
                })
            }
        }

        // --- Log ---
        Card(shape = RoundedCornerShape(12.dp)) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Log", style = MaterialTheme.typography.titleMedium)
                if (activity.log.isEmpty()) Text("(quiet so far)", style = MaterialTheme.typography.bodySmall)
                // addLog inserts at index 0, so the first 15 entries are the newest; older entries
                // stay in the list but are not shown.
                for (line in activity.log.take(15)) {
                    Text(line, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/** Whether the voice engine reports a connected headset. */
private fun MainActivity.headsetConnected(): Boolean =
    app().voice.isHeadsetConnected()

/** The one activity: shows WaypointRoot and holds the screen state that it reads and writes. */
class MainActivity : ComponentActivity() {
    // Holds only the PERMISSIONS entries that are currently granted; refreshPermissions replaces
    // it.
    val granted = mutableStateOf(emptySet<String>())
    // Shared by the ping button and runPing; while true, the button is disabled.
    val busy = mutableStateOf(false)
    val pingResult = mutableStateOf("")
    val claimResult = mutableStateOf("")
    // Copied from prefs when the main screen opens.
    val fenceVersion = mutableStateOf(0)
    // A snapshot state list, so adding or removing entries recomposes the Geofences card.
    val geofences = mutableStateListOf<WaypointClient.Geofence>()
    // Newest entries first; the screen renders at most 15 of them.
    val log = mutableStateListOf<String>()

    // The whole UI comes from WaypointRoot; the state fields above survive recomposition but are
    // rebuilt when the activity is recreated.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { WaypointRoot() }
    }

    /** Newest line first. */
    fun addLog(line: String) = log.add(0, line)

    // Checks each permission one by one; for example, if only notifications are denied, the set
    // has 3 entries.
    fun refreshPermissions() {
        granted.value = PERMISSIONS.filter { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }.toSet()
    }

    // Asks only for permissions not yet granted, with request code 1. The answer arrives in
    // onRequestPermissionsResult.
    fun requestPermissions() = requestPermissions((PERMISSIONS - granted.value).toTypedArray(), 1)

    // Re-checks every permission whatever the request code or results, so the status card reflects
    // the system's actual state.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        refreshPermissions()
    }
}

/**
 * Four permissions in all; this size sets the "of 4" count and decides whether the grant button is
 * enabled.
 */
private val PERMISSIONS = listOf(permission.ACCESS_FINE_LOCATION, permission.ACCESS_BACKGROUND_LOCATION,
    permission.POST_NOTIFICATIONS, permission.BLUETOOTH_CONNECT)
