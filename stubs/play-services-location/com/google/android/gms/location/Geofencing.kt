/*
 * Stand-in for Play services geofencing (no Google Play services host here): the members the app
 * calls, with the real signatures. Entering or leaving a fence at the location that Android's
 * LocationManager reports sends the fence's PendingIntent.
 */
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

class Geofence private constructor(val requestId: String, internal val center: Location, internal val radius: Float) {
    class Builder {
        private var requestId = ""
        private val center = Location("")
        private var radius = 0f

        fun setRequestId(requestId: String) = apply { this.requestId = requestId }
        fun setCircularRegion(latitude: Double, longitude: Double, radius: Float) =
            apply { center.latitude = latitude; center.longitude = longitude; this.radius = radius }
        /** Fences here never expire and report both transitions. */
        fun setExpirationDuration(durationMillis: Long) = this
        fun setTransitionTypes(transitionTypes: Int) = this
        /**
         * build checks nothing here. The Play services builder throws when the request id, the
         * region or the transition types are not set.
         */
        fun build() = Geofence(requestId, center, radius)
    }

    companion object {
        const val GEOFENCE_TRANSITION_ENTER = 1
        const val GEOFENCE_TRANSITION_EXIT = 2
        const val NEVER_EXPIRE = -1L
    }
}

class GeofencingRequest private constructor(internal val geofences: List<Geofence>) {
    class Builder {
        private val geofences = ArrayList<Geofence>()
        fun addGeofence(geofence: Geofence) = apply { geofences += geofence }
        fun build() = GeofencingRequest(geofences)
    }
}

class GeofencingEvent private constructor(val geofenceTransition: Int) {
    companion object {
        @JvmStatic fun fromIntent(intent: Intent) = intent.getIntExtra("transition", 0).takeIf { it != 0 }?.let(::GeofencingEvent)
    }
}

object LocationServices {
    private val clients = WeakHashMap<Context, GeofencingClient>()

    @JvmStatic fun getGeofencingClient(context: Context) = synchronized(clients) {
        clients.getOrPut(context.applicationContext) { GeofencingClient(context.applicationContext) }
    }
}

class GeofencingClient internal constructor(private val context: Context) : LocationListener {
    private class Entry(val fence: Geofence, val intent: PendingIntent, var inside: Boolean = false)
    private val entries = ConcurrentHashMap<String, Entry>()

    /**
     * This stub adds fences without a location permission check. Play services refuses to add
     * geofences when fine location access is not granted.
     */
    fun addGeofences(request: GeofencingRequest, pendingIntent: PendingIntent): Task<Void> {
        for (f in request.geofences) entries[f.requestId] = Entry(f, pendingIntent)
        context.getSystemService(LocationManager::class.java)!!
            .requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, this, Looper.getMainLooper())
        return Tasks.forResult(null)
    }

    fun removeGeofences(geofenceRequestIds: List<String>): Task<Void> {
        entries.keys.removeAll(geofenceRequestIds.toSet())
        return Tasks.forResult(null)
    }

    override fun onLocationChanged(location: Location) {
        for (e in entries.values) {
            val inside = location.distanceTo(e.fence.center) <= e.fence.radius
            if (inside == e.inside) continue
            e.inside = inside
            val transition = if (inside) Geofence.GEOFENCE_TRANSITION_ENTER else Geofence.GEOFENCE_TRANSITION_EXIT
            e.intent.send(context, 0, Intent().putExtra("transition", transition))
        }
    }
}
