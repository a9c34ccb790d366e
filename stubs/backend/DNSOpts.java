// Stand-in for the native DNS tunnel library (gomobile Go library: packages intra, backend, bd, settings).
// Options the app's Bridge.onQuery hands back for one query.
package backend;

public class DNSOpts {
    private String tidcsv = "";
    private String ipcsv = "";
    private String tidseccsv = "";
    private String pidcsv = "";

    public String getTidcsv() { return tidcsv; }
    public void setTidcsv(String v) { tidcsv = v; }
    public String getIpcsv() { return ipcsv; }
    public void setIpcsv(String v) { ipcsv = v; }
    public String getTidseccsv() { return tidseccsv; }
    public void setTidseccsv(String v) { tidseccsv = v; }
    public String getPidcsv() { return pidcsv; }
    public void setPidcsv(String v) { pidcsv = v; }
}
