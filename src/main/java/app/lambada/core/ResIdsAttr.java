/*
 * Holds a fixed group of public static int values under the names shown. None is final, so any
 * code can reassign them while the app runs.
 */
package app.lambada.core;

public final class ResIdsAttr {
    public static int ID_7F030000 = 2130903040;
    public static int ID_7F030001 = 2130903041;
    public static int ID_7F030006 = 2130903046;
    public static int ID_7F030007 = 2130903047;
    public static int ID_7F030009 = 2130903049;
    public static int ID_7F03000A = 2130903050;
    public static int ID_7F03000B = 2130903051;
    public static int ID_7F03000D = 2130903053;
    public static int ID_7F03000E = 2130903054;
    public static int ID_7F030011 = 2130903057;
}
