package app.waypoint

/** Fetch the current Geofence list into the screen state. */
internal suspend fun refreshGeofences(app: WaypointApp, activity: MainActivity) {
    // A failed fetch keeps the previous list and only logs.
    app.client.listGeofences().fold(
        onSuccess = { list -> activity.geofences.clear(); activity.geofences.addAll(list) },
        onFailure = { activity.addLog("geofences: ${it.message}") }
    )
}
