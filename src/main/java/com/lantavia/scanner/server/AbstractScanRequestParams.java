/*
 * Parameters of one request to the scan service, numbered by a process-wide counter and written
 * into the Bundle of the request message.
 */
package com.lantavia.scanner.server;

import android.os.Bundle;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractScanRequestParams {
    private static final AtomicInteger nextRequestId = new AtomicInteger(1);

    public final int requestId = nextRequestId.getAndIncrement();

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("request_id", requestId);
        return bundle;
    }
}
