// Stand-in for the native DNS tunnel library (gomobile Go library: packages intra, backend, bd, settings).
package bd;

public interface CacheManager {
    ParentalQuery cacheStrongDnsDomainIp(ParentalQuery parentalQuery);
    ParentalQuery isStrongDnsDomainCached(byte[] domain, boolean isIpv6) throws InterruptedException;
    void clearCache();
}
