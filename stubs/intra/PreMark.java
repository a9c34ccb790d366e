// Stand-in for the native DNS tunnel library (gomobile Go library: packages intra, backend, bd, settings).
package intra;

public class PreMark {
    private String uid = "";
    private boolean uidSelf;

    public String getUid() { return uid; }
    public void setUid(String v) { uid = v; }
    public boolean isUidSelf() { return uidSelf; }
    public void setUidSelf(boolean v) { uidSelf = v; }
}
