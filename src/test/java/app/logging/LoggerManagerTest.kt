/*
 * Robolectric tests of how LoggerManager routes lines to files. configureLogger with a LogTarget
 * returns a logger that writes to a lower-cased "<name>.log" in the target's folder and also to
 * files/logs/app.log. A "Name#n" logger shares the file of its configured parent "Name", and one
 * with no configured parent gets no file. Configuring the same name again with another folder
 * sends later lines to the new folder.
 */
package app.logging

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** LoggerManager as AutoLynkApplication starts it (files/logs/app.log). */
@RunWith(RobolectricTestRunner::class)
class LoggerManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Folder for the "Net" target; configureLogger creates net.log inside it, so the first test
     * can read the file without creating it.
     */
    private val dir = File(app.filesDir, "net-logs")

    @Test
    fun aTargetWritesItsOwnFile() {
        LoggerManager.configureLogger(LogTarget("Net", dir.path)).info("net up")

        assertTrue(File(dir, "net.log").readText().contains("Net - net up"))
        // Additive by default: the root file gets the line too.
        assertTrue(File(app.filesDir, "logs/app.log").readText().contains("Net - net up"))
    }

    @Test
    fun aSuffixedLoggerWritesBesideItsParentsFile() {
        LoggerManager.configureLogger(LogTarget("Net", dir.path))

        LoggerManager.getLogger("Net#2").info("second link")

        // The folder holds exactly one file, so "Net#2" writes into its parent's net.log rather
        // than getting a file of its own.
        assertEquals(listOf("net.log"), dir.list()!!.toList())
        assertTrue(File(dir, "net.log").readText().contains("second link"))
    }

    @Test
    fun aSuffixedLoggerWithoutAConfiguredParentGetsNoFile() {
        val plain = LoggerManager.getLogger("Db#2")
        plain.info("no file")

        // A file appender would be attached under "file:" plus the logger name; null shows none
        // was attached, because no "Db" target was ever configured.
        assertNull(plain.getAppender("file:Db#2"))
        assertFalse(File(app.filesDir, "logs/db.log").exists())
    }

    @Test
    fun reconfiguringATargetMovesItsFile() {
        val moved = File(app.filesDir, "moved")
        LoggerManager.configureLogger(LogTarget("Net", dir.path)).info("before")

        LoggerManager.configureLogger(LogTarget("Net", moved.path)).info("after")

        // The old net.log still exists, since readText succeeds, but it receives nothing after the
        // move.
        assertFalse(File(dir, "net.log").readText().contains("after"))
        assertTrue(File(moved, "net.log").readText().contains("Net - after"))
    }
}
