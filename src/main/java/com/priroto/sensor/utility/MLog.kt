/*
 * Static error helpers. e writes the throwable's stack frames to the debug log and records the
 * throwable with Crashlytics; the two-argument form logs a message first. The context field, set
 * from outside, is what showErrorDialog uses to build an alert from the error layout.
 */
package com.priroto.sensor.utility

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.priroto.sensor.R

class MLog {
    companion object {
        @SuppressLint("StaticFieldLeak")
        var context : Context?=null
        val TAG = "Debug"
        fun e(e : Throwable): Unit {
            val st = e.stackTrace
            val sb = StringBuffer()
            // Frames are appended with no separator, so they run together in one log line.
            for (s in st) {
                sb.append(s)
            }
            Log.d(TAG, sb.toString())
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        fun e(e : Exception, msg : String): Unit {
            Log.d(TAG, "$msg")
            e(e)
        }
        private fun showErrorDialog(errMsg: String?): AlertDialog? {
            var builder: AlertDialog.Builder? = null

            context?.let {
                builder = AlertDialog.Builder(it)
            }

            // The inflater comes from context cast to Activity, so context must hold an Activity
            // when this runs.
            var inflater: LayoutInflater = (context as Activity).layoutInflater
            var dialogView: View = inflater.inflate(R.layout.error_layout, null)
            var dialog: AlertDialog? = builder?.setView(dialogView)
                ?.setTitle("Отчет о сбое будет отправлен разработчику")
                ?.setPositiveButton("ок") { dialogInterface, i ->
                    Toast.makeText(context, "Оправлено", Toast.LENGTH_LONG).show()
                }
                ?.create()
            // The text is set after create on the same view object the dialog shows.
            dialogView.findViewById<TextView>(R.id.errMsgTV).text = errMsg

            return dialog
        }
    }
}
