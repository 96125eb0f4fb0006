/*
 * Drives a set-up HostActivity the way the engine would: it encodes JSON method calls into the
 * dispatcher's handleMessage and reads the UTF-8 reply text. Each test covers one route, such as
 * navigation, spell-check, localization, text processing, the messenger API, or handlers that
 * answer a ReplyResult directly.
 */
package app.channel

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import binding.PluginBinding
import fragment.HostActivity
import handlers.Receiver
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit.SECONDS
import messaging.Callback
import messaging.MessageHandler
import messaging.MethodCall
import messaging.MethodChannel
import messaging.MethodResult
import messaging.StandardCodec
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import reply.ReplyResult

/** The engine-facing jobs, from the started HostActivity; "none" stands for no reply. */
@RunWith(RobolectricTestRunner::class)
class HostActivityTest {
    /**
     * setup runs create, start and resume, so every channel is registered before any test body
     * runs.
     */
    private val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    private val replies = ArrayList<String?>()
    private val result = ReplyResult(StandardCodec.instance) { replies.add(text(it)) }

    /**
     * A null buffer stays null, which keeps it distinct from an encoded [null].
     */
    private fun text(buffer: ByteBuffer?) = buffer?.let { UTF_8.decode(it).toString() }

    /**
     * Counting first means only the reply produced by this call is returned. A later one, such as
     * after an activity result, must be read from replies.
     */
    private fun call(channel: String, method: String, args: String = "null"): String? {
        val count = replies.size
        activity.executor.dispatcher.handleMessage(channel, UTF_8.encode("""{"method":"$method","args":$args}""")) { replies.add(text(it)) }
        return replies.getOrElse(count) { "none" }
    }

    @Test
    fun startRegistersTheChannels() {
        assertEquals("[null]", call("flutter/navigation", "pop"))
        assertEquals("none", call("flutter/spellcheck", "SpellCheck.initiateSpellCheck"))
        // An unregistered channel gets a null buffer, which text keeps as null rather than "none".
        assertNull(call("flutter/other", "any"))
    }

    @Test
    fun spellcheckReachesTheHandlerSetInTarget() {
        activity.spellCheck.target = object : MessageHandler {
            override fun onMethodCall(call: MethodCall, result: MethodResult) = result.success(call.arguments)
        }
        // The handler echoes its arguments, so the nested JSON comes back inside the one-element
        // success array.
        assertEquals("""[["en",{"text":"helo"}]]""", call("flutter/spellcheck", "SpellCheck.initiateSpellCheck", """["en",{"text":"helo"}]"""))
    }

    @Test
    fun navigationAnswersNull() {
        // The test expects the wrapper built with kind 3 to expose a MethodChannel named for
        // navigation.
        val channel = PluginHandler(activity.executor, 3).target as MethodChannel
        assertEquals("flutter/navigation", channel.name)
        assertEquals("[null]", call("flutter/navigation", "pushRoute", "\"/\""))
    }

    @Test
    fun localization() {
        val method = "Localization.getStringResource"
        // Expects the default app_name string, and the French one when a locale is given.
        assertEquals("[\"Program\"]", call("flutter/localization", method, """{"key":"app_name"}"""))
        assertEquals("[\"Programme\"]", call("flutter/localization", method, """{"key":"app_name","locale":"fr"}"""))
        // A missing key is expected to be a success with null, while leaving out the key argument
        // gives an error reply.
        assertEquals("[null]", call("flutter/localization", method, """{"key":"missing"}"""))
        assertTrue(call("flutter/localization", method, "{}")!!.startsWith("[\"error\","))
        assertNull(call("flutter/localization", "Localization.other"))
    }

    @Test
    fun processText() {
        val component = ComponentName(activity, "app.channel.Translate")
        val packages = shadowOf(activity.packageManager)
        // Registers an activity for plain-text ACTION_PROCESS_TEXT so the package manager query
        // finds it, reported by class name with its label.
        packages.addActivityIfNotPresent(component).nonLocalizedLabel = "Translate"
        packages.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_PROCESS_TEXT).apply { addDataType("text/plain") })
        assertEquals("""[{"app.channel.Translate":"Translate"}]""", call("flutter/processtext", "ProcessText.queryTextActions"))

        // Starting the action sends no immediate reply; the answer waits for the activity result.
        assertEquals("none", call("flutter/processtext", "ProcessText.processTextAction", """["app.channel.Translate","hello",true]"""))
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(component, started.component)
        assertEquals("hello", started.getStringExtra(Intent.EXTRA_PROCESS_TEXT))
        assertTrue(started.getBooleanExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, false))
        // Delivering RESULT_OK through the activity reaches TextProcessor, which replies with the
        // returned text.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().putExtra(Intent.EXTRA_PROCESS_TEXT, "HELLO"))
        assertEquals("[\"HELLO\"]", replies.last())

        assertTrue(call("flutter/processtext", "ProcessText.processTextAction", """["unknown","hello",false]""")!!.startsWith("[\"error\","))
        assertNull(call("flutter/processtext", "ProcessText.other"))
    }

    @Test
    fun handlersThatSendNothing() {
        // The test expects neither wrapper to send any reply for these calls.
        PluginHandler(21, Receiver(4)).onMethodCall(MethodCall("any", null), result)
        PluginHandler(22, PluginBinding(null)).onMethodCall(MethodCall("Localization.getStringResource", JSONObject()), result)
        assertEquals(emptyList<String?>(), replies)
    }

    @Test
    fun binaryMessenger() {
        val messenger: Callback = activity.executor
        val received = ArrayList<String?>()
        messenger.setMessageHandler("channel") { message, reply -> received.add(text(message)); reply.reply(UTF_8.encode("ok")) }
        messenger.sendBinaryMessageWithReply("channel", UTF_8.encode("a")) { replies.add(text(it)) }
        messenger.sendBinaryMessage("channel", UTF_8.encode("b"))
        // After unregistering, "c" is not received and its sender gets a null reply, giving [ok,
        // null]. "b" was sent without a reply callback.
        messenger.setMessageHandler("channel", null)
        messenger.sendBinaryMessageWithReply("channel", UTF_8.encode("c")) { replies.add(text(it)) }
        assertEquals(listOf("a", "b"), received)
        assertEquals(listOf("ok", null), replies)

        val thread = CompletableFuture<Thread>()
        // With a Task given, the handler is expected to run off the test thread. The five-second
        // get bounds the wait.
        messenger.setMessageHandler("task", { _, _ -> thread.complete(Thread.currentThread()) }, messenger.createTask())
        messenger.sendBinaryMessage("task", null)
        assertNotSame(Thread.currentThread(), thread.get(5, SECONDS))
    }

    @Test
    fun permissionListener() {
        // Expects the enabled state to be sent as a success and a repeated request as the
        // permissionRequestInProgress error.
        val listener = PluginHandler(8, result)
        listener.setEnabledState(true)
        listener.reportRequestInProgress()
        assertEquals(listOf("[true]", """["permissionRequestInProgress","Another permission request is already in progress",null]"""), replies)
    }
}
