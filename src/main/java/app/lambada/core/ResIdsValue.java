/*
 * A second group of public static int values, likewise not final and so reassignable at run time.
 */
package app.lambada.core;

public final class ResIdsValue {
    public static int ID_7F1100C3 = 2131820739;
    public static int ID_7F1100C4 = 2131820740;
    public static int ID_7F1101BF = 2131820991;
    public static int ID_7F1101C0 = 2131820992;
    public static int ID_7F1101C1 = 2131820993;
    public static int ID_7F1101C2 = 2131820994;
}
