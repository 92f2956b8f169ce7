// Stand-in for Agora RTM io.agora.rtm.ErrorInfo (error code + description given to ResultCallback.onFailure).
package io.agora.rtm;

public class ErrorInfo {
    private final int errorCode;
    private final String errorDescription;

    public ErrorInfo(int code, String description) { errorCode = code; errorDescription = description; }

    public int getErrorCode() { return errorCode; }
    public String getErrorDescription() { return errorDescription; }
}
