/*
 * Client contract that exposes a service, and a request whose bundle is written into a parcel.
 */
package common

import android.os.Bundle
import android.os.Parcel

interface ApiClient {
    fun getService(): Any
}

class ParcelableRequest(val bundle: Bundle) {
    fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeBundle(bundle)
}
