package com.google.android.gms.internal.measurement

import android.os.IBinder

/** A binder proxy: [d] is the remote binder and [e_2] its interface descriptor. */
open class e0_2(val d: IBinder, val e_2: String)
