/*
 * Shows the current station name with play, stop and add-favourite buttons. The play and stop
 * buttons start or stop RadioService with one shared intent. The name is redrawn whenever a
 * ChannelsLoadedEvent arrives while the fragment is started.
 */
package fragments

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.melriria.radio.limfjord.plus.danmark.R
import com.melriria.radio.limfjord.plus.danmark.activities.MyApplication
import com.melriria.radio.limfjord.plus.danmark.services.RadioService
import com.melriria.radio.limfjord.plus.danmark.utilities.FavouriteManager
import events.ChannelsLoadedEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeFragment : Fragment(R.layout.fragment_home) {
    /**
     * Null until the view exists, so showRadio does nothing before then.
     */
    private var radioName: TextView? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        radioName = view.findViewById(R.id.radio_name)
        showRadio()
        val radio = Intent(requireContext(), RadioService::class.java)
        view.findViewById<View>(R.id.play).setOnClickListener { requireContext().startService(radio) }
        view.findViewById<View>(R.id.stop).setOnClickListener { requireContext().stopService(radio) }
        view.findViewById<View>(R.id.add_favourite).setOnClickListener {
            // Adds whichever station is current; tapping twice keeps one row because url is the
            // table key.
            FavouriteManager(requireContext()).addFavourite(MyApplication.radioName, MyApplication.getRadioUrl(), MyApplication.radioImage)
            Toast.makeText(requireContext(), R.string.favourite_added, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onStart() {
        super.onStart()
        // Registration lasts only until onStop, so events posted while the fragment is stopped are
        // not delivered to it.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /**
     * MAIN thread mode lets the handler set text even when the event is posted from a background
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChannelsLoaded(event: ChannelsLoadedEvent) = showRadio()

    private fun showRadio() {
        radioName?.text = MyApplication.radioName
    }
}
