/*
 * Passes a method call to the MessageHandler found as the target of its PluginHandler target. If
 * that inner target is not a handler, the call gets no reply.
 */
package holder

import app.channel.PluginHandler
import messaging.MessageHandler
import messaging.MethodCall
import messaging.MethodResult

class ServiceHolder(val kind: Int, val target: Any) : MessageHandler {
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        ((target as PluginHandler).target as? MessageHandler)?.onMethodCall(call, result)
    }
}
