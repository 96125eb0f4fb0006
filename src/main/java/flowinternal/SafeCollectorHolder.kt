package flowinternal

import flow.FlowEmitter
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.currentCoroutineContext

class SafeCollectorHolder(val collector: FlowEmitter, val context: CoroutineContext) : FlowEmitter {
    private var released = false

    override suspend fun emit(value: Any?) {
        check(!released && currentCoroutineContext() == context) { "Flow emission outside its collector" }
        collector.emit(value)
    }

    fun release() {
        released = true
    }
}
