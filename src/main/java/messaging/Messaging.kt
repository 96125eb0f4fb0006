/*
 * Message layer. A MethodChannel decodes each raw message for its name into a MethodCall with its
 * codec and hands it to a MessageHandler. The reply callback is wrapped in a ReplyResult, so the
 * handler's success or error is encoded back to bytes. Callback is the messenger a channel
 * registers on, and the two codecs differ only in how they convert arguments.
 */
package messaging

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets.UTF_8
import org.json.JSONArray
import org.json.JSONObject
import reply.ReplyResult
import tasks.Task

fun interface BinaryReply {
    fun onMessage(message: ByteBuffer?, reply: ReplyCallback)
}

fun interface ReplyCallback {
    fun reply(reply: ByteBuffer?)
}

interface Callback {
    fun setMessageHandler(channel: String, handler: BinaryReply?)
    fun setMessageHandler(channel: String, handler: BinaryReply?, task: Task?)
    fun sendBinaryMessageWithReply(channel: String, message: ByteBuffer?, reply: ReplyCallback?)
    fun sendBinaryMessage(s: String, byteBuffer: ByteBuffer?)
    fun createTask(): Task
}

interface MessageHandler {
    fun onMethodCall(call: MethodCall, result: MethodResult)
}

interface MethodResult {
    fun success(result: Any?)
    fun error(code: String, message: String?, details: Any?)
}

class MethodCall(val method: String, val arguments: Any?)

/** UTF-8 JSON: a call {"method": m, "args": a}, replies [result] and [code, message, details]. */
open class StandardCodec {
    fun decodeMethodCall(message: ByteBuffer?): MethodCall {
        // A null message throws NullPointerException from the not-null assertion. JSON without a
        // method key throws JSONException.
        val call = JSONObject(UTF_8.decode(message!!).toString())
        return MethodCall(call.getString("method"), arguments(call.opt("args")))
    }

    fun encodeSuccess(result: Any?): ByteBuffer = encode(JSONArray(listOf(result)))

    fun encodeError(code: String, message: String?, details: Any?): ByteBuffer =
        encode(JSONArray(listOf(code, message, details)))

    private fun encode(reply: JSONArray): ByteBuffer = ByteBuffer.wrap(reply.toString().toByteArray(UTF_8))

    /**
     * JSON null becomes Kotlin null. Objects and arrays stay as org.json values here.
     */
    protected open fun arguments(value: Any?): Any? = if (value == JSONObject.NULL) null else value

    companion object {
        val instance = StandardCodec()
    }
}

/** [StandardCodec] with arguments as plain collections. */
class StringCodec : StandardCodec() {
    /**
     * Converts recursively, so {"a":[1]} becomes a HashMap from a to an ArrayList holding 1.
     */
    override fun arguments(value: Any?): Any? = when (value) {
        is JSONArray -> (0 until value.length()).mapTo(ArrayList()) { arguments(value.get(it)) }
        is JSONObject -> value.keys().asSequence().associateWithTo(HashMap()) { arguments(value.get(it)) }
        else -> super.arguments(value)
    }

    companion object {
        val instance = StringCodec()
    }
}

class MethodChannel(val messenger: Callback, val name: String, val codec: StandardCodec, val task: Task?) {
    fun setMethodCallHandler(handler: MessageHandler?) {
        // A null handler unregisters the channel, because the messenger receives a null
        // BinaryReply.
        messenger.setMessageHandler(name, handler?.let {
            BinaryReply { message, reply -> it.onMethodCall(codec.decodeMethodCall(message), ReplyResult(codec, reply)) }
        }, task)
    }
}
