/*
 * Single-method contract for a remote call given a client and a completion target.
 */
package api

interface RemoteCall {
    fun accept(client: Any, completion: Any)
}
