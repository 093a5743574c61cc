/*
 * Logs the message at error level, tagged with where; a null message logs as null.
 */
package app.shared.blender

import android.util.Log

class ErrorReporter{
    fun execute(where:String,message:String?){ Log.e(where,"$message") }
}
