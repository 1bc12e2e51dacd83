// Stand-in for the Google Mobile Ads SDK's interstitial: it loads at once and, shown, is dismissed at once.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
}

class InterstitialAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) {
        // Dismissal fires before show returns, unlike the real ad.
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            Handler(Looper.getMainLooper()).post { callback.onAdLoaded(InterstitialAd()) }
        }
    }
}
