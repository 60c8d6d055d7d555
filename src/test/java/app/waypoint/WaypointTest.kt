/*
 * Drives MainActivity through the Compose test rule against a server process started for each
 * test. The process's stdout gives the URL and later the lines it logs, which tests compare.
 * Helpers type, tap and wait on substrings, and join() fills onboarding and waits for the first
 * sync. Robolectric shadows supply locations, permissions, Bluetooth state and TTS, and expose
 * notifications.
 */
package app.waypoint

import android.Manifest.permission
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.location.Location
import android.location.LocationManager
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

/** Every job through the screens, against the server stand-in on a free loopback port. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class WaypointTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * JUnit builds a new instance for each test, so each test gets its own server on port 0 (any
     * free port), destroyed in stopServer.
     */
    private val server = ProcessBuilder("python3", "stubs/server.py", "0", "s3cret").start()
    private val said = server.inputStream.bufferedReader()
    /**
     * The first line the server prints gives the address after "on ". Every later line is a log
     * entry that tests read in order.
     */
    private val url = "http://" + said.readLine().substringAfter("on ")
    private val app get() = WaypointApp.instance
    private val location get() = shadowOf(app.getSystemService(LocationManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private val pingButton = "I'm here — ping now"

    @After fun stopServer() = server.destroy()

    /**
     * Waits for each text in turn, up to 10 s each, matching substrings.
     */
    private fun waitFor(vararg texts: String) = texts.forEach { text ->
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
    private fun type(label: String, text: String) = rule.onNodeWithText(label, substring = true).performTextReplacement(text)
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    private fun at(lat: Double) = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = 4.0 }

    private fun join(secret: String = "s3cret") {
        type("Server URL", url)
        type("Owner secret", secret)
        tap("Join")
        // Only a correct secret leads to a sync, so a refused join waits for nothing.
        if (secret == "s3cret") waitFor("fences registered")
    }

    private fun addFence(name: String, lat: String) {
        type("Name", name)
        type("Lat", lat)
        type("Lng", "4.0")
        tap("Add geofence")
    }

    @Test fun startsOnOnboardingAndJoinWaitsForEveryField() {
        rule.onNodeWithText("Join").assertIsNotEnabled()
        type("Server URL", url)
        type("Owner secret", "s3cret")
        rule.onNodeWithText("Join").assertIsEnabled()
        // A device id that is blank after trimming must disable Join again.
        type("Device id", " ")
        rule.onNodeWithText("Join").assertIsNotEnabled()
    }

    @Test fun joinRefusesAWrongSecretThenJoins() {
        join("wrong")
        waitFor("Join failed: wrong owner secret")
        rule.onNodeWithText("Join").assertIsEnabled()
        join()
        // This is the server's first log line, since the refused join logged nothing.
        assertEquals("registered ${app.prefs.deviceId}", said.readLine())
    }

    @Test fun claimShowsTheServersAnswer() {
        join()
        tap("Claim identity")
        waitFor("identity ${app.prefs.deviceId} claimed at")
        // Skips the "registered" line logged by join().
        said.readLine()
        assertEquals("claim ${app.prefs.deviceId}", said.readLine())
    }

    @Test fun addedFencesAreRegisteredListedAndRemoved() {
        join()
        addFence("Home", "52.0")
        waitFor("fences registered: 1")
        addFence("Work", "52.1")
        waitFor("fences registered: 2")
        // With a zero radius, "Nowhere" must never be stored. After two adds and one removal only
        // Work is left and the version is 3.
        type("Radius m", "0")
        addFence("Nowhere", "52.2")
        // Recreating the activity checks that the list is loaded again from the server.
        rule.activityRule.scenario.recreate()
        waitFor("Work")
        rule.onAllNodesWithText("Remove")[0].performClick()
        rule.waitUntil { rule.onAllNodesWithText("Home").fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf("Work"), app.client.listGeofences().getOrThrow().map { it.name })
        tap("Refresh")
        waitFor("fences registered: 1", "v3")
    }

    @Test fun enteringAFenceNotifiesAndSpeaksOnlyOverAHeadset() {
        join()
        rule.onNodeWithText("headset A2DP: false").assertExists()
        addFence("Home", "52.0")
        waitFor("fences registered: 1")
        // At latitude 52.0 the device is in Home's center, so an enter fires while no headset is
        // connected and nothing is spoken.
        location.simulateLocation(at(52.0))
        rule.waitForIdle()
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED)
        // A degree of latitude away is about 111 km, so this fires an exit, now with the headset
        // connected.
        location.simulateLocation(at(53.0))
        rule.waitForIdle()
        assertEquals(setOf("Entered Home", "Left Home"), notifications.map { it.extras.getString(Notification.EXTRA_TEXT) }.toSet())
        val voice = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The init callback is called by hand, since say() only speaks after a successful init.
        voice.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("Left Home", voice.lastSpokenText)
    }

    @Test fun goDarkDropsFencesAndStopsLocationActivity() {
        join()
        app.client.addGeofence("Home", 52.0, 4.0, 300.0)
        tap("Refresh")
        waitFor("fences registered: 1")
        rule.onNode(isToggleable()).performClick()
        waitFor("fences registered: 0", "go-dark ON")
        app.client.addGeofence("Work", 52.1, 4.0, 300.0)
        // With go-dark on, sync returns the stored version 1 without fetching, though the server
        // now has Work.
        assertEquals(1, runBlocking { GeofenceService.sync(rule.activity) })
        // Home is no longer registered, so this location raises no notification.
        location.simulateLocation(at(52.0))
        tap(pingButton)
        waitFor("go-dark is on")
        assertTrue(app.prefs.fenceIds().isEmpty())
        assertTrue(notifications.isEmpty())
    }

    @Test fun theThirtyMinuteJobSyncs() {
        assertEquals(30 * 60_000L, app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single().intervalMillis)
        join()
        app.client.addGeofence("Home", 52.0, 4.0, 300.0)
        // Starts the job directly instead of waiting 30 minutes.
        Robolectric.buildService(GeofenceService::class.java).create().get().onStartJob(null)
        waitFor("fences registered: 1", "v1")
    }

    @Test fun pingSendsTheFixOrSaysWhyNot() {
        join()
        tap(pingButton)
        waitFor("no location permission")
        shadowOf(app).grantPermissions(permission.ACCESS_FINE_LOCATION)
        tap(pingButton)
        waitFor("no location fix")
        location.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(52.0))
        tap(pingButton)
        waitFor("ping: sent 52.0, 4.0", "server holds 1 ping(s)")
        said.readLine()
        // Skips the "registered" line. The server logs coordinates in its own short form, "52,4".
        assertEquals("ping ${app.prefs.deviceId} 52,4", said.readLine())
    }

    @Test fun grantingPermissionsUpdatesTheStatus() {
        join()
        waitFor("missing 4 of 4")
        tap("Grant missing permissions")
        val asked = shadowOf(rule.activity).lastRequestedPermission
        // Everything asked for except the first permission is granted.
        shadowOf(app).grantPermissions(*asked.requestedPermissions.drop(1).toTypedArray())
        // The result array is all zeros, which is PERMISSION_GRANTED, yet one permission stays
        // missing. The status therefore has to come from the actual permission state, not from
        // this array.
        rule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(4))
        waitFor("missing 1 of 4")
    }
}
