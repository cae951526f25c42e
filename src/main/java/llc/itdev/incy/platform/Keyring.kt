package llc.itdev.incy.platform

/** Keeps subscription URLs in the OS keyring instead of profiles.json. */
object Y {
    fun migrateToKeyring() {} // pending: area F

    fun read(id: String): String? = null // pending: area F
}
