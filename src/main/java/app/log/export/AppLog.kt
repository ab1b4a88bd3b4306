/*
 * Sends each line at info level to whichever backend LogManager names at call time, so a switch
 * takes effect from the next write.
 */
package app.log.export

import android.util.Log
import app.logging.Logger

/**
 * Writes one line through the implementation chosen with [LogManager.setImplementation].
 */
object AppLog {
    @JvmStatic
    fun write(tag: String, message: String) {
        when (LogManager.getImplementation()) {
            LogManager.Implementation.GLogger -> Logger.forTag(tag).info(message)
            LogManager.Implementation.AndroidLog -> Log.i(tag, message)
        }
    }
}
