/*
 * Keeps the device's registered geofences in step with the server's manifest. The app calls
 * schedule() at start to set a periodic job. onStartJob runs sync on the main scope and reports
 * the job finished once sync returns. sync fetches the manifest on the IO dispatcher, removes
 * fences that are no longer listed, registers each listed one with a broadcast to FenceReceiver,
 * and stores the ids and the version in Prefs. When go-dark is on or the fetch fails, sync returns
 * the stored version and changes nothing.
 */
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The 30-minute job that keeps the fence manifest fresh. */
class GeofenceService : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        // Returning true tells the scheduler that work goes on after return. jobFinished(false)
        // then ends the job without asking for a retry.
        MainScope().launch { sync(this@GeofenceService); jobFinished(params, false) }
        return true
    }

    /**
     * Returning true asks the scheduler to run a stopped job again later.
     */
    override fun onStopJob(params: JobParameters?) = true

    companion object {
        fun schedule(context: Context) {
            // Job id 1 is fixed, so scheduling again at each app start replaces the pending job
            // rather than adding another. The period is 30 × 60 × 1000 = 1,800,000 ms.
            context.getSystemService(JobScheduler::class.java)!!.schedule(JobInfo.Builder(1,
                ComponentName(context, GeofenceService::class.java)).setPeriodic(30 * 60 * 1000L).build())
        }

        /** Registers the manifest's fences off the main thread; stores their ids and its version. */
        suspend fun sync(context: Context): Int = withContext(Dispatchers.IO) {
            val prefs = app().prefs
            if (prefs.goDark) return@withContext prefs.fenceVersion
            val (version, fences) = app().client.manifest().getOrElse { return@withContext prefs.fenceVersion }
            val client = LocationServices.getGeofencingClient(context)
            val ids = fences.map { it.id }.toSet()
            (prefs.fenceIds() - ids).takeIf { it.isNotEmpty() }?.let { client.removeGeofences(it.toList()) }
            for (g in fences) {
                val fence = Geofence.Builder().setRequestId(g.id).setCircularRegion(g.lat, g.lng, g.radius_m.toFloat())
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT).build()
                val intent = Intent(context, FenceReceiver::class.java).putExtra("name", g.name)
                // A request code taken from the id gives each fence its own PendingIntent, so one
                // fence's name extra doesn't overwrite another's. FLAG_UPDATE_CURRENT puts a
                // renamed fence's new name in place.
                client.addGeofences(GeofencingRequest.Builder().addGeofence(fence).build(), PendingIntent.getBroadcast(context,
                    g.id.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE))
            }
            prefs.storeFenceIds(ids)
            prefs.fenceVersion = version
            version
        }
    }
}
