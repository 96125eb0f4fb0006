/*
 * Checks layout edge queries and menu callback routing through PluginHandler wrappers. Every test
 * MenuCallback writes its name and event into the shared log.
 */
package app.channel

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.time.Duration
import menu.MenuBuilder
import menu.MenuCallback
import menu.MenuEntry
import menu.MenuItemHolder
import menu.MenuItemImpl
import menu.MenuState
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import recycler.LayoutManager
import recycler.LayoutParams
import widget.ActionMenuState

@RunWith(RobolectricTestRunner::class)
class LayoutAndMenuTest {
    private val log = ArrayList<String>()

    private fun menu(name: String) = MenuBuilder().also { it.callbacks.add(callback(name)) }

    private fun callback(name: String) = object : MenuCallback {
        // Returns the result of ArrayList.add, which is always true, so these callbacks always ask
        // to collapse.
        override fun shouldCollapseMenu(menu: MenuBuilder) = log.add("$name collapse")
        override fun notifyMenuClosed(menu: MenuBuilder, allMenusAreClosing: Boolean) {
            log.add("$name closed")
        }
    }

    @Test
    fun layoutBounds() {
        val context = RuntimeEnvironment.getApplication()
        val parent = object : ViewGroup(context) {
            override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}
        }
        parent.setPadding(16, 0, 32, 0)
        val child = View(context)
        parent.addView(View(context))
        // Child 1 has 200x10 params, insets of 8 on the left and right, and margins of 12 on the
        // left and right.
        parent.addView(child, LayoutParams(200, 10).apply { insets.set(8, 0, 8, 0); setMargins(12, 0, 12, 0) })
        parent.layout(0, 0, 1080, 100)
        child.layout(100, 0, 300, 10)
        val bounds = PluginHandler(18, LayoutManager(parent))
        // Start is the left padding, 16. End is the width 1080 minus the right padding 32, which
        // is 1048.
        assertEquals(16, bounds.getParentStart())
        assertEquals(1048, bounds.getParentEnd())
        assertSame(child, bounds.getViewAt(1))
        // Left edge 80 is the child's left 100 minus inset 8 and margin 12. Right edge 320 is 300
        // plus 8 and 12.
        assertEquals(80, bounds.getViewLeftEdge(child))
        assertEquals(320, bounds.getViewRightEdge(child))
    }

    @Test
    fun actionMenuCallback() {
        val root = menu("root")
        val submenu = MenuItemImpl(MenuItemImpl(root, null), null)
        val state = PluginHandler(19, ActionMenuState(root, callback("state")))
        assertFalse(state.shouldCollapseMenu(root))
        // Expects false for the root itself and true for a nested menu. The same nested menu gives
        // false when the state has no callback.
        assertTrue(state.shouldCollapseMenu(submenu))
        assertFalse(PluginHandler(19, ActionMenuState(root, null)).shouldCollapseMenu(submenu))
        log.clear()
        state.notifyMenuClosed(submenu, true)
        // Closing a submenu is expected to close the root first and then notify the state's
        // callback.
        assertEquals(listOf("root closed", "state closed"), log)
    }

    @Test
    fun menuHover() {
        val looper = shadowOf(Looper.getMainLooper())
        val handler = Handler(Looper.getMainLooper())
        val first = menu("first")
        val second = menu("second")
        val item = MenuItemHolder(MenuItemImpl(first, null))
        val state = PluginHandler(20, MenuState(handler, listOf(MenuEntry(first), MenuEntry(second))))
        state.scheduleMenuNavigation(first, item)
        // Nothing is expected at 199 ms. At 200 ms the second entry's menu closes before the first
        // menu collapses the item.
        looper.idleFor(Duration.ofMillis(199))
        assertEquals(emptyList<String>(), log)
        looper.idleFor(Duration.ofMillis(1))
        assertEquals(listOf("second closed", "first collapse"), log)

        log.clear()
        // For the second menu, the test expects only its collapse and no menu closed.
        state.scheduleMenuNavigation(second, item)
        looper.idleFor(Duration.ofMillis(200))
        assertEquals(listOf("second collapse"), log)

        log.clear()
        state.scheduleMenuNavigation(second, item)
        // Scheduling for a menu outside the entries is expected to drop the pending callback,
        // leaving the handler empty.
        state.scheduleMenuNavigation(MenuBuilder(), item)
        assertFalse(handler.hasMessagesOrCallbacks())

        state.scheduleMenuNavigation(second, item)
        handler.postDelayed({ log.add("other") }, 200)
        // Cancelling removes only this state's pending navigation; the unrelated delayed runnable
        // still fires.
        state.cancelMenuCallbacks(second, RoboMenuItem())
        looper.idleFor(Duration.ofMillis(200))
        assertEquals(listOf("other"), log)
    }

    @Test
    fun joinKey() {
        assertEquals("a|T|b|*", PluginHandler.joinKey("a", "b"))
    }
}
