package app.waypoint

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Delete a fence on the backend, then drop it from the local list. */
internal suspend fun deleteGeofenceAndLog(activity: MainActivity, g: WaypointClient.Geofence, app: WaypointApp) {
    val res = withContext(Dispatchers.IO) { app.client.deleteGeofence(g.id) }
    activity.addLog("delete ${g.name}: ${res.exceptionOrNull()?.message ?: "ok"}")
    // Removed locally whether or not the backend delete succeeded; failures only appear in the
    // log.
    activity.geofences.removeAll { it.id == g.id }
}
