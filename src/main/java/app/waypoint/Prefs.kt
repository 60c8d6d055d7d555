/*
 * Backs each setting with a property delegate. The delegate reads SharedPreferences once into
 * Compose state, serves every read from that state, and on set writes to both.
 */
package app.waypoint

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Settings in SharedPreferences, each also Compose state so that the screens follow it. */
class Prefs(context: Context) {
    private val store = context.getSharedPreferences("waypoint", Context.MODE_PRIVATE)

    var serverUrl by pref("serverUrl", "")
    var deviceId by pref<String?>("deviceId", null)
    /** Handed back by the server at registration, for later calls. */
    var token by pref<String?>("token", null)
    var onboarded by pref("onboarded", false)
    var goDark by pref("goDark", false)
    var fenceVersion by pref("fenceVersion", 0)
    /**
     * Kept private, so other code only reaches it through the fenceIds and storeFenceIds
     * functions.
     */
    private var fences by pref("fenceIds", emptySet<String>())

    fun fenceIds(): Set<String> = fences
    fun storeFenceIds(ids: Set<String>) { fences = ids }

    private fun <T> pref(key: String, default: T) = object : ReadWriteProperty<Any?, T> {
        // Read only when the delegate is built. A key that was never stored gives the default, for
        // example fenceVersion 0 on a fresh install.
        val state = mutableStateOf(store.all[key] as T? ?: default)
        override fun getValue(thisRef: Any?, property: KProperty<*>) = state.value
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            // State is set before the disk write, so screens show the new value at once while
            // apply() saves it in the background.
            state.value = value
            store.edit().apply {
                // The type is chosen from the runtime value. Null goes to putString(key, null),
                // which removes the key, so the default returns after a restart.
                when (value) {
                    is Boolean -> putBoolean(key, value)
                    is Int -> putInt(key, value)
                    is Set<*> -> putStringSet(key, value as Set<String>)
                    else -> putString(key, value as String?)
                }
            }.apply()
        }
    }
}
