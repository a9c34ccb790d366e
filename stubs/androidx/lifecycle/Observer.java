// Stand-in for androidx.lifecycle's Observer (lifecycle-livedata-core AAR, not on the class path).
package androidx.lifecycle;

public interface Observer<T> {
    void onChanged(T value);
}
