package app.waypoint

/** Sync the fence manifest and return its version. */
internal suspend fun syncFencesFromMain(activity: MainActivity): Int =
    GeofenceService.sync(activity)
