package app.waypoint

import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import kotlin.concurrent.thread

/** The 30-minute background job that keeps the fence manifest fresh, and the sync that it runs. */
class GeofenceService : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        thread { sync(this); jobFinished(params, false) }
        return true
    }

    override fun onStopJob(params: JobParameters?) = true

    companion object {
        fun schedule(context: Context) {
            context.getSystemService(JobScheduler::class.java)!!.schedule(JobInfo.Builder(1,
                ComponentName(context, GeofenceService::class.java)).setPeriodic(30 * 60 * 1000L).build())
        }

        /**
         * Pulls the fence manifest, registers its fences with Play services geofencing (dropping those
         * gone from it) and stores their ids and the version. Gives the version; while go-dark is on,
         * or when the fetch fails, nothing changes and the stored version comes back.
         */
        fun sync(context: Context): Int {
            val prefs = app().prefs
            if (prefs.goDark) return prefs.fenceVersion
            val (version, fences) = app().client.manifest().getOrElse { return prefs.fenceVersion }
            val client = LocationServices.getGeofencingClient(context)
            val ids = fences.map { it.id }.toSet()
            val gone = prefs.fenceIds() - ids
            if (gone.isNotEmpty()) client.removeGeofences(gone.toList())
            for (g in fences) {
                val fence = Geofence.Builder().setRequestId(g.id).setCircularRegion(g.lat, g.lng, g.radius_m.toFloat())
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT).build()
                val intent = Intent(context, FenceReceiver::class.java).putExtra("name", g.name)
                client.addGeofences(GeofencingRequest.Builder().addGeofence(fence).build(), PendingIntent.getBroadcast(context,
                    g.id.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE))
            }
            prefs.storeFenceIds(ids)
            prefs.fenceVersion = version
            return version
        }
    }
}
