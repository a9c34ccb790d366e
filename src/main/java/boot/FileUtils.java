/*
 * Static file and stream helpers; copyStream is the shared copy loop under readFileText and
 * writeStreamToFile, and RANDOM feeds randomString.
 */
package boot;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class FileUtils {
    /**
     * Copies in 16 KiB chunks until end of stream and writes only the bytes actually read; the
     * caller must close and flush both streams.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16384];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Children are deleted first because a non-empty directory cannot be removed. Their results
     * are ignored, so a failed child shows up only as false from the parent's delete. A null or
     * missing file gives false, and a null from listFiles skips the children.
     */
    public static boolean deleteRecursively(File f) {
        if (f == null || !f.exists()) {
            return false;
        }
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteRecursively(child);
                }
            }
        }
        return f.delete();
    }

    /**
     * Each char is drawn uniformly from 62 letters and digits using SecureRandom; length 0 gives
     * an empty string.
     */
    public static String randomString(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            int idx = RANDOM.nextInt(alphabet.length());
            sb.append(alphabet.charAt(idx));
        }
        return sb.toString();
    }

    public static void ensureParentDir(File f) {
        File parent = f.getParentFile();
        if (parent != null && !parent.exists()) {
            //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        }
    }

    public static String readFileText(File file) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (FileInputStream fis = new FileInputStream(file)) {
            copyStream(fis, baos);
        }

        // Both branches decode the whole file as UTF-8; the toString(Charset) overload is used
        // only from API level 33, where it exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return baos.toString(StandardCharsets.UTF_8);
        } else {
            return new String(baos.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static void writeStreamToFile(InputStream in, File dst) throws IOException {
        // Only the output stream is closed, so the caller still owns the input; an existing dst is
        // overwritten.
        try (OutputStream out = new FileOutputStream(dst)) {
            copyStream(in, out);
        }
    }

    public static final SecureRandom RANDOM = new SecureRandom();
}
