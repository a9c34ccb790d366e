// Stand-in for androidx.work's NetworkType (AAR, not on the class path).
package androidx.work;

public enum NetworkType {
    NOT_REQUIRED,
    CONNECTED
}
