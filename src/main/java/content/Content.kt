/*
 * Declares a content query contract. Also shuts an executor down and then blocks, with no
 * practical timeout, until its submitted tasks finish.
 */
package content

import android.database.Cursor
import android.net.Uri
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

interface Provider {
    fun query(uri: Uri, projection: Array<String>?, selectionArgs: Array<String>?): Cursor?
}

object ExecutorCloser {
    fun shutdown(executor: ExecutorService) {
        executor.shutdown()
        executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS)
    }
}
