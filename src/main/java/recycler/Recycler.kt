/*
 * Layout helpers. LayoutManager reads width, padding and children straight from its parent
 * ViewGroup, and LayoutParams adds an insets rectangle to margin parameters. LayoutListener names
 * the edge queries that LayoutAndMenuTest checks.
 */
package recycler

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

interface LayoutListener {
    fun getParentStart(): Int
    fun getViewAt(index: Int): View?
    fun getViewLeftEdge(view: View): Int
    fun getViewRightEdge(view: View): Int
    fun getParentEnd(): Int
}

class LayoutManager(val parent: ViewGroup) {
    val width get() = parent.width

    fun getPaddingLeft() = parent.paddingLeft

    fun getPaddingRight() = parent.paddingRight

    fun getChildAt(index: Int): View? = parent.getChildAt(index)
}

class LayoutParams(width: Int, height: Int) : ViewGroup.MarginLayoutParams(width, height) {
    val insets = Rect()
}
