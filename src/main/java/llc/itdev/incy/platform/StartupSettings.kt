package llc.itdev.incy.platform

/** Linux: carries GDK_SCALE over to the Java UI scale. */
object an {
    fun configureIfNeeded() {} // pending: area F
}

/** Windows: per-monitor DPI awareness. */
object a {
    fun activateIfNeeded() {} // pending: area F
}

/** Linux without a GPU: software rendering. */
object z {
    fun configureIfNeeded() {} // pending: area F
}

object MacDockManager {
    fun hideFromDock() {} // pending: area F
}
