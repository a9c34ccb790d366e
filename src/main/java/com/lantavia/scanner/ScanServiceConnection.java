/*
 * Binds a scan request to a remote scan service over a Messenger. Once the service connects, it
 * first gets an init message carrying the cloud client id, then the request parameters with the
 * client's own Messenger as reply target. After both sends, the connection registers itself with
 * the ScanClient. Disconnection clears the Messenger and unregisters the connection, and stopScan
 * asks the service to cancel by request id.
 */
package com.lantavia.scanner;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.velroro.BdCloudComm;
import com.lantavia.scanner.server.AbstractScanRequestParams;

import client.ScanClient;

public class ScanServiceConnection<P extends AbstractScanRequestParams> implements ServiceConnection {

    /**
     * Set only in onServiceConnected and cleared on disconnect, so stopScan needs a live
     * connection.
     */
    Messenger mMessenger;
    boolean mBound;
    public IResponseScan callback;
    public P params;
    ScanClient mClient;


    public ScanServiceConnection(@NonNull ScanClient scanClient, @NonNull P params, IResponseScan callback) {
        this.mClient = scanClient;
        this.params = params;
        this.callback = callback;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        mMessenger = new Messenger(service);
        mBound = true;
        // MSG_INIT_PROCESS
        Message msg = Message.obtain(null, 0, 0, 0);

        Bundle data = new Bundle();
        data.putString("nimbus_id", BdCloudComm.getNimbusClientId());
        msg.setData(data);
        try {
            BDUtils.logDebugDebug("LOG_GEO", "LOG_GEO: ScanServiceConnection Send msg MSG_INIT_PROCESS with nimbus_id: "
                    + BdCloudComm.getNimbusClientId());
            mMessenger.send(msg);
        } catch (RemoteException e) {
            if (BDUtils.isVerboseLoggingEnabled()) {
                e.printStackTrace();
            }
        }
        // send the scan request parameters
        msg = Message.obtain(null, 1, 0, 0);
        // replyTo lets the service answer the client's Messenger rather than this connection.
        // Message 0 goes out first, so initialisation comes before the request.
        msg.replyTo = mClient.getMessenger();
        msg.setData(params.toBundle());
        try {
            mMessenger.send(msg);
        } catch (RemoteException | IndexOutOfBoundsException e) {
            if (BDUtils.isVerboseLoggingEnabled()) {
                e.printStackTrace();
            }
        }
        // Registration happens even when either send failed, because send errors are only printed
        // under verbose logging.
        mClient.registerConnection(this);

    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        mBound = false;
        mMessenger = null;
        BDUtils.logToFirebase(Scanner.getInstance().getCrashReporter(), String.format("Service disconnected for %d", params.requestId));
        mClient.unregisterConnection(this);
    }

    public void stopScan() {
        // stop the request
        Message msg = Message.obtain(null, 2, 0, 0);
        Bundle params = new Bundle();
        // The local Bundle shadows the params field, so the request id must come through
        // this.params.
        params.putInt("request_id", this.params.requestId);
        msg.setData(params);
        try {
            mMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

}
