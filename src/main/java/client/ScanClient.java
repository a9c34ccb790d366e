/*
 * Client side of the scan service IPC. sendRequest binds the service class once per request with a
 * ScanServiceConnection, which sends the request and registers itself here by request id. The
 * service answers on this client's Messenger: progress (what 3) and the finished result list
 * (what 4), each carrying the request id; they are handed to the ScanServiceCallback with the
 * request's listener. A finished or cancelled request is unbound and forgotten.
 */
package client;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.bd.android.shared.BDUtils;
import com.lantavia.scanner.IResponseScan;
import com.lantavia.scanner.ResultInfo;
import com.lantavia.scanner.ScanServiceCallback;
import com.lantavia.scanner.ScanServiceConnection;
import com.lantavia.scanner.server.AbstractScanRequestParams;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ScanClient<P extends AbstractScanRequestParams> {

    public static final int MSG_SCAN_PROGRESS = 3;
    public static final int MSG_SCAN_FINISHED = 4;

    private final Context context;
    private final ScanServiceCallback callback;
    private final Class<? extends Service> serviceClass;
    private final ConcurrentHashMap<Integer, ScanServiceConnection<P>> connections = new ConcurrentHashMap<>();
    private final Messenger messenger;

    public ScanClient(Context context, ScanServiceCallback callback, Class<? extends Service> serviceClass) {
        this.context = context.getApplicationContext();
        this.callback = callback;
        this.serviceClass = serviceClass;
        this.messenger = new Messenger(new Handler(Looper.getMainLooper(), this::handleReply));
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public void sendRequest(P params, IResponseScan response) {
        ScanServiceConnection<P> connection = new ScanServiceConnection<>(this, params, response);
        if (!context.bindService(new Intent(context, serviceClass), connection, Context.BIND_AUTO_CREATE)) {
            BDUtils.logDebugError("ScanClient", "cannot bind the scan service for request " + params.requestId);
        }
    }

    public void registerConnection(ScanServiceConnection<P> connection) {
        connections.put(connection.params.requestId, connection);
    }

    public void unregisterConnection(ScanServiceConnection<P> connection) {
        connections.remove(connection.params.requestId);
    }

    public void cancelRequest(IResponseScan response) {
        for (ScanServiceConnection<P> connection : connections.values()) {
            if (connection.callback == response) {
                connection.stopScan();
                release(connection);
            }
        }
    }

    private void release(ScanServiceConnection<P> connection) {
        unregisterConnection(connection);
        try {
            context.unbindService(connection);
        } catch (IllegalArgumentException ignored) {
            // already unbound
        }
    }

    @SuppressWarnings("unchecked")
    private boolean handleReply(Message msg) {
        Bundle data = msg.getData();
        ScanServiceConnection<P> connection = connections.get(data.getInt("request_id", -1));
        if (connection == null) {
            return true;
        }
        if (msg.what == MSG_SCAN_PROGRESS) {
            callback.onScanProgress(connection.callback, data);
        } else if (msg.what == MSG_SCAN_FINISHED) {
            data.setClassLoader(ResultInfo.class.getClassLoader());
            ArrayList<ResultInfo> results = (ArrayList<ResultInfo>) data.getSerializable("results");
            release(connection);
            callback.onScanFinished(connection.callback, results == null ? new ArrayList<>() : results);
        }
        return true;
    }
}
