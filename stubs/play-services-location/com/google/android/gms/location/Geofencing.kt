/*
 * Stand-in for the geofencing part of Play services location (com.google.android.gms.location),
 * which can't run without a Google Play services host. Only the members the app calls, with the
 * real API's signatures. The client keeps the registered fences per application and follows the
 * location that Android's LocationManager reports: when it enters or leaves a fence, the fence's
 * PendingIntent is sent with the transition, which GeofencingEvent.fromIntent reads back.
 */
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.WeakHashMap

class Geofence private constructor(val requestId: String, internal val center: Location, internal val radius: Float,
    internal val expiresAt: Long, internal val transitionTypes: Int) {

    class Builder {
        private var requestId = ""
        private val center = Location("")
        private var radius = 0f
        private var expiresAt = Long.MAX_VALUE
        private var transitionTypes = 0

        fun setRequestId(requestId: String) = apply { this.requestId = requestId }
        fun setCircularRegion(latitude: Double, longitude: Double, radius: Float) = apply {
            center.latitude = latitude
            center.longitude = longitude
            this.radius = radius
        }
        fun setExpirationDuration(durationMillis: Long) = apply {
            expiresAt = if (durationMillis < 0) Long.MAX_VALUE else SystemClock.elapsedRealtime() + durationMillis
        }
        fun setTransitionTypes(transitionTypes: Int) = apply { this.transitionTypes = transitionTypes }
        fun build() = Geofence(requestId, center, radius, expiresAt, transitionTypes)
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
        fun build() = GeofencingRequest(geofences.toList())
    }
}

class GeofencingEvent private constructor(val geofenceTransition: Int) {
    companion object {
        internal const val TRANSITION = "geofence_transition"

        @JvmStatic fun fromIntent(intent: Intent): GeofencingEvent? =
            intent.getIntExtra(TRANSITION, 0).takeIf { it != 0 }?.let { GeofencingEvent(it) }
    }
}

object LocationServices {
    private val clients = WeakHashMap<Context, GeofencingClient>()

    @JvmStatic fun getGeofencingClient(context: Context): GeofencingClient = synchronized(clients) {
        clients.getOrPut(context.applicationContext) { GeofencingClient(context.applicationContext) }
    }
}

class GeofencingClient internal constructor(private val context: Context) : LocationListener {
    private class Entry(val fence: Geofence, val intent: PendingIntent, var inside: Boolean = false)
    private val entries = LinkedHashMap<String, Entry>()
    private val locationManager = context.getSystemService(LocationManager::class.java)!!

    fun addGeofences(request: GeofencingRequest, pendingIntent: PendingIntent): Task<Void> {
        synchronized(entries) { for (f in request.geofences) entries[f.requestId] = Entry(f, pendingIntent) }
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, this, Looper.getMainLooper())
        return Tasks.forResult(null)
    }

    fun removeGeofences(geofenceRequestIds: List<String>): Task<Void> {
        synchronized(entries) { entries.keys.removeAll(geofenceRequestIds.toSet()) }
        return Tasks.forResult(null)
    }

    override fun onLocationChanged(location: Location) = synchronized(entries) {
        entries.values.removeAll { it.fence.expiresAt < SystemClock.elapsedRealtime() }
        for (e in entries.values) {
            val inside = location.distanceTo(e.fence.center) <= e.fence.radius
            if (inside == e.inside) continue
            e.inside = inside
            val transition = if (inside) Geofence.GEOFENCE_TRANSITION_ENTER else Geofence.GEOFENCE_TRANSITION_EXIT
            if (e.fence.transitionTypes and transition != 0) {
                e.intent.send(context, 0, Intent().putExtra(GeofencingEvent.TRANSITION, transition))
            }
        }
    }
}
