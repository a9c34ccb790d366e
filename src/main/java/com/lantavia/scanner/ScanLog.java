/*
 * Appends text lines to a rotating set of log files in the app's private storage, using one
 * background writer thread. Callers enqueue strings with write once init has built the singleton.
 * The writer thread, started in the constructor, prepares the file names, opens events.0.txt, then
 * drains the queue: it writes each line plus a newline and flushes. When the current file passes 1
 * MB, the files shift up one slot and a fresh events.0.txt starts. Files older than 30 days are
 * deleted, lines are dropped while free space is under 256 MB, and dequeuing "STOP" ends the loop
 * and closes the file.
 */
package com.lantavia.scanner;

import android.content.Context;
import android.os.StatFs;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bd.android.shared.BDUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import time.Clock;

public class ScanLog {

    private static final String TAG = "ScanLog";

    /**
     * Ten slots: events.0.txt is always the one being written, and events.9.txt is the oldest one
     * kept.
     */
    private final int fileCount = 10;
    /**
     * Rotation threshold. It is checked after each write, so a finished file ends just over 1 MB,
     * by at most one line.
     */
    private final long maxSize = 1 * 1024 * 1024; /* 1MB in bytes */
    /**
     * While the log directory's volume has less free space than this, lines are discarded instead
     * of written.
     */
    private final long minFreeSpace = 256 * 1024 * 1024; /* 256MB in bytes */
    /**
     * Age limit, applied to a file's last-modified time both at start-up and during rotation. 30 *
     * 24 * 60 * 60 * 1000 = 2,592,000,000 ms, which exceeds the int range and so needs the long
     * arithmetic used here.
     */
    private final long maxFileAge = 30L * 24L * 60L * 60L * 1000L; /* 30 days in milliseconds */

    private static final String SCANLOG_FOLDER = "scanlog";
    /**
     * Sentinel that ends the writer loop; the loop compares against the literal "STOP", which has
     * the same value.
     */
    public static final String STOP_THREAD = "STOP";

    private static final boolean DEBUG = BDUtils.DEBUG;

    /**
     * Unbounded queue shared between callers and the writer thread, so write never blocks or drops
     * a line.
     */
    private BlockingQueue<String> logItems;

    private File baseLoggingDir;
    private File[] files;
    private CountingOutputStream outs;
    private static ScanLog ourInstance;

    private Thread logWriterThread;

    /**
     * The writer thread starts immediately. Lines written before it has opened a file simply wait
     * in the queue.
     */
    private ScanLog(Context c) {
        BDUtils.logDebugDebug(TAG, "constructor");
        logItems = new LinkedBlockingQueue<String>();

        baseLoggingDir = new File(c.getFilesDir().getPath() + File.separator + SCANLOG_FOLDER);
        if (DEBUG) {
            BDUtils.logDebugDebug(TAG, "logs will be created in " + baseLoggingDir.getPath());
        }

        BDUtils.logDebugDebug(TAG, "start the writer thread");
        tryCreateConsumerThread();
    }

    private void closeFile() {
        if (outs == null) {
            return;
        }
        try {
            BDUtils.logDebugDebug(TAG, "closing");
            outs.close();
            BDUtils.logDebugDebug(TAG, "closed");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The order matters. The current file must be closed before rotateFiles renames it away. The
     * new stream then opens events.0.txt, which no longer exists after the rename and so starts
     * empty.
     */
    private void findNextOutputFile() {
        BDUtils.logDebugDebug(TAG, "finding next output");
        closeFile();
        rotateFiles();
        initOutputStream();
    }

    private void flush() {
        try {
            // Skips the flush when no stream exists or when it has been closed.
            if (this.outs != null && !this.outs.isClosed()) {
                this.outs.flush();
            }
        } catch (IOException e) {
            BDUtils.logDebugError(TAG, "IOException : " + Log.getStackTraceString(e));
        }
    }

    /**
     * Free space on the volume that holds path, computed as available blocks times block size. Any
     * failure counts as 0, which makes the writer drop lines.
     */
    private static long getFreeSpace(File path) {
        long freeBytesInternal;
        try {
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            freeBytesInternal = availableBlocks * blockSize;

        } catch (Exception e) {
            freeBytesInternal = 0;
        }
        return freeBytesInternal;
    }

    /**
     * Throws instead of creating the instance lazily, because building one needs a Context.
     */
    private static ScanLog getInstance() {
        if (ourInstance == null) {
            throw new RuntimeException("This class needs a context. Did you call init() in Application.onCreate()?");
        }
        return ourInstance;
    }

    /**
     * Uses the application context. Each call builds a new instance with its own writer thread. A
     * null context leaves the current instance unchanged.
     */
    public static void init(Context c) {
        if (c == null) {
            return;
        }
        ourInstance = new ScanLog(c.getApplicationContext());
    }

    /**
     * Returns false, and leaves files unset, when the path exists as a plain file or the directory
     * cannot be created.
     */
    private boolean initFilenames() {
        if (baseLoggingDir.exists() && !baseLoggingDir.isDirectory()) {
            BDUtils.logDebugDebug(TAG, "logging dir is not a dir");
            return false;
        } else if (!baseLoggingDir.exists() && !baseLoggingDir.mkdirs()) {
            BDUtils.logDebugDebug(TAG, "couldn't create logging directory");
            return false;
        }

        // Clears read and list access for all users, then grants it to the app only (ownerOnly is
        // true). A failure only skips the log message.
        baseLoggingDir.setReadable(false, false);
        if (baseLoggingDir.setReadable(true, true)) {
            BDUtils.logDebugDebug(TAG, "made logging dir readable");
        }
        baseLoggingDir.setExecutable(false, false);
        if (baseLoggingDir.setExecutable(true, true)) {
            BDUtils.logDebugDebug(TAG, "made logging dir listable");
        }

        String eventsFile = baseLoggingDir.getPath() + File.separator + "events";

        files = new File[fileCount];
        // One timestamp serves all ten checks. For example, a file last modified 31 days ago has
        // an age of 2,678,400,000 ms, which is above maxFileAge, so it is deleted.
        long now = Clock.now();
        for (int i = 0; i < fileCount; i++) {
            // The names run from events.0.txt to events.9.txt. The array is filled even for files
            // that do not exist yet, so rotation can rename into any slot.
            files[i] = new File(eventsFile + "." + i + ".txt");
            File file = files[i];
            if (file.exists()) {
                file.setReadable(false, false);
                if (file.setReadable(true, true)) {
                    BDUtils.logDebugDebug(TAG, "made current file readable on init");
                }
                if (DEBUG) {
                    BDUtils.logDebugDebug(TAG, "checking " + file.getPath() + " for logging");
                }
                long lastModified = now - file.lastModified();
                if (lastModified > maxFileAge) {
                    boolean fileDeleted = file.delete();

                    if (DEBUG) {
                        BDUtils.logDebugDebug(TAG, "deleting " + file.getPath() + ". Last modified "
                                + (lastModified) + "ms ago (too old): "
                                + (fileDeleted ? "success" : "failure"));
                    }
                }
            } else if (DEBUG) {
                BDUtils.logDebugDebug(TAG, "new file for logging: " + file.getPath() + " added for possible future use");
            }
        }
        return true;
    }

    private void initOutputStream() {
        // Always writes to slot 0; rotation is what makes room there.
        File file = files[0];
        if (DEBUG) {
            BDUtils.logDebugDebug(TAG, "initializing output stream to " + file.getPath());
        }
        try {
            // the stream stays open for the writer loop and is closed in closeFile()
            OutputStream output = new BufferedOutputStream(new FileOutputStream(file, true));
            // Opening in append mode has already created the file, so this reads the existing
            // size. Seeding the counter with it lets rotation count content written in earlier
            // runs: a 900 KB file reaches the 1,048,576-byte limit after 126,976 more bytes.
            long length = file.exists() ? files[0].length() : 0;
            BDUtils.logDebugDebug(TAG, "file length is " + length);
            file.setReadable(false, false);
            if (file.setReadable(true, true)) {
                BDUtils.logDebugDebug(TAG, "made current file readable on open");
            }
            outs = new CountingOutputStream(output, length);
        } catch (FileNotFoundException e) {
            BDUtils.logDebugDebug(TAG, "can't init output, no file found");
        } catch (Exception e) {
            BDUtils.logDebugError(TAG, "Exception: " + Log.getStackTraceString(e));
        }
    }

    /**
     * Shifts each file up one slot, working from the top down so nothing is overwritten before it
     * moves: slot 9 is deleted, 8 is renamed to 9, and so on down to 0, which is renamed to 1. A
     * file older than maxFileAge is deleted instead of moved. A missing file reports lastModified
     * as 0, so its age equals now and it takes the delete branch, which does nothing. Returns
     * false if any delete or rename failed.
     */
    private boolean rotateFiles() {
        BDUtils.logDebugDebug(TAG, "rotating files");
        boolean renamedFile = true;
        for (int i = fileCount - 1; i > 0; i--) {
            boolean fileDeleted;
            if (files[i].exists()) {
                if (DEBUG) {
                    BDUtils.logDebugDebug(TAG, "deleting " + files[i].getPath() + " because it just got rotated out of existence");
                }
                fileDeleted = files[i].delete();
                renamedFile &= fileDeleted;
            }
            long lastModified = Clock.now() - files[i - 1].lastModified();
            if (lastModified < maxFileAge) {
                boolean fileRenamed = files[i - 1].renameTo(files[i]);
                renamedFile &= fileRenamed;
                if (DEBUG) {
                    BDUtils.logDebugDebug(TAG, "file renamed to " + files[i].getPath() + ". Last modified " + lastModified + "ms ago");
                }
            } else {
                if (DEBUG) {
                    BDUtils.logDebugDebug(TAG, "deleting " + files[i - 1].getPath() + ". Last modified " + lastModified + "ms ago (too old)");
                }
                fileDeleted = files[i - 1].delete();
                renamedFile &= fileDeleted;
            }
        }
        return renamedFile;
    }

    private void tryCreateConsumerThread()
    {
        BDUtils.logDebugDebug(TAG, "tryCreateConsumerThread");
        // Does nothing while a writer is alive, so one instance never runs two writers.
        if (logWriterThread != null && logWriterThread.isAlive()) {
            return;
        }

        BDUtils.logDebugDebug(TAG, "actually creating the runnable");
        logWriterThread = new Thread(new Runnable() {
                @Override public void run() {
                    writeToFileLoop();
                }
            }, "scanLogWriter");
        logWriterThread.start();
    }

    /**
     * Can be called from any thread. It throws if init has not run.
     */
    public static void write(String wr) {
        getInstance().writeToQueue(wr);
    }

    private void writeToFileLoop() {
        BDUtils.logDebugDebug(TAG, "initializing files and stuff");
        // Runs on the writer thread, so all file handling stays on this one thread.
        initFilenames();

        // find the correct place to start
        BDUtils.logDebugDebug(TAG, "append to older or init a new file?");
        // A leftover events.0.txt larger than 1 MB is rotated away at start-up; otherwise new
        // lines are appended to it.
        if (files[0] != null
                && files[0].exists() && files[0].length() > maxSize) {
            BDUtils.logDebugDebug(TAG, "need a new file since the current one exceeds the maximum file length");
            findNextOutputFile();
        } else {
            BDUtils.logDebugDebug(TAG, "no need to rotate logs, first file in list will do");
            initOutputStream();
        }

        // dequeue an item and write it, blocking if there is no input yet
        BDUtils.logDebugDebug(TAG, "logging loop begins");
        String newString = null;
        do {
            try {
                // Blocks until a line arrives.
                newString = logItems.take();
                BDUtils.logDebugDebug(TAG, "consuming: " + newString);

                // Checked for every line, so logging resumes by itself once space is freed.
                long freeSpace = getFreeSpace(baseLoggingDir);

                if (freeSpace < minFreeSpace) {
                    BDUtils.logDebugDebug(TAG, "not enough space available (" + freeSpace / 1024 / 1024 + "MB). ignoring the logs");
                } else {

                    if (outs != null) {
                        // Each line is encoded as UTF-8 and flushed on its own, so it has been
                        // handed to the file by the end of this iteration.
                        outs.write(newString.getBytes("UTF-8"));
                        outs.write("\n".getBytes());
                        flush();

                        /* rotate logs */
                        if (outs.getCount() > maxSize) {
                            BDUtils.logDebugDebug(TAG, "over the top, search for a new one");
                            findNextOutputFile();
                        }
                    } else {
                        BDUtils.logDebugDebug(TAG, "not writing");
                    }
                }
            } catch (InterruptedException | IOException e) {
                // An interrupt or I/O failure is logged, and the loop moves on to the next line.
                BDUtils.logDebugError(TAG, "interrupted");
                e.printStackTrace();
            }
        } while (newString != null && !newString.equals("STOP"));
        closeFile();
    }

    private void writeToQueue(String wr) {
        // offer on this unbounded queue always succeeds.
        logItems.offer(wr);
    }

    /**
     * Byte-counting wrapper. Every write through it adds to count, and close records the closed
     * state that flush checks.
     */
    public static class CountingOutputStream extends OutputStream {
        public OutputStream out;
        public long count;
        public boolean closed = false;

        public CountingOutputStream(OutputStream out) {
            this(out, 0);
        }

        public CountingOutputStream(OutputStream out, long startingCount) {
            this.out = out;
            this.count = startingCount;
        }

        public long getCount() {
            return count;
        }

        @Override
        public void close() throws IOException {
            out.close();
            closed = true;
        }

        @Override
        public void flush() throws IOException {
            out.flush();
        }

        public boolean isClosed() {
            return closed;
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            count++;
        }

        @Override
        public void write(@NonNull byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            // OutputStream.write(byte[]) calls this three-argument form, so whole-array writes are
            // counted too.
            count += len;
        }
    }
}
