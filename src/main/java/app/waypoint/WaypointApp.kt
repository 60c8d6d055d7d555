/*
 * Holds the app-wide Prefs, client and voice, built once in onCreate; instance exposes them to
 * code with no Activity.
 */
package app.waypoint

import android.app.Application

class WaypointApp : Application() {
    lateinit var prefs: Prefs
    lateinit var client: WaypointClient
    lateinit var voice: VoiceEngine

    override fun onCreate() {
        super.onCreate()
        instance = this
        prefs = Prefs(this)
        // Built after prefs, which it reads on every call.
        client = WaypointClient(prefs)
        voice = VoiceEngine(this)
        GeofenceService.schedule(this)
    }

    companion object {
        lateinit var instance: WaypointApp
    }
}
