package app.wi.lakhanipilgrimage.service

import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException

object NetworkInfoUtils {

    /**
     * The first non-loopback IPv4 (or IPv6, without its zone) address of this device, or "" when
     * there is none.
     */
    @JvmStatic
    fun getIPAddress(useIPv4: Boolean): String {
        try {
            for (intf in NetworkInterface.getNetworkInterfaces()) {
                for (addr in intf.inetAddresses) {
                    if (!addr.isLoopbackAddress && (addr is Inet4Address) == useIPv4)
                        return addr.hostAddress.substringBefore('%')
                }
            }
        } catch (e: SocketException) {
        }
        return ""
    }
}
