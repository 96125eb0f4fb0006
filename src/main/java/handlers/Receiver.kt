/*
 * Method handler that answers every call with success and a null result, whatever its kind.
 */
package handlers

import messaging.MessageHandler
import messaging.MethodCall
import messaging.MethodResult

class Receiver(val kind: Int) : MessageHandler {
    override fun onMethodCall(call: MethodCall, result: MethodResult) = result.success(null)
}
