// Stand-in for the native DNS tunnel library (gomobile Go library: packages intra, backend, bd, settings).
// The app's verdict for one flow: proxy ids ("Base" or "Block"), connection id and uid.
package intra;

public class Mark {
    private String pidcsv = "";
    private String cid = "";
    private String uid = "";

    public String getPidcsv() { return pidcsv; }
    public void setPidcsv(String v) { pidcsv = v; }
    public String getCid() { return cid; }
    public void setCid(String v) { cid = v; }
    public String getUid() { return uid; }
    public void setUid(String v) { uid = v; }
}
