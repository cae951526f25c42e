package llc.itdev.incy.data.b

/** HTTP GET for subscriptions and geo files. */
class c {
    suspend fun get(url: String): ByteArray = ByteArray(0) // pending: area B
}
