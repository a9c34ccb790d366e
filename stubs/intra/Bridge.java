// Stand-in for the native DNS tunnel library (gomobile Go library: packages intra, backend, bd, settings).
// Callbacks the app gives the tunnel for logging, DNS, sockets and flows.
package intra;

import backend.DNSOpts;
import backend.DNSSummary;
import backend.Gostr;
import backend.ServerSummary;
import backend.Tab;

public interface Bridge {
    void log(int level, Gostr m);
    void onDNSAdded(Gostr id);
    void onDNSRemoved(Gostr id);
    void onDNSStopped();
    DNSOpts onQuery(Gostr uid, Gostr qdn, long qtype);
    void onProxiesStopped();
    void onProxyAdded(Gostr id);
    void onProxyRemoved(Gostr id);
    void onProxyStopped(Gostr id);
    void onResponse(DNSSummary summary);
    DNSOpts onUpstreamAnswer(DNSSummary smm, Gostr ipcsv);
    void onSocketClosed(SocketSummary socketSummary);
    void onSvcComplete(ServerSummary summary);
    void postFlow(Mark m);
    PreMark preflow(int protocol, int uid, Gostr src, Gostr dst);
    void protect(String who, long fd);
    Tab svcRoute(String sid, String pid, String network, String sipport, String dipport);
    Mark inflow(int protocol, int recvdUid, Gostr src, Gostr dst);
    void bind4(String who, String addrPort, long fid);
    void bind6(String who, String addrPort, long fid);
    Mark flow(int protocol, int uid, Gostr src, Gostr dst, Gostr realIps, Gostr d, Gostr possibleDomains, Gostr blocklists);
}
