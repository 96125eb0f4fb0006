/*
 * Contract for an object that lets go of what it holds when close is called.
 */
package cancel

interface Cancelable {
    fun close()
}
