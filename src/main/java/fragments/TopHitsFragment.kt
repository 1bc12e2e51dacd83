/*
 * Fetches the channel list from the API and shows it. It also defines showChannels, the list
 * binding shared with the favourites screen. A tap makes the chosen channel the current station in
 * MyApplication, starts RadioService and asks for the home tab through a TabChangeEvent.
 */
package fragments

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import api.ApiClient
import com.melriria.radio.limfjord.plus.danmark.R
import com.melriria.radio.limfjord.plus.danmark.activities.MyApplication
import com.melriria.radio.limfjord.plus.danmark.services.RadioService
import com.melriria.radio.limfjord.plus.danmark.utilities.Log
import com.melriria.radio.limfjord.plus.danmark.utilities.RadioChannelModel
import events.TabChangeEvent
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TopHitsFragment : Fragment(R.layout.fragment_list) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ApiClient.service().getChannels().enqueue(object : Callback<RadioChannelModel> {
            override fun onResponse(call: Call<RadioChannelModel>, response: Response<RadioChannelModel>) {
                // A reply without a body, such as an error status, shows an empty list.
                view.findViewById<ListView>(R.id.list).showChannels(response.body()?.getData().orEmpty())
            }

            override fun onFailure(call: Call<RadioChannelModel>, t: Throwable) {
                // On failure only a log line is written, and the list gets no adapter.
                Log.e("TopHitsFragment", t.toString())
            }
        })
    }
}

fun ListView.showChannels(channels: List<RadioChannelModel.Channel>) {
    // The adapter and the click handler share one list, so a row position indexes straight into
    // channels.
    adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, channels.map { it.getName() })
    setOnItemClickListener { _, _, position, _ ->
        val channel = channels[position]
        // toString on an absent value stores the text "null" rather than throwing.
        MyApplication.setRadioUrl(channel.getUrl().toString())
        MyApplication.radioName = channel.getName().toString()
        MyApplication.radioImage = channel.getImage().toString()
        context.startService(Intent(context, RadioService::class.java))
        EventBus.getDefault().post(TabChangeEvent(R.id.drawer_home))
    }
}
