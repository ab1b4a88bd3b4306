/*
 * Sets up logback behind SLF4J on Android and hands out loggers that write to their own rolling
 * log files. init must run first, because it fills the lateinit files directory and config. It
 * then waits for SLF4J to bind to a LoggerContext, resets that context, and attaches a logcat
 * appender, a file appender or both to ROOT, depending on the log type. configureLogger gives a
 * named logger a file appender named "file:<name>", moves it when the directory changes, and
 * records targets in config.targets under lock. getLogger sends "parent#suffix" names to the
 * directory of the parent's file.
 */
package app.logging

import android.content.Context
import android.util.Log
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.android.LogcatAppender
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.Appender
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy
import ch.qos.logback.core.rolling.RollingFileAppender
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy
import java.io.File
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.slf4j.LoggerFactory

class LoggerManager {
    companion object {
        /**
         * Set only by init; reading either field before init throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var filesDir: String
        private lateinit var config: LoggerConfig
        /**
         * Monitor held around every add to and remove from config.targets.
         */
        private val lock = byteArrayOf(0)

        /**
         * Builds an appender that writes <dir><normalized name>.log and rolls it to numbered
         * backups 1..maxBackupIndex (".gz" when compress is set) once the file passes maxFileSize.
         * For example, "Net#2" with an empty targetDir and a null logDir gives
         * <filesDir>/logs/net.log with backups net1.gz, net2.gz and so on.
         */
        private fun createFileAppender(
            context: LoggerContext,
            fileName: String,
            targetDir: String,
        ): RollingFileAppender<ILoggingEvent> {
            val normalizedName = normalizeName(fileName)
            val appender =
                RollingFileAppender<ILoggingEvent>().apply appender@{
                    this.context = context

                    val logFile = "${resolveLogDir(targetDir)}${normalizedName.lowercase(Locale.getDefault())}.log"
                    val fileLen = File(logFile).length()
                    getLogger("ROOT").info(fileLen.toString())
                    file = logFile
                    // configureLogger and getLogger find the file appender again by this "file:"
                    // name.
                    name = "file:${fileName}"
                    encoder =
                        PatternLayoutEncoder().apply {
                            this.context = context
                            pattern = config.filePattern
                            start()
                        }

                    rollingPolicy =
                        FixedWindowRollingPolicy().apply {
                            this.context = context
                            // Ties the policy to this appender so it renames this appender's file;
                            // this must be set before start.
                            setParent(this@appender)
                            setFileNamePattern("${resolveLogDir(targetDir)}$normalizedName${if (config.compress) "%i.gz" else "%i"}")
                            minIndex = 1
                            maxIndex = config.maxBackupIndex
                            start()
                        }

                    triggeringPolicy =
                        SizeBasedTriggeringPolicy<ILoggingEvent>().apply {
                            setMaxFileSize(config.maxFileSize)
                            this.context = context
                            start()
                        }

                    // Started last, after the encoder and both policies have been started and
                    // attached.
                    start()
                }
            return appender
        }

        private fun createLogcatAppender(context: LoggerContext): LogcatAppender =
            LogcatAppender().apply {
                encoder =
                    PatternLayoutEncoder().apply {
                        this.context = context
                        pattern = config.logcatPattern
                        start()
                    }

                tagEncoder =
                    PatternLayoutEncoder().apply {
                        this.context = context
                        // Uses the logger name, abbreviated toward 32 characters, as the logcat
                        // tag.
                        pattern = "%logger{32}"
                        start()
                    }

                this.context = context
                name = "logcat"
                start()
            }

        /**
         * LOG_TYPE_LOGCAT_AND_FILE gets both appenders; any type not listed leaves ROOT with no
         * appender, only a level. The ROOT file is "app" in the default directory.
         */
        private fun configureAppenders(loggerContext: LoggerContext) {
            val logcatAppender: Appender<ILoggingEvent>? =
                when (config.logType) {
                    LoggerConfig.LogType.LOG_TYPE_LOGCAT -> createLogcatAppender(loggerContext)
                    LoggerConfig.LogType.LOG_TYPE_LOGCAT_AND_FILE -> createLogcatAppender(loggerContext)
                    else -> null
                }
            val logFileAppender: Appender<ILoggingEvent>? =
                when (config.logType) {
                    LoggerConfig.LogType.LOG_TYPE_FILE -> createFileAppender(loggerContext, "app", "")
                    LoggerConfig.LogType.LOG_TYPE_LOGCAT_AND_FILE -> createFileAppender(loggerContext, "app", "")
                    else -> null
                }
            loggerContext.getLogger("ROOT").apply {
                level = config.rootLevel
                logcatAppender?.let { addAppender(it) }
                logFileAppender?.let { addAppender(it) }
            }

            // isOneTimeSetup keeps configureLogger from adding to config.targets while this loop
            // walks it.
            config.targets.forEach { logger ->
                configureLogger(logger, true)
            }
        }

        /**
         * An explicit path only gains a trailing '/', so "/a/b" becomes "/a/b/". An empty path
         * falls back to config.logDir, or else to "<filesDir>/logs/".
         */
        private fun resolveLogDir(filePath: String): String =
            if (filePath.isNotEmpty()) {
                if (filePath.endsWith("/")) filePath else "$filePath/"
            } else {
                config.logDir?.let { "$it/" } ?: "${filesDir}/logs/"
            }

        /**
         * Returns the logback logger for the target and makes sure it has a file appender at the
         * resolved path. additiveWriting true lets events also reach the ROOT appenders.
         */
        fun configureLogger(
            logger: LogTarget,
            isOneTimeSetup: Boolean = false,
            additiveWriting: Boolean = true,
        ): Logger {
            // Mutates the caller's target so later list comparisons use the resolved directory.
            logger.filePath = resolveLogDir(logger.filePath)
            if (isConfigured(logger.name)) {
                val existLogger = LoggerFactory.getLogger(logger.name) as Logger
                val existApd =
                    existLogger.getAppender("file:${logger.name}") as? RollingFileAppender<ILoggingEvent>
                existApd?.let { apd ->
                    val normalizedName = normalizeName(logger.name)
                    // The appender already writes to this path, so the logger is returned
                    // unchanged.
                    if (apd.file == "${logger.filePath}${normalizedName.lowercase(Locale.getDefault())}.log") {
                        return existLogger
                    }
                    existLogger.warn("File for logger ${logger.name} moved to ${logger.filePath}${normalizedName.lowercase(Locale.getDefault())}.log")
                    existLogger.detachAppender(apd)
                    apd.stop()
                    // Cutting at the last '/' leaves the old directory; the constructor adds the
                    // '/' back so the rebuilt target equals the recorded one.
                    val movedTarget = LogTarget(logger.name, apd.file.substring(0, apd.file.lastIndexOf("/")))
                    synchronized(lock) {
                        config.targets.remove(movedTarget)
                    }
                }
            }
            // A target not yet recorded, or a one-time setup, gets a new appender. A one-time
            // setup is not recorded. A recorded target only has its additivity updated.
            if (!config.targets.contains(logger) || isOneTimeSetup) {
                val targetLogger = LoggerFactory.getLogger(logger.name) as Logger
                val logFileAppender =
                    createFileAppender(
                        context = LoggerFactory.getILoggerFactory() as LoggerContext,
                        fileName = logger.name,
                        targetDir = logger.filePath,
                    )
                targetLogger.isAdditive = additiveWriting
                if (!isOneTimeSetup) {
                    synchronized(lock) {
                        config.targets.add(logger)
                    }
                }
                targetLogger.addAppender(logFileAppender)
                return targetLogger
            } else {
                val targetLogger = LoggerFactory.getLogger(logger.name) as Logger
                targetLogger.isAdditive = additiveWriting
                return targetLogger
            }
        }

        /**
         * Cuts at the first '#' and lowercases with the default locale, so "Net#2" becomes "net".
         */
        fun normalizeName(fileName: String) =
            if (fileName.contains("#")) {
                fileName.substring(0, fileName.indexOf("#"))
            } else {
                fileName
            }.lowercase(Locale.getDefault())

        fun getLogger(name: String): Logger {
            // A "parent#suffix" logger gets its own file appender in the parent's log directory
            if (name.contains("#")) {
                val parentName = name.substring(0, name.indexOf("#"))
                if (isConfigured(parentName)) {
                    val parentLog = LoggerFactory.getLogger(parentName) as Logger
                    val parentAppender = parentLog.getAppender("file:$parentName") as? RollingFileAppender<ILoggingEvent>
                    val haveFile = parentAppender != null
                    // A suffixed logger that already has its own "file:" appender is returned as
                    // is.
                    if (isConfigured(name)) {
                        val suffixedLogger = LoggerFactory.getLogger(name) as Logger
                        val appender = suffixedLogger.getAppender("file:$name") as? RollingFileAppender<ILoggingEvent>
                        if (appender != null) {
                            return suffixedLogger
                        }
                    }
                    // Only a parent that has a file appender lends its directory to the suffixed
                    // logger.
                    if (haveFile) {
                        val dir = parentAppender!!.file.substring(0, parentAppender.file.lastIndexOf("/"))
                        return configureLogger(LogTarget(name, dir))
                    }
                }
            }
            // Names without '#', names whose parent is not configured, and names whose parent has
            // no file appender get a plain logback logger.
            return LoggerFactory.getLogger(name) as Logger
        }

        fun init(
            context: Context,
            loggerConfig: LoggerConfig,
        ) {
            filesDir = context.filesDir.absolutePath
            config = loggerConfig
            // Clears only <filesDir>/logs, not a configured logDir.
            if (config.clearLogsOnStart) {
                val logDir = File(context.filesDir, "logs")
                if (logDir.exists() && logDir.isDirectory) {
                    logDir.deleteRecursively()
                }
            }
            synchronized(LoggerFactory::class) {
                // Polls every 100 ms up to retries times, so retries = 5 waits about 500 ms at
                // most; runBlocking holds the calling thread during the wait.
                var reTry = config.retries
                // Wait until SLF4J is bound to the logback context
                runBlocking {
                    while (LoggerFactory.getILoggerFactory() !is LoggerContext && reTry-- > 0) {
                        delay(100)
                    }
                }
                try {
                    val loggerContext = LoggerFactory.getILoggerFactory() as LoggerContext
                    // Drops earlier appenders and logger settings, so calling init again does not
                    // stack duplicate appenders.
                    loggerContext.reset()
                    configureAppenders(loggerContext)
                } catch (e: IllegalStateException) {
                    Log.e("Glogger", "Failed to initialize logging framework")
                } catch (e: ClassCastException) {
                    Log.e("Glogger", "Failed to get LoggerContext during initialization")
                }
            }
        }

        /**
         * True only when the context has already created a logger of that name. The cast throws if
         * SLF4J is not bound to logback.
         */
        fun isConfigured(name: String): Boolean =
            (LoggerFactory.getILoggerFactory() as LoggerContext).exists(name) != null
    }
}
