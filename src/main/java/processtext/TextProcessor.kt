/*
 * Runs the platform's text-processing activities for the engine. It lists activities that accept
 * ACTION_PROCESS_TEXT for plain text and starts a chosen one for a result. The caller's
 * MethodResult is kept under a fresh request code until onActivityResult answers it. The processor
 * registers itself as a result listener when constructed.
 */
package processtext

import activity.ViewListener
import android.app.Activity
import android.content.Intent
import android.content.pm.ResolveInfo
import app.channel.PluginHandler
import messaging.MethodResult

class TextProcessor(val binding: PluginHandler) : ViewListener {
    private val pending = HashMap<Int, MethodResult>()
    /**
     * Pre-incremented per request, so codes start at 1 and each one is new.
     */
    private var requests = 0

    init {
        binding.addListener(this)
    }

    private fun activities(): List<ResolveInfo> = binding.getActivity().packageManager
        .queryIntentActivities(Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain"), 0)

    fun queryTextActions(): Map<String, String> {
        val packageManager = binding.getActivity().packageManager
        return activities().associate { it.activityInfo.name to it.loadLabel(packageManager).toString() }
    }

    fun processTextAction(id: String, text: String, readOnly: Boolean, result: MethodResult) {
        // An id that matches no listed activity throws IllegalStateException before any request
        // code is used.
        val info = activities().find { it.activityInfo.name == id }?.activityInfo
            ?: throw IllegalStateException("Text processing activity not found")
        val requestCode = ++requests
        pending[requestCode] = result
        binding.getActivity().startActivityForResult(Intent(Intent.ACTION_PROCESS_TEXT)
            .setClassName(info.packageName, info.name).setType("text/plain")
            .putExtra(Intent.EXTRA_PROCESS_TEXT, text)
            .putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, readOnly), requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val result = pending.remove(requestCode) ?: return false
        // Any result code other than RESULT_OK still answers, with null. Only RESULT_OK reads the
        // returned text.
        result.success(if (resultCode == Activity.RESULT_OK) data?.getStringExtra(Intent.EXTRA_PROCESS_TEXT) else null)
        return true
    }
}
