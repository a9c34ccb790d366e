// Stand-in for androidx.work's WorkerParameters (AAR, not on the class path): what WorkManager hands a worker.
package androidx.work;

public final class WorkerParameters {
    private final Data inputData;

    public WorkerParameters(Data inputData) {
        this.inputData = inputData;
    }

    public Data getInputData() {
        return inputData;
    }
}
