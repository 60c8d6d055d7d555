package app.waypoint

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Run the on-demand location ping off the main thread. */
internal suspend fun runPing(activity: MainActivity) {
    val res = withContext(Dispatchers.IO) { LocationPing.ping(activity) }
    // State is written back on the caller's context after withContext returns.
    activity.pingResult.value = res
    activity.addLog("ping: $res")
    activity.busy.value = false
}
