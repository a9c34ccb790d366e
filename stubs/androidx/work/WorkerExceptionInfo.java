// Stand-in for androidx.work's WorkerExceptionInfo (AAR, not on the class path): named by Configuration's
// exception handlers only.
package androidx.work;

public final class WorkerExceptionInfo {
}
