/*
 * Routes binary channel messages between the host and the engine. Outgoing sends go straight to
 * the engine function. Incoming messages are looked up by channel name and run either on the
 * calling thread or on the handler's Task. EngineExecutor supplies the Callback interface by
 * delegating to a PluginHandler built over the dispatcher.
 */
package dart

import app.channel.PluginHandler
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import messaging.BinaryReply
import messaging.Callback
import messaging.ReplyCallback
import messaging.StandardCodec
import tasks.Task

/** The channel registry; [engine] takes each message sent to the engine's Dart side. */
class MessageDispatcher(val engine: (String, ByteBuffer?, ReplyCallback?) -> Unit) {
    private val handlers = ConcurrentHashMap<String, Pair<BinaryReply, Task?>>()

    fun setMessageHandler(channel: String, handler: BinaryReply?, task: Task?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler to task
    }

    fun sendBinaryMessageWithReply(channel: String, message: ByteBuffer?, reply: ReplyCallback?) =
        engine(channel, message, reply)

    fun createTaskWith(options: StandardCodec) = Task()

    /** The engine delivers incoming messages here. */
    fun handleMessage(channel: String, message: ByteBuffer?, reply: ReplyCallback?) {
        val answer = reply ?: ReplyCallback {}
        // An unregistered channel still gets a null reply, so the sender is not left waiting. A
        // missing reply callback has already been replaced by a no-op one.
        val (handler, task) = handlers[channel] ?: return answer.reply(null)
        if (task == null) handler.onMessage(message, answer) else task.execute { handler.onMessage(message, answer) }
    }
}

class EngineExecutor(val dispatcher: MessageDispatcher) : Callback by PluginHandler(7, dispatcher)
