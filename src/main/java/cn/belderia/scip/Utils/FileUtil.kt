package cn.belderia.scip.Utils

import java.io.File

object FileUtil {

    /**
     * Copies source to target, creating target's folder and replacing a file already there.
     */
    fun copy(source: File, target: File) {
        source.copyTo(target, overwrite = true)
    }
}
