/*
 * Hand-written view binding for the main layout. inflate creates the drawer root without a parent
 * and looks up the navigation view, title and menu button inside it.
 */
package databinding

import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.melriria.radio.limfjord.plus.danmark.R

class ActivityMainBinding private constructor(
    val root: DrawerLayout,
    val navigationView: NavigationView,
    val titleText: TextView,
    val menuButton: ImageView,
) {
    val drawerLayout: DrawerLayout get() = root

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // The cast throws if the layout's root is not a DrawerLayout.
            val root = inflater.inflate(R.layout.activity_main, null, false) as DrawerLayout
            return ActivityMainBinding(root, root.findViewById(R.id.navigation_view), root.findViewById(R.id.title_text), root.findViewById(R.id.menu_button))
        }
    }
}
