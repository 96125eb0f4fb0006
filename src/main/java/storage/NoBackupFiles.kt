/*
 * Returns the context's directory for files that are excluded from automatic backup.
 */
package storage

import android.content.Context
import java.io.File

object NoBackupFiles {
    fun getNoBackupFilesDir(context: Context): File = context.noBackupFilesDir
}
