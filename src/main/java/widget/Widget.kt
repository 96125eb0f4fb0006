/*
 * Activity-side hooks. Dispatcher keeps the activity and an ordered list of result listeners,
 * which HostActivity calls in turn. ActionMenuState pairs a root menu with an optional callback.
 */
package widget

import activity.ViewListener
import android.app.Activity
import android.view.MenuItem
import menu.MenuBuilder
import menu.MenuCallback
import menu.MenuItemHolder

interface ActivityDelegate {
    fun getActivity(): Activity
}

interface ViewHolder {
    fun scheduleMenuNavigation(menu: MenuBuilder, item: MenuItemHolder)
    fun cancelMenuCallbacks(menu: MenuBuilder, item: MenuItem)
}

class Dispatcher(val activity: Activity) {
    val listeners = ArrayList<ViewListener>()

    fun addListener(listener: ViewListener) {
        listeners.add(listener)
    }
}

class ActionMenuState(val menu: MenuBuilder, val callback: MenuCallback?)
