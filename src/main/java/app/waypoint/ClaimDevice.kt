/*
 * Runs the claim call on the IO dispatcher, then puts the server's answer, or a failure message,
 * in claimResult and the log.
 */
package app.waypoint

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Claim this device's identity at the server and show the answer or the error. */
internal suspend fun claimDevice(app: WaypointApp, activity: MainActivity) {
    val res = withContext(Dispatchers.IO) { app.client.claim() }
    activity.claimResult.value = res.getOrElse { "claim failed: ${it.message}" }
    activity.addLog("claim: ${activity.claimResult.value}")
}
