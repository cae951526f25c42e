package llc.itdev.incy.domain.model

enum class j { DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING }
