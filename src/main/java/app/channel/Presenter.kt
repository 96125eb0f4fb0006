/*
 * Provider contract whose get returns some value, or null, on each call.
 */
package app.channel

interface Presenter {
    fun get(): Any?
}
