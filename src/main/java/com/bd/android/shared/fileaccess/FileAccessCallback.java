/*
 * Told whether FileAccess deleted its file.
 */
package com.bd.android.shared.fileaccess;

public interface FileAccessCallback {
    void onDeleteSuccess();

    void onDeleteFail();
}
