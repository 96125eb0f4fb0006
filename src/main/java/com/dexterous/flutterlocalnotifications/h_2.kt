package com.dexterous.flutterlocalnotifications

interface h_2 {
    fun setEnabledState(enabled: Boolean)
    fun reportRequestInProgress()
}
