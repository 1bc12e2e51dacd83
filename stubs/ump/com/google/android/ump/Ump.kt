// Stand-in for Google's UMP consent SDK (not served): the members the app calls. A consent update
// succeeds, no form is required, and then ads may be requested.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters private constructor() {
    class Builder {
        fun build() = ConsentRequestParameters()
    }
}

class ConsentInformation {
    private var updated = false

    /**
     * Never calls onFailure; the real update can fail.
     */
    fun requestConsentInfoUpdate(activity: Activity, params: ConsentRequestParameters, onSuccess: () -> Unit, onFailure: (FormError) -> Unit) {
        Handler(Looper.getMainLooper()).post {
            updated = true
            onSuccess()
        }
    }

    fun canRequestAds(): Boolean = updated
}

object UserMessagingPlatform {
    private val consentInformation = ConsentInformation()

    fun getConsentInformation(context: Context): ConsentInformation = consentInformation

    fun loadAndShowConsentFormIfRequired(activity: Activity, onDismissed: (FormError?) -> Unit) {
        onDismissed(null)
    }
}
