// Stand-in for the Google Mobile Ads SDK (not served): the members the app calls. Ads load at once; a banner is a grey strip.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

enum class AdSize { BANNER }

class LoadAdError(val message: String)

abstract class AdListener {
    open fun onAdClosed() {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
    open fun onAdLoaded() {}
}

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
}

class AdView(context: Context) : View(context) {
    var adUnitId: String? = null
    var adSize: AdSize? = null
    var adListener: AdListener? = null

    /**
     * The SDK fetches an ad and may report onAdFailedToLoad; this stub fetches nothing, paints the
     * view light grey and always posts onAdLoaded.
     */
    fun loadAd(request: AdRequest) {
        setBackgroundColor(Color.LTGRAY)
        post { adListener?.onAdLoaded() }
    }

    fun destroy() { adListener = null }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) = setMeasuredDimension(MeasureSpec.getSize(widthSpec), (50 * resources.displayMetrics.density).toInt())
}

class RequestConfiguration private constructor(val testDeviceIds: List<String>) {
    class Builder {
        private var testDeviceIds = emptyList<String>()
        fun setTestDeviceIds(ids: List<String>) = apply { testDeviceIds = ids }
        fun build() = RequestConfiguration(testDeviceIds)
    }
}

object MobileAds {
    var requestConfiguration = RequestConfiguration.Builder().build()
        private set

    fun setRequestConfiguration(config: RequestConfiguration) {
        requestConfiguration = config
    }

    fun initialize(context: Context, onComplete: () -> Unit) {
        Handler(Looper.getMainLooper()).post(onComplete)
    }
}
