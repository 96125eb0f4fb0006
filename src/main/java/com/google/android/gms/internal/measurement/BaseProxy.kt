/*
 * Base class that holds a remote binder and the interface descriptor used with it.
 */
package com.google.android.gms.internal.measurement

import android.os.IBinder

open class BaseProxy(val remote: IBinder, val descriptor: String)
