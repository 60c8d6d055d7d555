package app.waypoint

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Create a fence at the entered center+radius, then resync the manifest. */
internal suspend fun addFenceAndSync(
    activity: MainActivity,
    lat: Double,
    lng: Double,
    r: Double,
    fenceName: MutableState<String>,
    app: WaypointApp
) {
    activity.addLog("adding fence ${fenceName.value} at $lat,$lng r=${r.toInt()}m")
    // Trimmed for the backend; the log above shows the untrimmed name.
    val res = withContext(Dispatchers.IO) { app.client.addGeofence(fenceName.value.trim(), lat, lng, r) }
    res.fold(
        onSuccess = { id -> activity.addLog("fence $id added — syncing") },
        onFailure = { activity.addLog("fence add failed: ${it.message}") }
    )
    // Pull the fresh manifest into the local fence store off the main thread.
    val v = withContext(Dispatchers.IO) { GeofenceService.sync(activity) }
    // Sync runs even if the add failed, so the version still refreshes.
    activity.fenceVersion.value = v
    activity.addLog("manifest v$v applied")
}
