/*
 * Carries the logging settings that LoggerManager.init applies, each with a default: output kind,
 * root level, line patterns, file size, rollover count and log directory.
 */
package app.logging

import ch.qos.logback.classic.Level
import ch.qos.logback.core.util.FileSize

/**
 * Settings read by [LoggerManager.init]. A null logDir means "<filesDir>/logs".
 */
class LoggerConfig(
    val logType: LogType = LogType.LOG_TYPE_LOGCAT_AND_FILE,
    val rootLevel: Level = Level.DEBUG,
    val filePattern: String = "%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{32} - %msg%n",
    val logcatPattern: String = "%msg%n",
    val maxFileSize: FileSize = FileSize.valueOf("5MB"),
    val maxBackupIndex: Int = 3,
    val compress: Boolean = false,
    val retries: Int = 5,
    val logDir: String? = null,
    val clearLogsOnStart: Boolean = false,
    val targets: MutableList<LogTarget> = mutableListOf(),
) {
    /**
     * Where lines go: logcat, files or both; the default config uses both.
     */
    enum class LogType {
        LOG_TYPE_LOGCAT,
        LOG_TYPE_FILE,
        LOG_TYPE_LOGCAT_AND_FILE,
    }
}
