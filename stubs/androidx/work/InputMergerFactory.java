// Stand-in for androidx.work's InputMergerFactory (AAR, not on the class path): a Configuration setting
// only; this stand-in WorkManager has no work chains whose inputs need merging.
package androidx.work;

public abstract class InputMergerFactory {
}
