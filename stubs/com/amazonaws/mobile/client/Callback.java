// Stand-in for AWSMobileClient's Callback interface (Java, so Kotlin callers may override with nullable parameters).
package com.amazonaws.mobile.client;

public interface Callback<R> {
    void onResult(R result);
    void onError(Exception e);
}
