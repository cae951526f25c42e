package llc.itdev.incy.platform

import java.io.IOException
import java.util.concurrent.TimeUnit

/** Runs an OS tool: its stdout when it exits 0, else null (also when the tool is missing or hangs). */
fun runTool(vararg command: String, input: String? = null, timeoutSeconds: Long = 20): String? = try {
    val process = ProcessBuilder(*command).redirectError(ProcessBuilder.Redirect.INHERIT).start()
    process.outputStream.use { out -> input?.let { out.write(it.toByteArray()) } }
    // The tools print a few lines at most, so reading after the wait cannot fill the pipe.
    if (process.waitFor(timeoutSeconds, TimeUnit.SECONDS) && process.exitValue() == 0) {
        process.inputStream.bufferedReader().readText()
    } else {
        process.destroy()
        null
    }
} catch (e: IOException) {
    null
}
