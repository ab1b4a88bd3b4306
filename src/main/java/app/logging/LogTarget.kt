/*
 * Holds a logger name and its log directory; construction cuts the name at the first '#' and ends
 * a non-empty path with '/'.
 */
package app.logging

class LogTarget(
    name: String,
    filePath: String,
) {
    var name: String = name
        private set

    var filePath: String = filePath

    init {
        val fileName = LoggerManager.normalizeName(this.name) + ".log"

        if (this.filePath.isNotEmpty() && !this.filePath.endsWith("/")) {
            this.filePath += "/"
        }

        if (this.name.contains("#")) {
            this.name = this.name.substring(0, this.name.indexOf('#'))
        }
    }

    override fun equals(other: Any?): Boolean =
        when {
            other !is LogTarget -> false
            // Matches on both fields, so a target rebuilt from the same name and directory finds
            // the stored one in a list.
            name == other.name && filePath == other.filePath -> true
            else -> false
        }
}
