/*
 * The kind of a report sent to the cloud ("s" of the payload): a prescan of one package, or the
 * control report of the device's detection state.
 */
package scan;

public enum ScanStatus {
    PRESCAN(1),
    CONTROL(2);

    private final int id;

    ScanStatus(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
