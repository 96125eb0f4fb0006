/*
 * Adapts a raw reply callback to MethodResult by encoding success and error through the codec.
 * notImplemented sends a null buffer instead of an encoded reply.
 */
package reply

import messaging.MethodResult
import messaging.ReplyCallback
import messaging.StandardCodec

class ReplyResult(val codec: StandardCodec, val reply: ReplyCallback) : MethodResult {
    override fun success(result: Any?) = reply.reply(codec.encodeSuccess(result))

    override fun error(code: String, message: String?, details: Any?) =
        reply.reply(codec.encodeError(code, message, details))

    fun notImplemented() = reply.reply(null)
}
