/*
 * Runs a flexible Play in-app update for one activity. Construction registers an install listener
 * and checks for an update, starting the flexible flow only when one is available and allowed; a
 * failed check is logged. Once the download finishes, the listener installs it, and onResume
 * repeats that step for downloads that finished while the activity was away. The host must forward
 * onResume, onActivityResult and onDestroy, and onDestroy unregisters the listener.
 */
package com.melriria.radio.limfjord.plus.danmark.utilities

import android.app.Activity
import android.content.Intent
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

class InAppUpdate(private val activity: Activity) {
    private val appUpdateManager = AppUpdateManagerFactory.create(activity)
    private val installListener = InstallStateUpdatedListener { state ->
        if (state.installStatus() == InstallStatus.DOWNLOADED) appUpdateManager.completeUpdate()
    }

    init {
        appUpdateManager.registerListener(installListener)
        appUpdateManager.appUpdateInfo.addOnSuccessListener { info ->
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                appUpdateManager.startUpdateFlowForResult(info, activity, AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE), REQUEST_CODE)
            }
        }.addOnFailureListener { Log.warn("InAppUpdate", "Update check failed: $it") }
    }

    fun onResume() {
        appUpdateManager.appUpdateInfo.addOnSuccessListener { info ->
            if (info.installStatus() == InstallStatus.DOWNLOADED) appUpdateManager.completeUpdate()
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only results for this class's request code are considered, and any result other than OK
        // is logged.
        if (requestCode == REQUEST_CODE && resultCode != Activity.RESULT_OK) Log.warn("InAppUpdate", "Update flow refused: $resultCode")
    }

    fun onDestroy() {
        appUpdateManager.unregisterListener(installListener)
    }

    companion object {
        private const val REQUEST_CODE = 500
    }
}
