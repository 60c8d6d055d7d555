/*
 * Sends the last GPS fix to the server and returns a one-line status. If go-dark is on, permission
 * is missing or there is no fix, it says which and sends nothing.
 */
package app.waypoint

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager

object LocationPing {
    /** Takes the device's location fix and sends it to the server; gives a one-line result. */
    fun ping(context: Context): String {
        val app = app()
        if (app.prefs.goDark) return "go-dark is on: nothing sent"
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return "no location permission"
        }
        // This asks for no new fix. It reads the last GPS one, which is null if GPS has never
        // reported.
        val fix = context.getSystemService(LocationManager::class.java)!!.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: return "no location fix"
        // On success the server replies with how many pings it now holds.
        return app.client.ping(fix.latitude, fix.longitude, fix.accuracy).fold(
            onSuccess = { "sent ${fix.latitude}, ${fix.longitude} ±${fix.accuracy.toInt()} m; server holds $it ping(s)" },
            onFailure = { "ping failed: ${it.message}" }
        )
    }
}
