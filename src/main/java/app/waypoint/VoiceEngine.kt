/*
 * Reports whether an A2DP headset is connected, and speaks text through a new TextToSpeech
 * instance on each call.
 */
package app.waypoint

import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.speech.tts.TextToSpeech

class VoiceEngine(private val context: Context) {
    /** Whether a Bluetooth A2DP device is connected (false without Bluetooth or its permission). */
    fun isHeadsetConnected() = runCatching {
        context.getSystemService(BluetoothManager::class.java)!!.adapter
            .getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED
    }.getOrDefault(false)

    fun say(text: String) {
        // lateinit lets the init callback refer to the instance being built.
        lateinit var tts: TextToSpeech
        // Speaking waits for a successful init. QUEUE_ADD lets speech that is already queued
        // finish first, and the text doubles as the utterance id.
        tts = TextToSpeech(context) { if (it == TextToSpeech.SUCCESS) tts.speak(text, TextToSpeech.QUEUE_ADD, null, text) }
    }
}
