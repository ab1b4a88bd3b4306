/*
 * Wraps a logback logger fetched from LoggerManager by tag and exposes only info and error; forTag
 * is the only way to build one.
 */
package app.logging

/**
 * A tagged logger over [LoggerManager.getLogger].
 */
class Logger private constructor(private val logger: ch.qos.logback.classic.Logger) {
    fun info(message: String) = logger.info(message)

    fun error(message: String) = logger.error(message)

    companion object {
        @JvmStatic
        fun forTag(tag: String): Logger = Logger(LoggerManager.getLogger(tag))
    }
}
