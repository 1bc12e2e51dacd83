/*
 * Plays the current station url in a MediaPlayer. Each start drops any previous player and
 * prepares a new one asynchronously. Playback begins in the prepared callback, and destroying the
 * service releases the player.
 */
package com.melriria.radio.limfjord.plus.danmark.services

import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.os.IBinder
import com.melriria.radio.limfjord.plus.danmark.activities.MyApplication
import com.melriria.radio.limfjord.plus.danmark.utilities.Log

class RadioService : Service() {
    private var player: MediaPlayer? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Releasing first means a second start switches stations rather than playing two streams.
        release()
        player = MediaPlayer().apply { setOnPreparedListener { it.start() } }
        try {
            player?.setDataSource(MyApplication.getRadioUrl())
            player?.prepareAsync()
        } catch (e: Exception) {
            Log.logException(e)
            release()
        }
        // After the system kills it, it is not recreated until something starts it again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        release()
        super.onDestroy()
    }

    private fun release() {
        player?.release()
        player = null
    }
}
