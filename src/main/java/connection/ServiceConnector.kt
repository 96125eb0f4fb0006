/*
 * Contract for an object that creates a loader on request.
 */
package connection

interface ServiceConnector {
    fun createLoader(): Any
}
