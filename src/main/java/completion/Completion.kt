/*
 * One-shot completion signal. ResultSource owns a PendingResult and completes it with a value,
 * which then notifies every listener registered before completion. A listener added after
 * completion is called at once, on the caller's thread. The check and the add share one lock, so
 * each listener is either queued or called directly.
 */
package completion

interface Listener {
    fun onComplete(task: PendingResult)
}

class ResultSource {
    val task = PendingResult()

    fun setResult(result: Any?) = task.complete(result)
}

class PendingResult {
    var result: Any? = null
        private set
    var isComplete = false
        private set
    private val listeners = ArrayList<Listener>()

    fun addOnCompleteListener(listener: Listener): PendingResult {
        synchronized(this) { if (!isComplete) return also { listeners.add(listener) } }
        listener.onComplete(this)
        return this
    }

    fun complete(result: Any?) {
        synchronized(this) {
            this.result = result
            isComplete = true
        }
        listeners.forEach { it.onComplete(this) }
    }
}
