// Stand-in for Agora RTM io.agora.rtm.ResultCallback (asynchronous result; here called synchronously).
package io.agora.rtm;

public interface ResultCallback<T> {
    void onSuccess(T responseInfo);
    void onFailure(ErrorInfo errorInfo);
}
