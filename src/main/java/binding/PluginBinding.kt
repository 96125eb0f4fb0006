/*
 * Mutable box holding one optional plugin object, which may be null.
 */
package binding

class PluginBinding(var plugin: Any?)
