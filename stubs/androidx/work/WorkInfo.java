// Stand-in for androidx.work's WorkInfo (AAR, not on the class path): a snapshot of one work item's state.
package androidx.work;

public final class WorkInfo {
    private final State state;

    public WorkInfo(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }

    public enum State {
        ENQUEUED,
        RUNNING,
        SUCCEEDED,
        FAILED,
        CANCELLED;

        public boolean isFinished() {
            return this == SUCCEEDED || this == FAILED || this == CANCELLED;
        }
    }
}
