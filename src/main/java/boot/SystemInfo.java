/*
 * Reports device hardware facts: CPU count and maximum frequency, supported ABIs, total storage
 * and total memory, plus one int property that is read fresh on every call. Each cached value has
 * its own lock and is read through SystemReader on first use. After that, the stored value is
 * returned without a retry, even when it is the -1 or null stored after a failure. Readers report
 * exceptions to ErrorReporter2, and the Gb and GHz helpers convert units and round to two
 * decimals.
 */
package boot;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.AppContext;

import reporting.ErrorReporter2;

import java.io.BufferedReader;

public class SystemInfo {
    public final ErrorReporter2 errorHandler;
    public final SystemReader systemReader;

    public SystemInfo(@NonNull ErrorReporter2 errorHandler, @NonNull SystemReader systemReader) {
        this.errorHandler = errorHandler;
        this.systemReader = systemReader;
    }

    public static SystemInfo instance;
    public final Object memLock = new Object();
    public final Object storageLock = new Object();
    public final Object cpuCountLock = new Object();
    public final Object freqLock = new Object();
    public final Object abiLock = new Object();

    /**
     * Null means not read yet; a failed read stores -1, which is then cached like a real value.
     */
    public Long memTotal;
    public Long storageTotal;
    public Integer cpuCount;
    public Long cpuMaxFreq;

    public String[] abis;
    /**
     * A separate flag is needed because abis may legitimately be null after loading, so null alone
     * cannot mean not loaded.
     */
    public boolean abisLoaded;

    @NonNull
    public static synchronized SystemInfo getInstance() {
        if (instance == null) {
            instance = new SystemInfo(ErrorReporter2.getInstance(), new SystemReader());
        }

        return instance;
    }

    /**
     * Not cached: each call asks SystemReader again and returns -1 after reporting any exception.
     */
    public int getIntProperty(@NonNull AppContext context) {
        try {
            return systemReader.readIntProperty(context);
        } catch (Exception e) {
            errorHandler.report(e);
            //-1 equals not supported/unknown
            return -1;
        }
    }

    public int getCpuCount() {
        synchronized (cpuCountLock) {
            if (cpuCount == null) {
                cpuCount = readCpuCount();
            }
            return cpuCount;
        }
    }

    /**
     * The frequency file holds kHz: 2841600 / 1,000,000 = 2.8416, which rounds to 2.84 GHz. A
     * failed read of -1 gives 0.0.
     */
    public double getCpuGhz() {
        long freqKhz = getCpuMaxFreq();
        double ghz = freqKhz / 1_000_000.0;
        return round2(ghz);
    }

    public long getCpuMaxFreq() {
        synchronized (freqLock) {
            if (cpuMaxFreq == null) {
                cpuMaxFreq = readLongFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
            }
            return cpuMaxFreq;
        }
    }

    @Nullable
    public String[] getAbis() {
        synchronized (abiLock) {
            if (!abisLoaded) {
                abis = readAbis();
                abisLoaded = true;
            }
            // A copy is returned so callers cannot change the cached array.
            return abis != null ? abis.clone() : null;
        }
    }

    public long getStorageTotal() {
        synchronized (storageLock) {
            if (storageTotal == null) {
                storageTotal = readStorageTotal();
            }
            return storageTotal;
        }
    }

    public double getStorageGb() {
        // Divides by 2^30, so 68,719,476,736 bytes give 64.0.
        double gb = getStorageTotal() / 1_073_741_824.0;
        return round2(gb);
    }

    public long getMemTotal() {
        synchronized (memLock) {
            if (memTotal == null) {
                memTotal = readMemInfo("MemTotal");
            }
            return memTotal;
        }
    }

    public double getMemGb() {
        double gb = getMemTotal() / 1_073_741_824.0;
        return round2(gb);
    }

    /**
     * Rounds to two decimals by applying Math.round to the value times 100; for example, 3.7043
     * becomes 3.7.
     */
    public final double round2(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    public final int readCpuCount() {
        try (BufferedReader reader = systemReader.openReader("/proc/cpuinfo")) {
            int count = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line starting with processor counts once; if none match, the result is -1
                // rather than 0.
                if (line.startsWith("processor")) {
                    count++;
                }
            }
            return count > 0 ? count : -1;
        } catch (Exception e) {
            errorHandler.report(e);
        }
        return -1;
    }

    /**
     * Reads only the first line of the file as a single value
     */
    public final long readLongFile(@NonNull String path) {
        try (BufferedReader reader = systemReader.openReader(path)) {
            String line = reader.readLine();
            if (line == null) {
                return -1;
            }
            line = line.trim();
            if (line.isEmpty()) {
                return -1;
            }
            // A non-numeric line throws NumberFormatException, which is reported and gives -1.
            return Long.parseLong(line);
        } catch (Exception e) {
            errorHandler.report(e);
        }

        return -1;
    }

    public final long readStorageTotal() {
        try {
            String path = systemReader.getDataDirectoryPath();
            return systemReader.readStorageBytes(path);
        } catch (Exception e) {
            errorHandler.report(e);
        }
        return -1;
    }

    /**
     * Reads a kB value from meminfo and returns it in bytes.
     */
    public final long readMemInfo(@NonNull String key) {
        try (BufferedReader reader = systemReader.openReader("/proc/meminfo")) {
            // The colon keeps the key from matching a longer key with the same start. The line
            // MemTotal: 3884212 kB splits on whitespace into MemTotal:, 3884212 and kB, giving
            // 3884212 * 1024 = 3,977,433,088 bytes, about 3.7 Gb.
            String prefix = key + ":";
            String line;

            while ((line = reader.readLine()) != null) {
                if (!line.startsWith(prefix)) continue;

                String[] parts = line.split("\\s+");
                // A matching line without a value ends the search, and the result is -1.
                if (parts.length < 2) break;

                return Long.parseLong(parts[1]) * 1024;
            }
        } catch (Exception e) {
            errorHandler.report(e);
        }
        return -1;
    }

    @Nullable
    public final String[] readAbis() {
        try {
            String[] abis = systemReader.getSupportedAbis();
            // An empty array becomes null, so getAbis treats no ABIs and a failure the same way.
            if (abis == null || abis.length == 0) return null;

            return abis;
        } catch (Exception e) {
            errorHandler.report(e);
        }
        return null;
    }
}
