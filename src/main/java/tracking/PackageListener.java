/*
 * Receives each package that comes to the front.
 */
package tracking;

public interface PackageListener {
    void forward(String packageName);
}
