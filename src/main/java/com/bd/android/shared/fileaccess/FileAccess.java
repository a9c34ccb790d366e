/*
 * Deletes mFile either directly or through a storage access framework tree grant. Activity results
 * carrying REQUEST_CODE go to onRequestAccessResult, which persists the grant and calls
 * deleteFile. deleteFile checks that the tree root matches mFile's path, runs deleteFromUri on the
 * executor, and reports onDeleteSuccess or onDeleteFail on the main thread. mFile and mCallback
 * must be set before a result arrives.
 */
package com.bd.android.shared.fileaccess;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.documentfile.provider.DocumentFile;

import com.bd.android.shared.asyncs.BdExecutorService;
import com.bd.android.shared.asyncs.IFutureListener;
import com.bd.android.shared.asyncs.INotifyingExecutorService;

import java.io.File;
import java.util.concurrent.Callable;
import android.app.Activity;

public abstract class FileAccess {
    /**
     * Static, so one value is shared by every instance; results are handled only when their
     * request code equals it.
     */
    static int REQUEST_CODE = -1;
    protected FileAccessCallback mCallback;
    protected Context mContext;
    File mFile;
    private INotifyingExecutorService mExecutorService;

    public FileAccess(Context context) {
        this.mContext = context;
        this.mExecutorService = new BdExecutorService();
    }

    public abstract void delete(File file, FileAccessCallback fileAccessCallback);

    public boolean isAppropriateRootUri(Uri uri) {
        String uriRootName = DocumentFile.fromTreeUri(this.mContext, uri).getName();
        // Example: a tree named X passes for the path /storage/X/DCIM/a.jpg, because that path
        // contains /X/. mFile must be non-null before this runs.
        if (!this.mFile.getPath().contains("/" + uriRootName + "/")) {
            return false;
        }
        // Only a volume root tree URI (ending in an encoded ':') is accepted
        return uri.getEncodedPath().matches(".*%3A$");
    }

    public void onRequestAccessResult(int requestCode, int resultCode, Intent resultData) {
        if (REQUEST_CODE == requestCode) {
            FileAccessCallback fileAccessCallback = this.mCallback;
            if (fileAccessCallback == null) {
                return;
            }
            // On an accepted result the grant is persisted before deleting. A false return from
            // deleteFile means the tree did not match and is reported as a failure at once. A true
            // return means the outcome arrives later through the executor listener.
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = resultData.getData();
                takeUriPermission(uri, resultData.getFlags());
                boolean success = deleteFile(resultData.getData());
                if (!success) {
                    this.mCallback.onDeleteFail();
                    return;
                }
                return;
            }
            // Any other result code also ends in onDeleteFail.
            fileAccessCallback.onDeleteFail();
        }
    }

    private void takeUriPermission(Uri uri, int resultFlags) {
        // Keep only the read/write grant flags
        int rwResultFlags = resultFlags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        this.mContext.getContentResolver().takePersistableUriPermission(uri, rwResultFlags);
    }

    public boolean deleteFile(final Uri uri) {
        boolean appropriateRootUri;
        appropriateRootUri = isAppropriateRootUri(uri);
        if (appropriateRootUri) {
            // The lookup and delete run off the calling thread, and the listener is bound to the
            // main looper, so mCallback is called there. When the root does not match, nothing is
            // submitted and no callback fires from here.
            this.mExecutorService.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return deleteFromUri(uri);
                }
            }).setListener(new IFutureListener<Boolean>() {
                @Override
                public void onResult(Boolean result, int resultStatus) {
                    // A non-zero status and a false result both count as failure.
                    if (resultStatus == 0 && result.booleanValue()) {
                        FileAccess.this.mCallback.onDeleteSuccess();
                    } else {
                        FileAccess.this.mCallback.onDeleteFail();
                    }
                }
            }, Looper.getMainLooper());
        }
        return appropriateRootUri;
    }

    /**
     * Reports only through its return value and never touches mCallback.
     */
    public boolean legacyDelete(File file) {
        return file.delete();
    }

    private boolean deleteFromUri(Uri uri) {
        DocumentFile uriRoot = DocumentFile.fromTreeUri(this.mContext, uri);
        String uriRootName = uriRoot.getName();
        String path = this.mFile.getPath();
        // Strips everything up to and including the first /rootName/ folder, keeping the slash after it;
        // a path without that folder is kept whole. For example, /storage/X/DCIM/a.jpg with root X
        // gives /DCIM/a.jpg, which splits into an empty part, DCIM and a.jpg. The empty part is skipped.
        int rootIndex = path.indexOf("/" + uriRootName + "/");
        String cleanPath = rootIndex < 0 ? path : path.substring(rootIndex + uriRootName.length() + 1);
        String[] splitPath = cleanPath.split("/");
        int length = splitPath.length;
        DocumentFile fileParentDir = uriRoot;
        for (int i = 0; i < length; i++) {
            String part = splitPath[i];
            if (!part.isEmpty()) {
                fileParentDir = fileParentDir.findFile(part);
            }
        }
        // If no path parts were walked, the search is still at the tree root, which is never
        // deleted; that case returns false.
        DocumentFile file = fileParentDir.equals(uriRoot) ? null : fileParentDir;
        if (file == null || !file.delete()) {
            return false;
        }
        return true;
    }
}
