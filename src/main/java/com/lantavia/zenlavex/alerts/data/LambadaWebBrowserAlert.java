/*
 * An alert for a URL seen in a social app's in-app browser (alerts.WebBrowserAlertItem): the URL's
 * app and time, with the URL itself as the alert's one URL. Its type is none of the SMS,
 * notification and chat types the observer delivers (ZenlaVexObserverLogic.notifyZenlaVex).
 */
package com.lantavia.zenlavex.alerts.data;

import androidx.annotation.NonNull;

import com.lantavia.zenlavex.alerts.data.urls.LambadaSocialBrowserUrl;

public class LambadaWebBrowserAlert extends LambadaZenlaVex {
    public static final int TYPE_WEB_BROWSER = 2;

    public LambadaWebBrowserAlert(@NonNull LambadaSocialBrowserUrl url) {
        super(TYPE_WEB_BROWSER, url.getPackageName(), url.getTimestamp());
        urls.add(url);
    }
}
