/*
 * Wires the activity to the engine. onCreate builds the EngineExecutor over the shared dispatcher,
 * then installs the localization and text-processing method handlers, each behind a PluginBinding.
 * onActivityResult forwards every result to the listeners collected on the Dispatcher, which is
 * how a started text action gets its answer.
 */
package fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.channel.PluginHandler
import binding.PluginBinding
import dart.DartSide
import dart.EngineExecutor
import locale.LocalizationHelper
import messaging.MethodChannel
import messaging.StandardCodec
import messaging.StringCodec
import processtext.TextProcessor
import widget.Dispatcher

/** The start: builds the engine's messenger and registers the app's four channels on it. */
class HostActivity : Activity() {
    lateinit var executor: EngineExecutor
    lateinit var spellCheck: PluginHandler
    private lateinit var dispatcher: Dispatcher

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        executor = EngineExecutor(DartSide.dispatcher())
        // Kept in a field so its target can be set after onCreate. HostActivityTest expects
        // spell-check calls to get no reply until then.
        spellCheck = PluginHandler(executor, 25)
        // The object is not stored, so only its construction matters. HostActivityTest expects
        // "flutter/navigation" to answer [null] after onCreate.
        PluginHandler(executor, 0)
        // StandardCodec leaves object and array arguments as org.json values for the localization
        // handler.
        MethodChannel(executor, "flutter/localization", StandardCodec.instance, null)
            .setMethodCallHandler(PluginHandler(22, PluginBinding(PluginHandler(22, LocalizationHelper(this)))))
        // Must be assigned before the processtext handler is built, since that handler is
        // constructed over it.
        dispatcher = Dispatcher(this)
        // StringCodec turns arguments into plain lists and maps before the text processor sees
        // them.
        MethodChannel(executor, "flutter/processtext", StringCodec.instance, null)
            .setMethodCallHandler(PluginHandler(23, PluginBinding(TextProcessor(PluginHandler(23, dispatcher)))))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every listener is called even after one returns true. Each TextProcessor skips request
        // codes it did not issue.
        dispatcher.listeners.forEach { it.onActivityResult(requestCode, resultCode, data) }
    }
}
