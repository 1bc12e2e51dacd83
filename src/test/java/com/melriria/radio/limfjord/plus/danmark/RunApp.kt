/*
 * Starts the backend stub, launches the splash as a launcher would, then opens the activity it
 * starts and prints its screen.
 */
package com.melriria.radio.limfjord.plus.danmark

import android.content.Intent
import backend.BackendStub
import com.melriria.radio.limfjord.plus.danmark.activities.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RunApp : AppTest() {
    @Test
    fun run() {
        server = BackendStub().start()
        val splash = launch(ActivitySplash::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        waitFor { idle(200); shadowOf(splash).peekNextStartedActivity() != null && MyApplication.radioName.isNotEmpty() }
        val main = launch(MainActivity::class.java, shadowOf(splash).nextStartedActivity)
        // single fails the test unless exactly one of the first four drawer items is checked.
        println("Title: ${main.text(R.id.title_text)}\nChecked in the drawer: ${(0..3).map { main.menu.getItem(it) }.single { it.isChecked }.title}\nHome: ${main.text(R.id.radio_name)}")
    }
}
