/*
 * A singleton helper, not an Activity subclass. It keeps the selected index in process memory and
 * opens store pages. It tries the store app scheme first and falls back to the web page when no
 * app handles that scheme.
 */
package com.melriria.radio.limfjord.plus.danmark.activities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.melriria.radio.limfjord.plus.danmark.R

object RadioActivity {
    private var selectedIndex = 0

    fun getSelectedIndex(): Int = selectedIndex

    fun setSelectedIndex(index: Int) {
        selectedIndex = index
    }

    fun openMoreApps(activity: Activity) {
        // Encoded so that names with spaces or symbols survive in the query; for example, "A B"
        // becomes A%20B.
        val developer = Uri.encode(activity.getString(R.string.developer_name))
        open(activity, "market://search?q=pub:$developer", "https://play.google.com/store/apps/developer?id=$developer")
    }

    fun openStorePage(context: Context, pkg: String) {
        open(context, "market://details?id=$pkg", "https://play.google.com/store/apps/details?id=$pkg")
    }

    private fun open(context: Context, storeLink: String, webLink: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(storeLink)))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webLink)))
        }
    }
}
