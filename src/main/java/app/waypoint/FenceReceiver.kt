/*
 * Turns a geofence transition broadcast into a notification and, when a headset is connected,
 * speech. The fence name comes from the "name" extra that GeofenceService puts on each fence's
 * intent.
 */
package app.waypoint

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent

/** Gets the geofencing PendingIntent: a notification names the fence, spoken too over a headset. */
class FenceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast with no transition in it ends here, so no notification is posted.
        val event = GeofencingEvent.fromIntent(intent) ?: return
        // Every transition other than enter reads as "Left".
        val verb = if (event.geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) "Entered" else "Left"
        val text = "$verb ${intent.getStringExtra("name")}"
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // Creating a channel that already exists changes nothing, so calling this on each
        // broadcast is harmless.
        manager.createNotificationChannel(NotificationChannel("fences", "Geofences", NotificationManager.IMPORTANCE_DEFAULT))
        // The id comes from the clock, so transitions in different milliseconds each keep their
        // own notification instead of replacing the last one.
        manager.notify(System.currentTimeMillis().toInt(), Notification.Builder(context, "fences")
            .setSmallIcon(android.R.drawable.ic_dialog_map).setContentTitle("Waypoint").setContentText(text).build())
        if (app().voice.isHeadsetConnected()) app().voice.say(text)
    }
}
