/*
 * Builds paths under a "scip" folder in external storage and creates directories for them. The
 * storage root is read once, when the companion is first used.
 */
package cn.belderia.scip

import android.os.Environment
import android.util.Log
import java.io.File

interface ScipPath {

    companion object {

        private const val BASE = "/scip"

        private val externalStorage = Environment.getExternalStorageDirectory().absolutePath

        private val scipPath = "$externalStorage$BASE"

        fun getScipPath(): String = scipPath

        fun getDownloadStorageDir(): String = "$scipPath/Download"

        // create directory
        fun makeDirectory(filePath: String) {
            try {
                // If mkdirs returns false, nothing is reported. Only thrown exceptions, such as
                // SecurityException, reach the log.
                File(filePath).mkdirs()
            } catch (e: Exception) {
                Log.i("error:", e.toString())
            }
        }
    }
}
