/*
 * Shows a privacy policy bundled in the app's assets, rendered as HTML in a TextView below a title
 * bar with a back button. onCreate binds the views and calls loadPolicyText, which reads the whole
 * asset into a string, keeps it in privacyText and renders it with HtmlCompat. onResume repeats
 * that load each time the screen comes back to the foreground.
 */
package com.melriria.radio.limfjord.plus.danmark.activities

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.melriria.radio.limfjord.plus.danmark.R
import androidx.core.text.HtmlCompat
import java.io.IOException
import androidx.appcompat.app.AppCompatActivity

class Activity_Privacy : AppCompatActivity() {


    var titleText: TextView? = null
    var backButton: ImageView? = null
    var progressBar : ProgressBar? = null
    var policyTextView   : TextView? = null
    var privacyText : String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)
        titleText = findViewById<TextView>(R.id.tooltext)
        backButton = findViewById<ImageView>(R.id.back)
        progressBar = findViewById<ProgressBar>(R.id.progress)
        progressBar?.setVisibility(View.VISIBLE)
        titleText!!.setText(resources.getString(R.string.drawer_privacy_policy))
        // Goes through onBackPressedDispatcher so that any registered back callbacks run before
        // the activity finishes.
        backButton!!.setOnClickListener { view: View? -> onBackPressedDispatcher.onBackPressed() }
        policyTextView = findViewById<TextView>(R.id.textview_privacy_policy)
        loadPolicyText()
        // The load is synchronous, so the progress bar is visible only while onCreate runs.
        progressBar!!.setVisibility(View.GONE)

    }

    fun loadPolicyText() {
        val text: String
        try {
            val inputStream = assets.open("privarcypolicy.txt")
            // The buffer is sized from available() and filled by one read call.
            val buffer = ByteArray(inputStream.available())
            inputStream.read(buffer)
            inputStream.close()
            text = String(buffer, Charsets.UTF_8)
        } catch (e: IOException) {
            // The IOException is rethrown unchecked, so a missing asset crashes the activity.
            throw RuntimeException(e)
        }
        privacyText = text
        policyTextView?.text = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    override fun onResume() {
        // onResume also follows onCreate on first start, so the text is loaded twice at launch.
        loadPolicyText()
        super.onResume()
    }
}
