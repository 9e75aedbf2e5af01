package com.norbemex.sdk.manipulator

import android.content.Context
import java.io.File

/**
 * Reads and writes the text file of a DataInfo in filesDir.
 */
open class DataManipulator(protected val context: Context) {

    private fun file(dataInfo: DataInfo) = File(context.filesDir, dataInfo.fileName)

    fun fileExist(dataInfo: DataInfo): Boolean = file(dataInfo).exists()

    fun load(dataInfo: DataInfo): String? {
        val file = file(dataInfo)
        return if (file.exists()) file.readText() else null
    }

    /** Writes a file beside it and renames that over it, so that a reader finds a whole file. */
    @Synchronized
    fun write(data: String?, dataInfo: DataInfo) {
        if (data == null) return
        val temp = File.createTempFile(dataInfo.fileName, null, context.filesDir)
        temp.writeText(data)
        temp.renameTo(file(dataInfo))
    }

    fun delete(dataInfo: DataInfo) {
        file(dataInfo).delete()
    }
}
