package parcel

object ParcelHelper {
    const val flag = 0
}
