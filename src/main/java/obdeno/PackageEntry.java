/*
 * Mutable record of a package name, class name and key, all starting as empty strings. Both
 * setters make key equal to the package name, and setPackage also uses the package name as the
 * class name.
 */
package obdeno;

public class PackageEntry {

    public String packageName = "";
    public String className = "";

    public String key = "";

    public void setPackage(String packageName) {

        this.packageName = packageName;
        this.className = packageName;

        this.key = packageName;
    }

    public void setPackageAndClass(String packageName, String className) {

        this.packageName = packageName;
        this.className = className;

        this.key = packageName;
    }

    @Override
    public String toString() {

        return "packagename: " + packageName + "\nclassName: " + className;
    }
}
