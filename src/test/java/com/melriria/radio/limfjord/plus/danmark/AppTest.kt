/*
 * Shared base for Robolectric tests. It launches activities while keeping their controllers,
 * starts a stub backend and tears everything down after each test.
 */
package com.melriria.radio.limfjord.plus.danmark

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.*
import backend.BackendStub
import com.google.android.material.navigation.NavigationView
import keys.AppKeys
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    var server: BackendStub? = null
    val controllers = mutableListOf<ActivityController<*>>()

    /**
     * setup() drives the activity through create, start and resume before it is returned.
     */
    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(type, intent).setup().also { controllers += it }.get()

    /**
     * Writes the JSON to a temp file with every ID placeholder replaced by the device id, then
     * starts a stub serving that file.
     */
    fun backend(data: String) = BackendStub(File.createTempFile("data", ".json").apply { writeText(data.replace("ID", AppKeys.encodedDevId())) }).start()

    @After
    fun close() {
        server?.stop()
        EventBus.getDefault().unregister(this)
        // runCatching is used because a test may already have destroyed a controller itself.
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
    }
}

/**
 * Advances the paused main looper clock, running any tasks due within that time.
 */
fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/**
 * repeat is inline, so return exits waitFor as soon as the condition holds. After 250 tries, about
 * 5 s of sleeps, it throws.
 */
fun waitFor(condition: () -> Boolean) = repeat(250) { idle(); if (condition()) return; Thread.sleep(20) }.also { throw AssertionError() }

val Activity.menu get() = findViewById<NavigationView>(R.id.navigation_view).menu

fun Activity.select(id: Int) = menu.performIdentifierAction(id, 0).also { idle() }

fun Activity.click(id: Int) = findViewById<View>(id).performClick()

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

val Activity.list get() = findViewById<ListView>(R.id.list)
