package llc.itdev.incy.service

/** Windows: registers the incy:// scheme for the current user. */
object U {
    fun a() {} // pending: area F
}

/** macOS: removes the privileged helper that older versions installed. */
object q {
    suspend fun b(): Result<Unit> = Result.success(Unit) // pending: area F
}

/** Initialised by the shutdown hook: ends the child processes this app started. */
object N // pending: area F
