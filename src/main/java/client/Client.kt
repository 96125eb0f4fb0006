/*
 * Wraps a binder and its interface descriptor in a proxy and exposes that proxy as the ApiClient's
 * service.
 */
package client

import android.os.IBinder
import com.google.android.gms.internal.measurement.BaseProxy
import common.ApiClient

class ServiceClient(val proxy: ServiceProxy) : ApiClient {
    override fun getService(): Any = proxy
}

class ServiceProxy(binder: IBinder, descriptor: String) : BaseProxy(binder, descriptor)
