/*
 * Broadcasts blocked-domain DNS queries to observers kept in one process-wide list.
 */
package firewall

import app.dns.net.DnsQueryData
import java.util.concurrent.CopyOnWriteArrayList

object DomainBlockNotifier {
    /**
     * Copy-on-write lets observers be added or removed during a broadcast, while the loop keeps
     * iterating the snapshot taken when it began.
     */
    private val observers = CopyOnWriteArrayList<DomainBlockObserver>()

    interface DomainBlockObserver {
        fun onDomainBlocked(dnsQueryData: DnsQueryData)
    }

    fun notifyDomainBlocked(dnsQueryData: DnsQueryData) {
        for (observer in observers) {
            observer.onDomainBlocked(dnsQueryData)
        }
    }

    fun addObserver(observer: DomainBlockObserver) {
        // Duplicate registrations are skipped, so an observer is notified once per block.
        if (!observers.contains(observer)) {
            observers.add(observer)
        }
    }

    fun removeObserver(observer: DomainBlockObserver) {
        observers.remove(observer)
    }
}
