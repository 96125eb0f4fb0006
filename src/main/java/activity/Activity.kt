/*
 * Registration hook and listener type for handing activity results to interested code.
 */
package activity

import android.content.Intent

interface PluginCallback {
    fun addListener(listener: ViewListener)
}

fun interface ViewListener {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
}
