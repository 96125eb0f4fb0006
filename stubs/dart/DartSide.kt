// Stand-in for the engine's Dart side, which cannot run here: every message sent to Dart comes
// straight back to the platform as an incoming message on the same channel.
package dart

object DartSide {
    fun dispatcher(): MessageDispatcher {
        lateinit var dispatcher: MessageDispatcher
        dispatcher = MessageDispatcher { channel, message, reply -> dispatcher.handleMessage(channel, message, reply) }
        return dispatcher
    }
}
