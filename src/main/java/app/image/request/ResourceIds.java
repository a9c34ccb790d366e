/*
 * Holds one resource id in a non-final public static field that any code may reassign.
 */
package app.image.request;

public final class ResourceIds {
    public static int resourceId = 2131296519;
}
