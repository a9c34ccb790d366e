/*
 * Remote configuration values the host app gives the SDKs, read by key.
 */
package com.bd.android.shared.config;

public interface IConfigSource {
    long getLong(String key);
}
