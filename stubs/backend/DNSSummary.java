// Stand-in for the native DNS tunnel library (gomobile Go library: packages intra, backend, bd, settings).
// Summary of one DNS transaction, passed to Bridge.onResponse.
package backend;

public class DNSSummary {
    private long status;
    private String server = "";
    private String qName = "";

    public DNSSummary() {
    }

    public DNSSummary(String qName, String server, long status) {
        this.qName = qName;
        this.server = server;
        this.status = status;
    }

    public long getStatus() { return status; }
    public String getServer() { return server; }
    public String getQName() { return qName; }
}
