/*
 * Caches the device language code and display language from the default Locale and refreshes them
 * on ACTION_LOCALE_CHANGED, which it registers for in its constructor. Each cached value and the
 * listener list has its own lock, so readers never wait on listener callbacks. Listeners are told
 * only when the display language changes, and they receive that display name rather than the code.
 */
package com.lantavia.lambada.shared.context;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.AppContext;
import app.LanguageChangeListener;

import errors.ErrorReporter;

import java.util.ArrayList;
import java.util.Locale;

public class DeviceLanguageManager extends BroadcastReceiver {

    public final Object listenersLock = new Object();
    public final Object languageLock = new Object();
    public final Object displayLanguageLock = new Object();

    public String displayLanguage = Locale.getDefault().getDisplayLanguage();
    public String language = Locale.getDefault().getLanguage();

    public final ArrayList<LanguageChangeListener> listeners = new ArrayList<>();

    public DeviceLanguageManager(AppContext context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);

        context.registerReceiverCompat(this, intentFilter);
    }

    public String getDisplayLanguage2() {
        synchronized (displayLanguageLock) {
            return displayLanguage;
        }
    }
    public String getLanguage2() {
        synchronized (languageLock) {
            return language;
        }
    }

    /**
     * Duplicates are kept, so a listener added twice is called twice; removeListener drops only
     * the first matching entry.
     */
    public void addListener(LanguageChangeListener listener) {
        synchronized (listenersLock) {
            listeners.add(listener);
        }
    }

    public void removeListener(LanguageChangeListener listener) {
        synchronized (listenersLock) {
            listeners.remove(listener);
        }
    }

    public final void setLanguage(String language) {
        synchronized (languageLock) {
            this.language = language;
        }
    }

    /**
     * A listener must not add or remove listeners from inside onLanguageChanged: the loop iterates
     * the ArrayList itself, and changing it mid-loop throws ConcurrentModificationException.
     */
    public final void setDisplayLanguage(String language) {
        synchronized (displayLanguageLock) {
            this.displayLanguage = language;
        }
        synchronized (listenersLock) {
            for(LanguageChangeListener listener : listeners) {
                if(listener != null) {
                    listener.onLanguageChanged(language);
                }
                else {
                    // A null entry is reported and skipped, and the remaining listeners are still
                    // notified.
                    ErrorReporter.getInstance().report(new IllegalStateException("Null language change listener"));
                }
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_LOCALE_CHANGED.contentEquals(intent.getAction())) {
            final String systemLanguage = Locale.getDefault().getLanguage();
            // A change in the code alone updates the cache without notifying anyone; for example,
            // en_US to en_GB changes neither value, so nothing happens.
            if (!language.equals(systemLanguage)) {
                setLanguage(systemLanguage);
            }

            final String systemDisplayLanguage = Locale.getDefault().getDisplayLanguage();
            if (!displayLanguage.equals(systemDisplayLanguage)) {
                setDisplayLanguage(systemDisplayLanguage);
            }
        }
    }
}
