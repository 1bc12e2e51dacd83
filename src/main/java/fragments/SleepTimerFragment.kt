/*
 * Offers sleep timer lengths taken from a resource array. Tapping one shows a toast and schedules
 * RadioService to stop after that many minutes.
 */
package fragments

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.melriria.radio.limfjord.plus.danmark.R
import com.melriria.radio.limfjord.plus.danmark.services.RadioService
import com.melriria.radio.limfjord.plus.danmark.utilities.Tools

class SleepTimerFragment : Fragment(R.layout.fragment_list) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val minutes = resources.getIntArray(R.array.sleep_minutes)
        val list = view.findViewById<ListView>(R.id.list)
        list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, minutes.map { getString(R.string.minutes, it) })
        list.setOnItemClickListener { _, _, position, _ ->
            val context = requireContext().applicationContext
            Toast.makeText(context, getString(R.string.sleep_timer_set, minutes[position]), Toast.LENGTH_SHORT).show()
            // Int minutes times a Long gives a Long delay; for example, 15 gives 900,000 ms. Each
            // tap schedules its own stop, and earlier ones stay scheduled.
            Tools.runDelayed(minutes[position] * 60_000L) { context.stopService(Intent(context, RadioService::class.java)) }
        }
    }
}
