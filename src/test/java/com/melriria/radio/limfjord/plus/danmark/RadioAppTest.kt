/*
 * End-to-end Robolectric tests of the splash, main drawer, home, list, service and sleep timer
 * behaviour. Splash and list tests run against BackendStub, using either default data or JSON
 * given to backend(). Results are read from shadows that record started or stopped services,
 * activities, dialogs, toasts and logs. The class subscribes itself to ChannelsLoadedEvent to
 * count posts once countdown registers it. Several tests reach private fields by reflection, so
 * renaming remainingSeconds, reviewAttempts or player breaks them.
 */
package com.melriria.radio.limfjord.plus.danmark

import android.app.Notification.*
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.GravityCompat.START
import androidx.drawerlayout.widget.DrawerLayout
import background.BackgroundService
import backend.BackendStub
import com.google.android.gms.ads.MobileAds
import com.melriria.radio.limfjord.plus.danmark.activities.*
import com.melriria.radio.limfjord.plus.danmark.services.RadioService
import com.melriria.radio.limfjord.plus.danmark.utilities.FavouriteManager
import events.ChannelsLoadedEvent
import fragments.*
import org.greenrobot.eventbus.*
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.shadows.ShadowMediaPlayer.*
import org.robolectric.shadows.util.DataSource.toDataSource

class RadioAppTest : AppTest() {
    /**
     * Launched on first use. When it is the first launch, its controller is controllers[0], which
     * some tests save or destroy directly.
     */
    val main by lazy { launch(MainActivity::class.java) }
    val drawer get() = main.findViewById<DrawerLayout>(R.id.drawer_layout)
    val radio = RadioService::class.java.name
    /**
     * The expected screen() for home: title text, checked drawer index and fragment class. The
     * index comes from single, which throws unless exactly one of the first four items is checked.
     */
    val home = listOf("Danish Radio", 0, HomeFragment::class.java)
    var events = 0

    @Subscribe
    fun onChannelsLoaded(event: ChannelsLoadedEvent) = events++

    fun MainActivity.screen() = listOf(text(R.id.title_text), (0..3).single { menu.getItem(it).isChecked },
        supportFragmentManager.findFragmentById(R.id.frame_container)!!::class.java)

    fun opened() = shadowOf(main).nextStartedActivity

    /**
     * Each call consumes the next recorded start, so a second call reports the following one, or
     * null when none is left.
     */
    fun started() = shadowOf(app).nextStartedService?.component?.className

    fun stopped() = shadowOf(app).nextStoppedService?.component?.className

    /**
     * Thirty 20 ms steps, 600 ms in all, let the drawer animation finish.
     */
    fun settleDrawer() = repeat(30) { idle(20); drawer.computeScroll() }

    /**
     * The extra i selects the splash launch mode; the test expecting main at once passes 1.
     */
    fun splash(mode: Int = 0) = launch(ActivitySplash::class.java, Intent().putExtra("i", mode))

    /**
     * peek leaves the started activity in the queue, so later checks can still see it.
     */
    fun ActivitySplash.openedMain() = isFinishing && shadowOf(this).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name

    fun countdown() {
        EventBus.getDefault().register(this)
        val splash = splash()
        // Reads a private field by reflection; waiting for it to turn positive marks the start of
        // the countdown.
        val remaining = ActivitySplash::class.java.getDeclaredField("remainingSeconds").apply { isAccessible = true }
        waitFor { remaining.getLong(splash) > 0 }
        // Main must not open at 4,999 ms and must open at 5,000 ms, which pins the delay to five
        // seconds.
        idle(4999)
        assertFalse(splash.openedMain())
        idle(1)
        assertTrue(splash.openedMain())
    }

    @Test
    fun splashActiveIdInLaunchModeOneOpensMainAtOnce() {
        server = BackendStub().start()
        val splash = splash(1)
        waitFor { splash.openedMain() }
    }

    @Test
    fun splashCountdownThenChannelsLoaded() {
        server = BackendStub().start()
        countdown()
        // The default stub data posts exactly one ChannelsLoadedEvent and sets the first channel's
        // name and image.
        waitFor { events == 1 }
        assertEquals(listOf("Fjord Jazz", "https://radio.example.com/1.png"), listOf(MyApplication.radioName, MyApplication.radioImage))
    }

    @Test
    fun splashEmptyChannelListChangesNothing() {
        server = backend("""{"developers":[{"id":"ID","status":true}],"channels":[]}""")
        MyApplication.radioName = "before"
        countdown()
        // Real time for the request plus a looper flush, so that a late callback would have run
        // before the check.
        Thread.sleep(500)
        idle()
        assertEquals(listOf("before", 0), listOf(MyApplication.radioName, events))
    }

    @Test
    fun splashFailedCheckShowsMessageAndOkCloses() {
        val fallback = app.getString(R.string.splash_checkdev_not)
        val status = """{"developers":[{"id":"ID","status":false"""
        // Three rounds: status false with a message shows that message, while no message or no
        // server at all shows the fallback text.
        for ((data, message) in listOf("""$status,"message":"Off"}]}""" to "Off", "$status}]}" to fallback, null to fallback)) {
            // Cleared each round so the latest dialog belongs to the current round.
            ShadowDialog.reset()
            server = data?.let { backend(it) }
            val splash = splash()
            waitFor { ShadowDialog.getLatestDialog() != null }
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals(message, dialog.findViewById<TextView>(android.R.id.message).text.toString())
            dialog.findViewById<View>(android.R.id.button1).performClick()
            idle()
            assertTrue(splash.isFinishing)
            server?.stop()
        }
        // Already stopped in the loop, so close() must not stop it again.
        server = null
    }

    @Test
    fun mainStartsOnHomeWithAdsAfterConsentAndUpdateCheck() {
        assertEquals(home, main.screen())
        main.click(R.id.menu_button)
        settleDrawer()
        assertTrue(drawer.isDrawerOpen(START))
        // The ads test device list must hold exactly this device's hashed id.
        waitFor { MobileAds.requestConfiguration.testDeviceIds == listOf(MyApplication.getTestDeviceId()) }
        // The update check runs on start, and its failure is logged under the InAppUpdate tag.
        waitFor { ShadowLog.getLogsForTag("InAppUpdate").any { "Update check failed" in it.msg } }
    }

    @Test
    fun drawerSwapsScreensButNotToEmptyFavouritesAndIndexAndBackSurviveRecreation() {
        main.select(R.id.drawer_top_hits)
        assertEquals(listOf("Top hits", 1, TopHitsFragment::class.java), main.screen())
        main.select(R.id.drawer_sleep_timer)
        main.select(R.id.drawer_favourites_list)
        // An empty favourites table leaves the previous screen in place and only shows a toast.
        assertEquals("Your favourites list is empty", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Sleep timer", 2, SleepTimerFragment::class.java), main.screen())
        // Only selected_index is carried into the fresh bundle, which shows that the index alone
        // restores the checked item.
        val state = Bundle().apply { putInt("selected_index", Bundle().also { controllers[0].saveInstanceState(it) }.getInt("selected_index")) }
        val again = Robolectric.buildActivity(MainActivity::class.java).setup(state).also { controllers += it }.get()
        assertEquals(2, again.screen()[1])
        again.onBackPressedDispatcher.onBackPressed()
        assertNotNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun drawerLinksOpenStorePrivacyScreenAndReview() {
        main.select(R.id.drawer_more)
        assertEquals("market://search?q=pub:Melriria", opened().dataString)
        main.select(R.id.drawer_privacy)
        val privacy = launch(Activity_Privacy::class.java, opened())
        assertEquals("Privacy policy", privacy.text(R.id.tooltext))
        assertTrue(privacy.text(R.id.textview_privacy_policy).run { startsWith("Privacy policy") && "<" !in this })
        privacy.click(R.id.back)
        assertTrue(privacy.isFinishing)
        main.select(R.id.drawer_rate)
        waitFor { ShadowLog.getLogsForTag("Error: ").isNotEmpty() }
        assertNull(opened().dataString)
        // With the counter forced to 2, rating falls back to the store details page.
        MainActivity::class.java.getDeclaredField("reviewAttempts").apply { isAccessible = true }.setInt(main, 2)
        main.select(R.id.drawer_rate)
        assertEquals("market://details?id=" + main.packageName, opened().dataString)
    }

    @Test
    fun backClosesOpenDrawerElseShowsExitDialog() {
        drawer.openDrawer(START, false)
        main.onBackPressedDispatcher.onBackPressed()
        settleDrawer()
        assertFalse(drawer.isDrawerOpen(START))
        assertNull(ShadowDialog.getLatestDialog())
        main.onBackPressedDispatcher.onBackPressed()
        idle()
        val buttons = listOf(android.R.id.button1, android.R.id.button2, android.R.id.button3).map { ShadowDialog.getLatestDialog().findViewById<TextView>(it) }
        // The ad view is attached while the exit dialog shows; destroying the activity later
        // clears the static reference.
        assertTrue(MainActivity.getAdView()!!.isAttachedToWindow)
        assertEquals(listOf("Quit", "Minimize", "Cancel"), buttons.map { it.text })
        buttons[1].performClick()
        idle()
        assertTrue(opened().hasCategory(Intent.CATEGORY_HOME))
        controllers[0].pause().stop().destroy()
        assertNull(MainActivity.getAdView())
    }

    @Test
    fun notificationPermissionThenBackgroundService() {
        val request = shadowOf(main).lastRequestedPermission
        assertNull(started())
        // A denied result (-1) still starts the background service.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        assertEquals(BackgroundService::class.java.name, started())
        MyApplication.radioName = "Aalborg Pop"
        val extras = shadowOf(Robolectric.buildService(BackgroundService::class.java).create().startCommand(0, 1).get()).lastForegroundNotification.extras
        // The title comes from the app name, and the text comes from the current station name.
        assertEquals(listOf("Danish Radio", "Aalborg Pop"), listOf(EXTRA_TITLE, EXTRA_TEXT).map { extras.getString(it) })
    }

    @Test
    fun homeRefreshesPlaysStopsAndAddsFavouriteOnce() {
        MyApplication.radioName = "Fjord Jazz"
        EventBus.getDefault().post(ChannelsLoadedEvent())
        assertEquals("Fjord Jazz", main.text(R.id.radio_name))
        main.click(R.id.play)
        main.click(R.id.stop)
        // Two taps leave one row because url is the table key.
        repeat(2) { main.click(R.id.add_favourite) }
        assertEquals(listOf(radio, radio), listOf(started(), stopped()))
        assertEquals(listOf("Fjord Jazz"), FavouriteManager(main).getFavourites().map { it.getName() })
    }

    @Test
    fun radioServicePlaysSwitchesAndReleases() {
        val player = RadioService::class.java.getDeclaredField("player").apply { isAccessible = true }
        val service = Robolectric.buildService(RadioService::class.java).create()
        // Each url gets shadow media info so that prepare succeeds; the second start releases the
        // first player.
        val players = listOf("http://a/1", "http://a/2").map {
            addMediaInfo(toDataSource(it), MediaInfo(1, 0))
            MyApplication.setRadioUrl(it)
            service.startCommand(0, 1)
            idle()
            shadowOf(player.get(service.get()) as MediaPlayer)
        }
        // The first player has ended, and the second is playing the second url.
        assertEquals(listOf(toDataSource("http://a/2"), State.END, State.STARTED), listOf(players[1].dataSource, players[0].state, players[1].state))
        service.destroy()
        assertEquals(State.END, players[1].state)
    }

    @Test
    fun topHitsListsBackendChannelsAndTapPlaysThenHome() {
        server = BackendStub().start()
        main.select(R.id.drawer_top_hits)
        // The default stub lists three channels; tapping position 1 picks the second one.
        waitFor { main.list.count == 3 }
        main.list.performItemClick(null, 1, 0)
        idle()
        assertEquals(listOf("Aalborg Pop", radio), listOf(MyApplication.radioName, started()))
        assertEquals(home, main.screen())
    }

    @Test
    fun favouritesListsSavedChannelsAndTapPlays() {
        FavouriteManager(main).addFavourite("NK", "http://a/nk", "")
        main.select(R.id.drawer_favourites_list)
        assertEquals(listOf("Favourites", 3, FavouritesFragment::class.java), main.screen())
        main.list.performItemClick(null, 0, 0)
        // The count shows the single saved row, and the tap sets its url and starts the service.
        assertEquals(listOf(1, "http://a/nk", radio), listOf(main.list.count, MyApplication.getRadioUrl(), started()))
    }

    @Test
    fun sleepTimerStopsRadioOnlyWhenItsTimeHasPassed() {
        main.select(R.id.drawer_sleep_timer)
        main.list.performItemClick(null, 0, 0)
        assertEquals("The radio stops in 15 minutes", ShadowToast.getTextOfLatestToast())
        // At 899,999 ms after the tap nothing has stopped; one more millisecond stops the radio.
        idle(15 * 60_000L - 1)
        assertNull(stopped())
        idle(1)
        assertEquals(radio, stopped())
    }
}
