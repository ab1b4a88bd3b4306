/*
 * Holds the process-wide choice of logging backend that AppLog reads on every write; it is
 * AndroidLog until setImplementation changes it.
 */
package app.log.export

/**
 * Chooses where [AppLog.write] sends its lines.
 */
object LogManager {
    enum class Implementation {
        /** The file logging of app.logging (LoggerManager). */
        GLogger,

        /** android.util.Log only. */
        AndroidLog,
    }

    /**
     * Volatile so that a choice set on one thread is seen by writes on any other.
     */
    @Volatile
    private var current: Implementation = Implementation.AndroidLog

    @JvmStatic
    fun setImplementation(implementation: Implementation) {
        current = implementation
    }

    @JvmStatic
    fun getImplementation(): Implementation = current
}
