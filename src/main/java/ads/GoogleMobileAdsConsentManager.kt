/*
 * Wraps the UMP consent SDK behind a lazily created singleton. gatherConsent first refreshes
 * consent information, then loads and shows the consent form only if the SDK requires one. It
 * reports to its callback once, with null on success or with the error from whichever step failed.
 */
package ads

import android.app.Activity
import android.content.Context
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

class GoogleMobileAdsConsentManager private constructor(context: Context) {
    private val consentInformation: ConsentInformation = UserMessagingPlatform.getConsentInformation(context)

    fun canRequestAds(): Boolean = consentInformation.canRequestAds()

    fun gatherConsent(activity: Activity, onConsentGathered: (FormError?) -> Unit) {
        val params = ConsentRequestParameters.Builder().build()
        consentInformation.requestConsentInfoUpdate(activity, params,
            { UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError -> onConsentGathered(formError) } },
            { requestError -> onConsentGathered(requestError) })
    }

    companion object {
        private var instance: GoogleMobileAdsConsentManager? = null

        /**
         * The context passed on the first call is the one kept, and later contexts are ignored.
         */
        fun getInstance(context: Context): GoogleMobileAdsConsentManager =
            instance ?: GoogleMobileAdsConsentManager(context).also { instance = it }
    }
}
