/*
 * Shows a fullscreen splash while it asks the server whether this device may use the app, then
 * decides how to continue. checkAppStatus sends the device check. On a true status, launch mode 1
 * opens MainActivity at once; any other mode runs a timer whose finish may pass through
 * AdManager.show, then requests the channel list and opens MainActivity. A failed, empty or false
 * check ends in showErrorDialog, whose OK button closes the task and kills the process.
 * ChannelCallback copies the first channel into MyApplication and posts ChannelsLoadedEvent over
 * EventBus.
 */
package com.melriria.radio.limfjord.plus.danmark.activities

import ads.AdManager
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Process
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.ProgressBar
import api.ApiClient
import org.greenrobot.eventbus.EventBus
import com.melriria.radio.limfjord.plus.danmark.R
import com.melriria.radio.limfjord.plus.danmark.utilities.Log
import com.melriria.radio.limfjord.plus.danmark.utilities.RadioChannelModel
import com.melriria.radio.limfjord.plus.danmark.utilities.encoding.Decode
import events.ChannelsLoadedEvent
import keys.AppKeys
import models.DevCheckResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import androidx.appcompat.app.AppCompatActivity

class ActivitySplash : AppCompatActivity() {

    private var progressBar: ProgressBar? = null
    /**
     * Measured in seconds; startCountdown multiplies it by 1000, so 5 gives a 5000 ms timer.
     */
    private var durationSeconds: Long = 5  // default 5 seconds
    private var remainingSeconds: Long = 0  // remaining time for countdown
    /**
     * A value of 1 skips the countdown after a passing check; any other value runs the countdown,
     * including the default 0.
     */
    private var launchMode = 0
    /**
     * Kept so that onDestroy can cancel a running timer.
     */
    private var countdown: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        hideSystemBars()

        // Set up UI elements
        setContentView(R.layout.activity_splash)
        progressBar = findViewById(R.id.progressBar)
        progressBar?.visibility = View.VISIBLE

        // The `!!` throws if getInstance returns null. Loading starts here, at least five seconds
        // before onFinish can call show.
        AdManager.getInstance()!!.load(this)

        // Read launch mode from the intent
        try {
            // getIntExtra returns 0 when the intent has no "i" extra.
            launchMode = intent.getIntExtra("i", 0)
        } catch (e: Exception) {
            Log.logException(e)
        }
        // The check is asynchronous, so onCreate returns at once and all navigation happens from
        // its callback.
        checkAppStatus()
    }

    fun hideSystemBars() {
        // On API 30 and later, the bars are hidden through WindowInsetsController and a swipe
        // shows them briefly; older versions use the deprecated flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window?.decorView?.windowInsetsController?.let {
                it.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }

    private fun startCountdown(durationSeconds: Long) {
        // The timer ticks once per second.
        countdown = object : CountDownTimer(durationSeconds * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounds up to whole seconds: 3400 ms left gives 3400/1000 + 1 = 4.
                remainingSeconds = millisUntilFinished / 1000 + 1
            }

            override fun onFinish() {
                // Roughly 15 in 50 launches go through the ad manager before continuing
                if ((1..50).random() <= 15) {

                    AdManager.getInstance()?.show(object : AdManager.OnCloseListener {
                        override fun onClose() {
                            remainingSeconds = 0
                            loadChannels()
                            openMainActivity()
                        }
                    })

                } else {
                    // loadChannels only enqueues the request, and openMainActivity does not wait
                    // for it, so channel data reaches the app later through the event.
                    remainingSeconds = 0
                    loadChannels()
                    openMainActivity()
                }
            }
        }.start()
    }

    override fun onDestroy() {
        // Stops onFinish from firing, and from opening MainActivity, after this activity is
        // destroyed.
        countdown?.cancel()
        super.onDestroy()
    }

    fun openMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        // Restricts the intent to this app's own package.
        intent.setPackage(packageName)
        startActivity(intent)
        // Removes the splash from the back stack.
        finish()
    }

    private fun loadChannels() {

        val call = ApiClient.service().getChannels()

        // The `?.` skips the request when the service returns no call.
        call?.enqueue(ChannelCallback())
    }

    /**
     * A plain nested class holds no reference to the activity, so it writes to MyApplication's
     * static fields instead.
     */
    private class ChannelCallback : Callback<RadioChannelModel> {
        override fun onFailure(call: Call<RadioChannelModel>, t: Throwable) {
            Log.e("error_data", t.toString())
        }

        override fun onResponse(call: Call<RadioChannelModel>, response: Response<RadioChannelModel>) {
            if (response.body() != null) {
                val model = response.body()
                // A null body list counts as size 0; an empty list leaves MyApplication unchanged
                // and posts no event.
                val size = model?.getData()?.size ?: 0
                if (size > 0) {
                    val data = model?.getData()?.get(0)
                    // If a field is null, toString stores the text "null".
                    MyApplication.setRadioUrl(data?.getUrl().toString())
                    MyApplication.radioName = data?.getName().toString()
                    MyApplication.radioImage = data?.getImage().toString()
                    EventBus.getDefault().post(ChannelsLoadedEvent())
                }
            }
        }
    }

    fun checkAppStatus() {
        // Builds a relative path carrying the devId and apikeystore query parameters.
        val init_api = "apidev.php?devId=" + Decode.decode(AppKeys.encodedDevId()) + "&apikeystore=" + "YOUR_API_KEY"
        val call = ApiClient.service().checkDevice(init_api)

        call?.enqueue(object : Callback<DevCheckResponse> {
            override fun onFailure(call: Call<DevCheckResponse>, t: Throwable) {
                showErrorDialog(this@ActivitySplash, resources.getString(R.string.splash_checkdev_not))
            }

            override fun onResponse(call: Call<DevCheckResponse>, response: Response<DevCheckResponse>) {
                if (response.body() != null) {
                    // Comparing with true makes a null status count as a failed check.
                    if (response.body()?.getStatus() == true) {
                        if (launchMode == 1) {
                            openMainActivity()
                        } else {
                            startCountdown(durationSeconds)
                        }
                    } else {
                        // Shows the server's message when present, otherwise the fixed fallback
                        // string.
                        showErrorDialog(this@ActivitySplash, response.body()?.getMessage() ?: resources.getString(R.string.splash_checkdev_not))
                    }
                } else {
                    showErrorDialog(this@ActivitySplash, resources.getString(R.string.splash_checkdev_not))
                }
            }
        })


    }

    fun showErrorDialog(context: Context, message: String) {
        val builder = androidx.appcompat.app.AlertDialog.Builder(context)
        builder.setMessage(message)
        // Pressing OK closes every activity in the task and then ends the whole process.
        builder.setPositiveButton("OK") { dialog, _ ->
            dialog.dismiss()
            finishAffinity()
            Process.killProcess(Process.myPid())
        }
        val dialog: Dialog = builder.create()
        dialog.show()
    }
}
