/*
 * Writes a flat list of cell strings to one CSV file in the app's external documents folder, then
 * opens that file in another app through a FileProvider content URI. getInstance keeps one
 * instance tied to the last non-null activity it was given. saveDataToFile must run before
 * openCsv, because openCsv stops when the file does not exist.
 */
package com.priroto.sensor.ui.griddata

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment

import androidx.core.content.FileProvider

import com.priroto.sensor.utility.MLog

import java.io.File
import java.io.FileNotFoundException

class ExportDataInteractor(private val activity: Activity) {
    val baseDir: String?
    val fileName: String = "measurementData.csv"

    init{
        // getExternalFilesDir returns null when shared storage is unavailable, so baseDir can be
        // null.
        baseDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)?.absolutePath
    }

    companion object {
        private var exportDataInteractor: ExportDataInteractor? = null
        /**
         * A new non-null activity replaces the one kept before; with a null activity this returns
         * the earlier instance, or null if none exists.
         */
        fun getInstance(activity: Activity?): ExportDataInteractor? {
            if(exportDataInteractor?.activity!=activity && activity!=null){
                exportDataInteractor = ExportDataInteractor(activity)
            }
            return exportDataInteractor
        }
    }

    fun saveDataToFile(colCount: Int, data: List<String>){
        val path = baseDir+ File.separator+fileName
        try {
            val sb: StringBuilder = StringBuilder()
            // Every colCount-th cell ends its row with a newline and every other cell ends with a
            // semicolon: colCount 3 with cells a to f gives "a;b;c\nd;e;f\n". A colCount of 0
            // throws on the modulo, and the catch logs it.
            data.forEachIndexed { index, it ->
                sb.append("$it${if((index + 1) % colCount != 0) ";" else "\n"}")
            }
            File(path).writeText(sb.toString(), charset("windows-1251"))
        }
        catch (e: Exception){
            MLog.e(e)
        }
    }

    fun openCsv(){
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.type = "text/csv"

            val file = File(baseDir + File.separator + fileName)
            if (!file.exists()) {
                throw FileNotFoundException()
            }
            // getUriForFile throws if no provider with this authority covers the file.
            // startActivity throws if no app handles text/csv. The catch below logs both.
            val fileUri: Uri = FileProvider.getUriForFile(activity, activity.applicationContext.packageName + ".provider", file)

            intent.data = fileUri
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(intent)
        }
        catch (e: Exception){
            MLog.e(e)
        }
    }
}
