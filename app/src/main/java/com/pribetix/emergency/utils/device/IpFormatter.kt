package com.pribetix.emergency.utils.device

/**
 * Formats an IPv4 address held in an int the way WifiInfo/DhcpInfo hold it (lowest byte first),
 * e.g. 0x0101A8C0 -> "192.168.1.1".
 */
object IpFormatter {
    fun intToIp(ip: Int): String =
        "${ip and 0xFF}.${(ip shr 8) and 0xFF}.${(ip shr 16) and 0xFF}.${(ip shr 24) and 0xFF}"
}
