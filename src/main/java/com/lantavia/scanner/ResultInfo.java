/*
 * Result of one scanned item: the package name or file path, its APK path, the result code (0
 * clean, 1 malware, 2/4/8 pua kinds, negative values errors), the threat name, whether the item
 * should be uploaded (snd, sndf: forced), its bundle id and whether it is quarantined.
 */
package com.lantavia.scanner;

import java.io.Serializable;

public class ResultInfo implements Serializable {
    public String sPackage;
    public String sPath;
    public String sThreatName;
    public int result;
    public boolean snd;
    public boolean sndf;
    public String bundleId;
    public boolean quarantine;
}
