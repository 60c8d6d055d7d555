/*
 * Registers the device on the IO dispatcher with the trimmed secret and device id. Success stores
 * the id and token and sets onboarded; failure shows the server's message in status.
 */
package app.waypoint

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Register this device with the owner secret; success keeps the id and token and leaves onboarding. */
internal suspend fun registerOwner(
    app: WaypointApp,
    ownerSecret: MutableState<String>,
    deviceId: MutableState<String>,
    activity: MainActivity,
    status: MutableState<String>,
    busy: MutableState<Boolean>
) {
    // Trimmed once, so the id that is registered and the id that is stored are the same.
    val id = deviceId.value.trim()
    withContext(Dispatchers.IO) { app.client.register(ownerSecret.value.trim(), id) }.fold(
        onSuccess = { token ->
            app.prefs.deviceId = id
            app.prefs.token = token
            app.prefs.onboarded = true
        },
        onFailure = { status.value = "Join failed: ${it.message}" }
    )
    // busy is cleared after either outcome.
    busy.value = false
}
