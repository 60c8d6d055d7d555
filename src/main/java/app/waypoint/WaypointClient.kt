/*
 * Wraps each server endpoint in call(). call() sends JSON over HttpURLConnection with the stored
 * token and returns the parsed reply as a Result. Each public method maps that reply to the one
 * field it needs, so network, HTTP and JSON errors reach callers as failures instead of
 * exceptions.
 */
package app.waypoint

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Client of the Waypoint server at prefs.serverUrl; its refusals come back as failures. */
class WaypointClient(private val prefs: Prefs) {
    data class Geofence(val id: String, val name: String, val lat: Double, val lng: Double, val radius_m: Double)

    private fun call(method: String, path: String, body: JSONObject? = null): Result<JSONObject> = runCatching {
        val c = URL(prefs.serverUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        /**
         * Before registration the token is null, so no Authorization header is sent.
         */
        prefs.token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        /**
         * Statuses below 300 read the body. Others read errorStream, and the server's "error"
         * field becomes the failure message, for example "wrong owner secret".
         */
        val ok = c.responseCode < 300
        /**
         * A body that is not JSON throws here, and runCatching turns that into a failure too.
         */
        val json = JSONObject((if (ok) c.inputStream else c.errorStream).bufferedReader().use { it.readText() })
        if (!ok) error(json.optString("error", "HTTP ${c.responseCode}"))
        json
    }

    fun register(ownerSecret: String, deviceId: String) =
        call("POST", "/register", JSONObject().put("secret", ownerSecret).put("device", deviceId)).map { it.getString("token") }

    fun manifest() = call("GET", "/manifest").map { json ->
        val list = json.getJSONArray("fences")
        // The version is paired with the fences, which keep the order of the JSON array.
        json.getInt("version") to List(list.length()) {
            list.getJSONObject(it).run { Geofence(getString("id"), getString("name"), getDouble("lat"), getDouble("lng"), getDouble("radius_m")) }
        }
    }

    fun listGeofences() = manifest().map { it.second }

    fun addGeofence(name: String, lat: Double, lng: Double, r: Double) = call("POST", "/geofences",
        JSONObject().put("name", name).put("lat", lat).put("lng", lng).put("radius_m", r)).map { it.getString("id") }

    /**
     * The reply body is dropped, leaving only success or failure.
     */
    fun deleteGeofence(id: String) = call("DELETE", "/geofences/$id").map { }

    fun ping(lat: Double, lng: Double, accuracy: Float) = call("POST", "/ping",
        JSONObject().put("lat", lat).put("lng", lng).put("accuracy", accuracy.toDouble())).map { it.getInt("pings") }

    fun claim() = call("POST", "/claim").map { it.getString("claim") }
}
