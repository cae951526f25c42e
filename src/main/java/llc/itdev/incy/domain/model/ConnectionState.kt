/*
 * The four phases Connection moves through while connecting and disconnecting.
 */
package llc.itdev.incy.domain.model

enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING }
