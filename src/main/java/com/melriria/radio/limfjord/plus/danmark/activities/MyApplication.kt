/*
 * Holds the application instance and, in its companion, the process-wide current station: url,
 * name and image. Channel list taps write these values, and the player service, the home screen
 * and the notification read them. Members that read instance need onCreate to have run first,
 * because they dereference it with !!.
 */
package com.melriria.radio.limfjord.plus.danmark.activities

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.core.content.ContextCompat
import background.BackgroundService
import com.melriria.radio.limfjord.plus.danmark.R
import java.security.MessageDigest

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    fun onNotificationPermissionChecked(activity: Activity) {
        // Starts the foreground notification service whatever the permission outcome was.
        ContextCompat.startForegroundService(activity, Intent(activity, BackgroundService::class.java))
    }

    companion object {
        private var instance: MyApplication? = null
        private var radioUrl = ""
        var radioName = ""
        var radioImage = ""

        fun getInstance(): MyApplication? = instance

        fun setRadioUrl(url: String) {
            radioUrl = url
        }

        fun getRadioUrl(): String = radioUrl

        fun getAppTitle(): String = instance!!.getString(R.string.app_name)

        /** The ads SDK names a test device by the upper-case MD5 of its ANDROID_ID. */
        fun getTestDeviceId(): String {
            val androidId = Settings.Secure.getString(instance!!.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            // A null ANDROID_ID is hashed as empty text. Each of the 16 digest bytes becomes two
            // hex digits, so the result is 32 characters; for example, byte -1 gives FF.
            return MessageDigest.getInstance("MD5").digest(androidId.toByteArray())
                .joinToString("") { "%02X".format(it) }
        }
    }
}
