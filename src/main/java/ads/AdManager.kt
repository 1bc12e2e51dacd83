/*
 * Keeps at most one interstitial ad cached and shows it on request. onAdsInitialized must run
 * before load can fetch anything, and every load call also records the activity that show later
 * uses as the host. show either calls the listener at once when no ad or activity is available, or
 * hands the ad out once and passes the listener to its dismissal callback.
 */
package ads

import android.app.Activity
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.melriria.radio.limfjord.plus.danmark.R
import com.melriria.radio.limfjord.plus.danmark.utilities.Tools

class AdManager private constructor() {

    interface OnCloseListener {
        fun onClose()
    }

    private var activity: Activity? = null
    private var adsInitialized = false
    private var interstitialAd: InterstitialAd? = null

    fun load(activity: Activity) {
        this.activity = activity
        // Only one ad is held at a time, and a call made before SDK initialization only records
        // the activity.
        if (!adsInitialized || interstitialAd != null) return
        InterstitialAd.load(activity, activity.getString(R.string.interstitial_ad_unit_id), Tools.buildAdRequest(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                }
            })
    }

    fun onAdsInitialized(activity: Activity) {
        adsInitialized = true
        load(activity)
    }

    fun show(listener: OnCloseListener) {
        val ad = interstitialAd
        val host = activity
        if (ad == null || host == null) {
            listener.onClose()
            return
        }
        // Cleared before showing so the same ad object is never shown twice; the next load call
        // fetches a fresh one.
        interstitialAd = null
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                listener.onClose()
            }
        }
        ad.show(host)
    }

    companion object {
        private val instance = AdManager()

        fun getInstance(): AdManager? = instance
    }
}
