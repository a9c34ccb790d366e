// Stand-in for androidx.work's SystemClock (AAR, not on the class path): the wall clock.
package androidx.work;

public class SystemClock implements Clock {
    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
