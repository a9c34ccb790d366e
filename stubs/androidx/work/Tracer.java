// Stand-in for androidx.work's Tracer (AAR, not on the class path): a Configuration setting only; this
// stand-in WorkManager writes no traces.
package androidx.work;

public interface Tracer {
}
