/*
 * Small menu model. MenuBuilder fans close events out to its callbacks and asks them whether an
 * item's submenu should collapse. MenuItemImpl nests menus, so getRootMenu walks up the parents to
 * the top menu.
 */
package menu

import android.os.Handler

interface MenuCallback {
    fun shouldCollapseMenu(menu: MenuBuilder): Boolean
    fun notifyMenuClosed(menu: MenuBuilder, allMenusAreClosing: Boolean)
}

open class MenuBuilder {
    val callbacks = ArrayList<MenuCallback>()

    open fun getRootMenu(): MenuBuilder = this

    fun close(allMenusAreClosing: Boolean) = callbacks.forEach { it.notifyMenuClosed(this, allMenusAreClosing) }

    fun performItemAction(item: MenuItemHolder): Boolean {
        // An item without a submenu performs nothing and returns false.
        val submenu = item.submenu ?: return false
        return callbacks.any { it.shouldCollapseMenu(submenu) }
    }
}

class MenuItemImpl(val parentMenu: MenuBuilder, val item: MenuItemHolder?) : MenuBuilder() {
    override fun getRootMenu() = parentMenu.getRootMenu()
}

class MenuItemHolder(val submenu: MenuBuilder?)

class MenuEntry(val menu: MenuBuilder)

class MenuState(val handler: Handler, val entries: List<MenuEntry>)
