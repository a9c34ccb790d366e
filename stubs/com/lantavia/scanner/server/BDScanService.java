/*
 * Stand-in for com.lantavia.scanner.server.BDScanService, the scanner SDK's remote scan service
 * (shipped in the vendor's binary scan library, not in this source tree), which
 * ScanServiceConnection binds to and talks to over a Messenger.
 *
 * Messages it takes: 0 init (data "nimbus_id"), 1 scan request (data from
 * ScanRequestParams.toBundle(), replyTo the client's Messenger), 2 cancel (data "request_id").
 * For a request it works out the items (types 1 and 7: the file paths given; 2 and 6: the packages
 * given; 3 and 5: every installed package; 4: the installed non-system packages), hashes each APK
 * (MD5, hex) and asks the cloud stand-in's reputation list for verdict("package", hash):
 * malware -> result 1, pua -> 2, not listed or any other word -> 0 (clean), the word as threat
 * name. An item whose APK can't be read gets -104, and every item gets -102 while no cloud is set.
 * After each item it answers progress (what 3: request_id, action_type 1, package, progress in
 * percent, current, total), and at the end the result list (what 4: request_id, "results", an
 * ArrayList of ResultInfo). A cancelled request stops without answering.
 *
 * The host sets the cloud: BDScanService.cloud = server (cloud.standin.CloudServer).
 */
package com.lantavia.scanner.server;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.lantavia.scanner.ResultInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import cloud.standin.CloudServer;

public class BDScanService extends Service {

    public static final int RESULT_CLEAN = 0;
    public static final int RESULT_MALWARE = 1;
    public static final int RESULT_PUA = 2;
    public static final int RESULT_NO_CLOUD = -102;
    public static final int RESULT_UNREADABLE = -104;

    /** The cloud whose reputation list gives the verdicts; set by the host. */
    public static volatile CloudServer cloud;

    private final Set<Integer> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private volatile String nimbusId;
    private HandlerThread worker;
    private Messenger messenger;

    @Override
    public void onCreate() {
        super.onCreate();
        worker = new HandlerThread("BDScanService");
        worker.start();
        messenger = new Messenger(new Handler(worker.getLooper(), this::handleMessage));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        worker.quitSafely();
        super.onDestroy();
    }

    private boolean handleMessage(Message msg) {
        Bundle data = msg.getData();
        switch (msg.what) {
            case 0:
                nimbusId = data.getString("nimbus_id");
                break;
            case 1:
                scan(data, msg.replyTo);
                break;
            case 2:
                cancelled.add(data.getInt("request_id"));
                break;
            default:
                return false;
        }
        return true;
    }

    private void scan(Bundle request, Messenger replyTo) {
        int requestId = request.getInt("request_id");
        List<String> items = itemsOf(request.getInt("scan_type"), request.getStringArrayList("payload"));
        ArrayList<ResultInfo> results = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (cancelled.remove(requestId)) {
                return;
            }
            String item = items.get(i);
            results.add(scanItem(item));
            Bundle progress = new Bundle();
            progress.putInt("request_id", requestId);
            progress.putInt("action_type", 1);
            progress.putString("package", item);
            progress.putInt("progress", (i + 1) * 100 / items.size());
            progress.putInt("current", i + 1);
            progress.putInt("total", items.size());
            reply(replyTo, 3, progress);
        }
        Bundle finished = new Bundle();
        finished.putInt("request_id", requestId);
        finished.putSerializable("results", results);
        reply(replyTo, 4, finished);
    }

    private List<String> itemsOf(int scanType, ArrayList<String> payload) {
        if (payload != null && scanType != 3 && scanType != 4 && scanType != 5) {
            return payload;
        }
        ArrayList<String> packages = new ArrayList<>();
        for (PackageInfo info : getPackageManager().getInstalledPackages(0)) {
            boolean system = info.applicationInfo != null
                    && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            if (scanType != 4 || !system) {
                packages.add(info.packageName);
            }
        }
        return packages;
    }

    private ResultInfo scanItem(String item) {
        ResultInfo info = new ResultInfo();
        info.sPackage = item;
        info.sPath = item.startsWith("/") ? item : apkPath(item);
        String hash = info.sPath == null ? null : md5(new File(info.sPath));
        CloudServer server = cloud;
        if (hash == null) {
            info.result = RESULT_UNREADABLE;
        } else if (server == null) {
            info.result = RESULT_NO_CLOUD;
        } else {
            String verdict = server.verdict("package", hash);
            if ("malware".equals(verdict)) {
                info.result = RESULT_MALWARE;
            } else if ("pua".equals(verdict)) {
                info.result = RESULT_PUA;
            } else {
                info.result = RESULT_CLEAN;
            }
            if (info.result != RESULT_CLEAN) {
                info.sThreatName = verdict;
            }
        }
        return info;
    }

    private String apkPath(String packageName) {
        try {
            return getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static String md5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    private static void reply(Messenger replyTo, int what, Bundle data) {
        if (replyTo == null) {
            return;
        }
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        try {
            replyTo.send(msg);
        } catch (RemoteException ignored) {
            // the client is gone
        }
    }
}
