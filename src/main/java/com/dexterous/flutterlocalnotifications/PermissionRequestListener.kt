/*
 * Callback contract for reporting an enabled state, or that a permission request is already
 * running.
 */
package com.dexterous.flutterlocalnotifications

interface PermissionRequestListener {
    fun setEnabledState(enabled: Boolean)
    fun reportRequestInProgress()
}
