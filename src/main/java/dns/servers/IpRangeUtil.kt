/*
 * Converts between IPv4 addresses and 32-bit values held in a Long, and splits an inclusive
 * address range into CIDR blocks. Cidr stores an address and prefix and derives its first and last
 * addresses by masking with netmask. toCidrs walks from start to end, each step emitting the
 * largest block aligned at the current address that stays within end.
 */
package dns.servers

import logging.Logger
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.ArrayList
import kotlin.math.floor
import kotlin.math.pow

class IpRangeUtil {

    companion object IpMath {
        private fun addressToLong(address: InetAddress?): Long {
            var result: Long = 0
            address?.address?.let {
                for (b in it) {
                    result = result shl 8
                    result = result or (b.toLong() and 0xFF)
                }
            }
            return result
        }

        /**
         * Keeps only the low 32 bits, lowest byte last. Example: 167772161 gives 10.0.0.1.
         */
        private fun longToAddress(ip: Long): InetAddress? {
            try {
                var value = ip
                val data = ByteArray(4)
                var i = 3
                while (i >= 0) {
                    data[i] = (value and 255).toByte()
                    value = value shr 8
                    i--
                }
                return InetAddress.getByAddress(data)
            } catch (e: UnknownHostException) {
                return null
            }
        }

        fun previousAddress(address: InetAddress?) = longToAddress(addressToLong(address) - 1)
        fun nextAddress(address: InetAddress?) = longToAddress(addressToLong(address) + 1)

        /**
         * Arithmetic shift of 0xFFFFFFFF00000000 carries prefix one-bits into the low word.
         * Example: prefix 24 gives 0xFFFFFF00; prefix 0 gives 0.
         */
        private fun netmask(prefix: Int): Long {
            return -0x100000000L shr prefix and 0xFFFFFFFFL
        }

        @Throws(UnknownHostException::class)
        fun toCidrs(start: InetAddress?, end: InetAddress?): List<Cidr>? {
            // A null bound returns null, not an empty list.
            if (start == null || end == null)
                return null

            val result: MutableList<Cidr> = ArrayList()
            var prefix: Int
            var maxdiff: Int
            var ip: Long
            var end_ip: Long

            Logger.debug("IPUtil", "toCIDR(" + start.getHostAddress() + "," + end.getHostAddress() + ")")
            ip = addressToLong(start)
            end_ip = addressToLong(end)
            // Example for 10.0.0.1..10.0.0.6: yields .1/32, .2/31, .4/31 and .6/32.
            while (end_ip >= ip) {
                prefix = 32
                // find first zero from right
                while (prefix > 0 && (ip and netmask(prefix - 1)) == ip) {
                    prefix--
                }
                // largest block that still fits in the remaining range
                maxdiff = (32 - floor(Math.log((end_ip - ip + 1).toDouble()) / Math.log(2.0))).toInt()
                // maxdiff is the smallest prefix whose block fits the remaining count. Taking the
                // larger prefix keeps the block aligned and within end. Example: at .4 with 3
                // left, alignment allows 30 but maxdiff is 31.
                if (prefix < maxdiff) {
                    prefix = maxdiff
                }
                // add prefix to result
                result.add(Cidr(longToAddress(ip)?.getHostAddress(), prefix))
                // Advances by the block size, 2^(32 - prefix).
                ip = ip + 2.0.pow((32 - prefix).toDouble()).toLong()
            }

            return result
        }

    }

    /**
     * Ordering compares numeric addresses only, ignoring prefix; a null other compares as address
     * 0.
     */
    class Cidr : Comparable<Cidr?> {
        private var address: InetAddress? = null
        private var prefix: Int = 0

        constructor(address: InetAddress?, prefix: Int) {
            this.address = address
            this.prefix = prefix
        }

        /**
         * If parsing fails, address stays null and prefix stays 0.
         */
        constructor(ipAddress: String?, prefix: Int) {
            try {
                this.address = InetAddress.getByName(ipAddress)
                this.prefix = prefix
            } catch (e: UnknownHostException) {
                Logger.error("IPUtil", "error parsing CIDR, $ipAddress, $prefix, $e")
            }

        }

        override fun compareTo(other: Cidr?): Int {
            val addr1 = IpMath.addressToLong(address)
            val addr2 = IpMath.addressToLong(other?.getAddress2())
            return addr1.compareTo(addr2)
        }

        fun getAddress2(): InetAddress? {
            return address
        }

        fun getLastAddress(): InetAddress? {
            return IpMath.longToAddress((IpMath.addressToLong(address) and IpMath.netmask(prefix)) + (1L shl 32 - prefix) - 1)
        }

        fun getPrefix(): Int {
            return prefix
        }

        fun getFirstAddress(): InetAddress? {
            return IpMath.longToAddress(IpMath.addressToLong(address) and IpMath.netmask(prefix))
        }

        override fun toString(): String {
            return address?.getHostAddress() + "/" + prefix + "=" + getFirstAddress()?.getHostAddress() + "..." + getLastAddress()?.getHostAddress()
        }

    }

}
