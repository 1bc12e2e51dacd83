/*
 * Small shared helpers for ad unit ids, ad requests and delayed tasks.
 */
package com.melriria.radio.limfjord.plus.danmark.utilities

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.melriria.radio.limfjord.plus.danmark.R

object Tools {
    fun getBannerAdUnitId(context: Context): String = context.getString(R.string.banner_ad_unit_id)

    fun runDelayed(delayMillis: Long, task: () -> Unit) {
        // Posted on the main looper, so the task runs on the UI thread after the delay.
        Handler(Looper.getMainLooper()).postDelayed(task, delayMillis)
    }

    fun buildAdRequest(): AdRequest = AdRequest.Builder().build()
}
