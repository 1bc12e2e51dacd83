/*
 * Runs the main screen: a drawer-driven activity that swaps fragments into one container, gathers
 * ad consent, starts mobile ads once, and offers an exit dialog with a banner ad when back is
 * pressed with the drawer closed. onCreate inflates the binding, then setupNavigation creates the
 * in-app update helper, starts consent gathering and shows HomeFragment. Drawer taps and
 * TabChangeEvents from the event bus both go through selectDrawerItem. The selected tab index is
 * kept through RadioActivity and saved into the instance state, so recreation re-checks the right
 * menu item. The banner AdView sits in the companion, so it is held outside any single activity
 * instance until onDestroy releases it.
 */
package com.melriria.radio.limfjord.plus.danmark.activities

import androidx.activity.OnBackPressedCallback

import org.greenrobot.eventbus.Subscribe

import ads.AdManager
import ads.GoogleMobileAdsConsentManager

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Display
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.Toast

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import background.BackgroundService

import com.melriria.radio.limfjord.plus.danmark.R
import com.melriria.radio.limfjord.plus.danmark.services.RadioService
import com.melriria.radio.limfjord.plus.danmark.utilities.FavouriteManager
import com.melriria.radio.limfjord.plus.danmark.utilities.InAppUpdate
import com.melriria.radio.limfjord.plus.danmark.utilities.Log
import com.melriria.radio.limfjord.plus.danmark.utilities.Tools
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.material.navigation.NavigationView

import config.AppConfig

import databinding.ActivityMainBinding

import events.TabChangeEvent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import fragments.FavouritesFragment
import fragments.HomeFragment
import fragments.SleepTimerFragment
import fragments.TopHitsFragment

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.system.exitProcess

import org.greenrobot.eventbus.ThreadMode

class MainActivity : androidx.appcompat.app.AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Nullable backing field; the binding getter throws if it is read before onCreate assigns it.
     */
    private var _binding: ActivityMainBinding? = null
    private val binding get() = _binding!!

    /* -------- state -------- */
    private val logTag = "MainActivity"
    private lateinit var googleMobileAdsConsentManager: GoogleMobileAdsConsentManager
    private lateinit var activity: Activity
    /**
     * Both initConsentManager and the consent callback can call initializeAds; getAndSet lets only
     * the first call go through.
     */
    private val adsInitStarted = AtomicBoolean(false)

    private lateinit var inAppUpdate: InAppUpdate
    private var reviewManager: com.google.android.play.core.review.ReviewManager? = null
    private var reviewInfo: com.google.android.play.core.review.ReviewInfo? = null
    /**
     * Counts successful review-flow requests; requestAppRating uses it to choose between the
     * in-app review and the store page.
     */
    private var reviewAttempts = 0

    /**
     * Starts enabled and is registered with this activity as lifecycle owner, so it handles every
     * back press while the activity is started.
     */
    private val drawerBackCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START)
            } else {
                showExitDialogFromBack(this@MainActivity)
            }
        }
    }

    /* -------- ui helpers -------- */


    fun setCheckedMenuItem(id: Int) = with(binding) {
        // Checks only the item whose index equals id; any id outside 0..3 leaves all four
        // unchecked. The id is also stored in RadioActivity, which onSaveInstanceState reads back.
        navigationView.menu.getItem(0).isChecked = id == 0
        navigationView.menu.getItem(1).isChecked = id == 1
        navigationView.menu.getItem(2).isChecked = id == 2
        navigationView.menu.getItem(3).isChecked = id == 3
        RadioActivity.setSelectedIndex(id)
    }
    /**
     * Any exception while building or showing the dialog is logged and swallowed, so a back press
     * cannot crash the activity here.
     */
    fun showAdDialog() = try {
        val builder = AlertDialog.Builder(this).apply {
            setIcon(R.mipmap.ic_launcher)
            setTitle(R.string.app_name)
            setMessage(resources.getString(R.string.message))
        }

        // Create the banner AdView shown in the exit dialog
        sharedAdView?.destroy()
        sharedAdView = AdView(this).apply {
            adUnitId = Tools.getBannerAdUnitId(this@MainActivity)
            adSize = AdSize.BANNER
            adListener = object : com.google.android.gms.ads.AdListener() {
                override fun onAdClosed() {
                    // load a fresh banner
                    reloadBannerAd(this@MainActivity)
                    super.onAdClosed()
                }
                // A failed load schedules a retry after 5000 ms; reloadBannerAd then loads into
                // whatever sharedAdView holds at that time.
                override  fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Log.debug("Banner ad failed to load: %s", loadAdError.message)
                    // try again after 5 seconds
                    Tools.runDelayed(5000L) {
                        reloadBannerAd(this@MainActivity)
                        Log.debug("DelayedTask", "Task executed after 5 seconds")
                    }
                    super.onAdFailedToLoad(loadAdError)
                }
                override fun onAdLoaded() {
                    Log.debug("Banner ad load: %s", "Succesfull")
                    super.onAdLoaded()
                }
            }

            loadAd(Tools.buildAdRequest())
        }

        // Wraps the banner in a vertical layout so it can serve as the dialog's custom view.
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(sharedAdView)
        }

        val alert = builder.apply {
            setView(layout)
            // Quit finishes the activity and then ends the whole process, stopping anything else
            // running in it.
            setPositiveButton(resources.getString(R.string.quit)) { dialog, _ ->
                finish(); android.os.Process.killProcess(android.os.Process.myPid()); exitProcess(0)
            }
            // Minimize only sends the user to the launcher; the activity stays alive in the
            // background.
            setNegativeButton(resources.getString(R.string.minimize)) { _, _ -> goToHomeScreen() }
            setNeutralButton(resources.getString(R.string.cancel)) { _, _ -> Log.debug("Main","press cancel") }
        }.create()
        alert.show()
    } catch (e: Exception) { Log.error(e) }

    /**
     * Does nothing once sharedAdView is null, for example after onDestroy has cleared it.
     */
    private fun loadBannerAd() {
        // load a new ad into the shared AdView
        sharedAdView?.loadAd(Tools.buildAdRequest())
    }

    private fun initConsentManager() {
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager
            .getInstance(applicationContext)
        // Consent may already permit ads from an earlier session, so ads start immediately when
        // possible; the callback tries again after the form finishes.
        googleMobileAdsConsentManager.gatherConsent(this@MainActivity) { onConsentUpdated(this, it) }
        if (googleMobileAdsConsentManager.canRequestAds()) initializeAds()
    }


    private fun goToHomeScreen() {
        val home = Intent(Intent.ACTION_MAIN)
        home.addCategory(Intent.CATEGORY_HOME)
        home.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(home)
    }

    /* -------- menu/drawer -------- */
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        selectDrawerItem(menuItem.itemId)
        // Returns false so NavigationView does not check the item itself; checked state is set by
        // setCheckedMenuItem.
        return false
    }

    /**
     * Content branches fall through to replaceFragment with index mapping home 0, top hits 1,
     * sleep timer 2, favourites 3. Action branches (more, privacy, rate) return true early without
     * touching the fragment. Unknown ids return false and change nothing.
     */
    private fun selectDrawerItem(id: Int): Boolean = with(binding) {
        val fragment: Fragment
        when (id) {
            R.id.drawer_home -> { drawerLayout.closeDrawer(GravityCompat.START); setCheckedMenuItem(0); titleText.text = MyApplication.getAppTitle(); fragment = HomeFragment() }
            R.id.drawer_top_hits -> { drawerLayout.closeDrawer(GravityCompat.START); setCheckedMenuItem(1); titleText.text = activity.resources.getString(R.string.top_hits); fragment = TopHitsFragment() }
            R.id.drawer_sleep_timer -> { drawerLayout.closeDrawer(GravityCompat.START); setCheckedMenuItem(2); titleText.text = activity.resources.getString(R.string.sleep_time); fragment = SleepTimerFragment() }
            R.id.drawer_favourites_list -> {
                val dbHelper = FavouriteManager(this@MainActivity)
                // With no favourites the drawer stays open and no index or fragment changes; only
                // a toast is shown.
                if (dbHelper.getFavourites().isEmpty()) { Toast.makeText(this@MainActivity, resources.getString(R.string.favorite_emptylist), Toast.LENGTH_LONG).show(); return false }
                drawerLayout.closeDrawer(GravityCompat.START); setCheckedMenuItem(3); titleText.text = activity.resources.getString(R.string.list_favourites); fragment = FavouritesFragment()
            }
            R.id.drawer_more -> { drawerLayout.closeDrawer(GravityCompat.START); RadioActivity.openMoreApps(activity); return true }
            R.id.drawer_privacy -> { drawerLayout.closeDrawer(GravityCompat.START); startActivity(Intent(activity, Activity_Privacy::class.java)); return true }
            R.id.drawer_rate -> {
                drawerLayout.closeDrawer(GravityCompat.START)

                requestAppRating()
                return true
            }
            else -> return false
        }

        // Not added to the back stack, so back reaches drawerBackCallback instead of popping
        // fragments.
        replaceFragment(fragment, false)
        return false
    }

    /* -------- permissions/reviews/ads -------- */
    private fun requestNotificationPermission() {
        try {
            // The POST_NOTIFICATIONS runtime permission exists only from API 33. Every path,
            // including an exception, ends in onNotificationPermissionChecked, either here or
            // later in onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                    // Request code 101 is matched in onRequestPermissionsResult.
                    androidx.core.app.ActivityCompat.requestPermissions(this, arrayOf("android.permission.POST_NOTIFICATIONS"), 101)
                } else { MyApplication.getInstance()?.onNotificationPermissionChecked(activity) }
            } else { MyApplication.getInstance()?.onNotificationPermissionChecked(activity) }
        } catch (e: Exception) { Log.error(e); MyApplication.getInstance()?.onNotificationPermissionChecked(activity) }
    }

    private fun requestAppRating() {
        // after two successful review requests, open the store page instead
        if (reviewAttempts <= 1) {
            reviewManager =  com.google.android.play.core.review.ReviewManagerFactory.create(this)
            reviewManager!!.requestReviewFlow().addOnCompleteListener { tk ->
                if (tk.isSuccessful) {
                    reviewAttempts += 1
                    reviewInfo = tk.result
                    val flow = reviewManager!!.launchReviewFlow(this, reviewInfo!!)
                    flow.addOnCompleteListener { /* no-op */ }
                } else {
                    // Clearing the manager makes the next attempt create a new one.
                    reviewManager = null
                    Log.debug("Error: ", tk.exception.toString())
                }
            }
        } else {
            RadioActivity.openStorePage(this, this.packageName)
        }

    }

    fun initializeAds() {
        if (!adsInitStarted.getAndSet(true)) {
            try {
                // Initialization runs on an IO coroutine. onAdsInitialized below is called right
                // after launch, without waiting for initialize to finish.
                CoroutineScope(Dispatchers.IO).launch {
                    // Test device ids are set before initialize so they apply to the first
                    // requests.
                    if (AppConfig.isTestMode()) {
                        val testList = listOf(MyApplication.getTestDeviceId())
                        val config = RequestConfiguration.Builder().setTestDeviceIds(testList).build()
                        MobileAds.setRequestConfiguration(config)
                        MobileAds.initialize(this@MainActivity) {}
                    } else {
                        MobileAds.initialize(this@MainActivity) { }
                    }
                }
                AdManager.getInstance()?.onAdsInitialized(this)
            } catch (e: Exception) { Log.error(e) }
        }
    }

    private fun setupDrawerToggle() = with(binding) {
        menuButton.setOnClickListener { drawerLayout.openDrawer(GravityCompat.START) }
    }

    /**
     * Replaces whatever fragment occupies frame_container; the transaction is added to the back
     * stack only when asked.
     */
    fun replaceFragment(fragment: Fragment, addToBackStack: Boolean) {
        supportFragmentManager
            .beginTransaction().apply {
                replace(R.id.frame_container, fragment)
                if (addToBackStack) addToBackStack(null)
            }
            .commit()
    }

    /* -------- lifecycle -------- */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Depends on inAppUpdate having been created in setupNavigation during onCreate.
        inAppUpdate.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        activity = this
        // Must run after the binding and the activity field are set, since setupNavigation uses
        // both.
        setupNavigation()
        setupDrawerToggle()

        // On recreation the checked item comes from the saved index. Permission and back callback
        // registration run on a fresh start, the callback on recreation too, while setupNavigation has already shown
        // HomeFragment again.
        if (savedInstanceState != null) {
            // Restores the check mark from the index saved in onSaveInstanceState, over the item 0
            // check that setupNavigation just applied.
            binding.navigationView.menu.getItem(savedInstanceState.getInt("selected_index")).isChecked = true
        } else {
            requestNotificationPermission()
        }
        onBackPressedDispatcher.addCallback(this, drawerBackCallback)
    }

    override fun onDestroy() {
        inAppUpdate.onDestroy()

        // Resets the review count, so the next instance starts again from the in-app review.
        reviewAttempts = 0
        sharedAdView?.destroy(); sharedAdView = null

        if (AppConfig.shouldKillOnDestroy()) {
            // A configuration change only recreates the activity.
            if (isChangingConfigurations) return super.onDestroy()
            // Both services are stopped before the process is killed.
            stopService(Intent(this, RadioService::class.java))
            stopService(Intent(this, BackgroundService::class.java))
            android.os.Process.killProcess(android.os.Process.myPid())
            exitProcess(0)
        }
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Runs whether the permission was granted or denied; only the request code is checked.
        if (requestCode == 101) { MyApplication.getInstance()?.onNotificationPermissionChecked(activity) }
    }

    override fun onResume() {
        super.onResume()
        inAppUpdate.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // RadioActivity holds the index last passed to setCheckedMenuItem.
        outState.putInt("selected_index", RadioActivity.getSelectedIndex())
    }

    override fun onStart() {
        super.onStart()
        // Registered in onStart and unregistered in onStop, so tab events are received only while
        // the activity is started.
        org.greenrobot.eventbus.EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread because selectDrawerItem touches views and fragments; the tab
     * id must be a drawer menu id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTabChangeEvent(event: TabChangeEvent) { selectDrawerItem(event.getTabId()) }

    /* -------- setup -------- */
    private fun setupNavigation() = with(binding) {
        // Created first so the lifecycle forwarders in onResume, onActivityResult and onDestroy
        // have an instance.
        inAppUpdate = InAppUpdate(activity)

        // gather user consent for ads
        initConsentManager()

        titleText.text = MyApplication.getAppTitle()
        navigationView.setNavigationItemSelectedListener(this@MainActivity)
        // Runs on recreation too, so HomeFragment is shown again regardless of which fragment was
        // selected before.
        navigationView.menu.getItem(0).isChecked = true
        replaceFragment(HomeFragment(), false)
    }

    companion object {

        /**
         * Both ends are inclusive: isInRange(5, 1, 5) is true. If min is greater than max the
         * range is empty and the result is false.
         */
        fun isInRange(number: Int, min: Int, max: Int): Boolean {
            return number in min..max
        }



        /**
         * Builds a context for the default display, so the metrics come from that display rather
         * than from whichever display the given context belongs to.
         */
        fun getDisplayMetrics(context: Context): DisplayMetrics {
            val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            val display = displayManager.getDisplay(Display.DEFAULT_DISPLAY)
            return context.createDisplayContext(display).resources.displayMetrics
        }

        /**
         * Companion field that outlives any one activity; at most one banner is held at a time.
         */
        private var sharedAdView: AdView? = null

        fun getAdView(): AdView? {
            return sharedAdView
        }

        private fun showExitDialogFromBack(activity: MainActivity) {
            activity.showAdDialog()
        }


        /**
         * A form error is only logged; canRequestAds is still checked, since ads may be allowed
         * despite the error.
         */
        private fun onConsentUpdated(activity: MainActivity, error: com.google.android.ump.FormError?) {
            error?.let {
                Log.warn(
                    activity.logTag,
                    String.format("%s: %s", it.errorCode, it.message)
                )
            }

            activity.googleMobileAdsConsentManager.let {
                if (it.canRequestAds()) activity.initializeAds()
            }
        }


        /**
         * Lets the ad listener reach the private loadBannerAd of the activity that built the
         * banner.
         */
        private fun reloadBannerAd(activity: MainActivity) {
            activity
                .loadBannerAd()
         }
    }



}
