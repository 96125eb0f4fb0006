/*
 * Wraps a flow collector so emission is allowed only from its own coroutine context, and only
 * until release is called. Any later or foreign emit throws IllegalStateException.
 */
package flowinternal

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.FlowCollector

class SafeCollectorHolder(val collector: FlowCollector<Any?>, val context: CoroutineContext) : FlowCollector<Any?> {
    private var released = false

    override suspend fun emit(value: Any?) {
        check(!released && currentCoroutineContext() == context) { "Flow emission outside its collector" }
        collector.emit(value)
    }

    fun release() {
        released = true
    }
}
