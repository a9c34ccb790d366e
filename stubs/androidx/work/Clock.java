// Stand-in for androidx.work's Clock (AAR, not on the class path).
package androidx.work;

public interface Clock {
    long currentTimeMillis();
}
