package llc.itdev.incy.service

import java.time.LocalDateTime

/** The app log on stderr, which Main points at incy.log on Windows. */
object AppLog {
    fun sessionStarted() = write("I", "Main", "Session started")
    fun info(tag: String, message: String) = write("I", tag, message)
    fun warn(tag: String, message: String) = write("W", tag, message)
    fun error(tag: String, message: String) = write("E", tag, message)

    private fun write(level: String, tag: String, message: String) =
        System.err.println("[${LocalDateTime.now()}] $level [$tag] $message")
}
