/*
 * Lists saved favourites with the same tap behaviour as the top hits list, reading the database
 * once when the view is created.
 */
package fragments

import android.os.Bundle
import android.view.View
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.melriria.radio.limfjord.plus.danmark.R
import com.melriria.radio.limfjord.plus.danmark.utilities.FavouriteManager

class FavouritesFragment : Fragment(R.layout.fragment_list) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<ListView>(R.id.list).showChannels(FavouriteManager(requireContext()).getFavourites())
    }
}
