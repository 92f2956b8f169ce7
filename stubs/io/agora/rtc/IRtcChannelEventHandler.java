// Stand-in for Agora RTC 3.x io.agora.rtc.IRtcChannelEventHandler (callbacks of RtcChannel; all no-ops by default).
package io.agora.rtc;

public abstract class IRtcChannelEventHandler {
    public void onJoinChannelSuccess(RtcChannel rtcChannel, int uid, int elapsed) {}
    public void onUserJoined(RtcChannel rtcChannel, int uid, int elapsed) {}
    public void onUserOffline(RtcChannel rtcChannel, int uid, int reason) {}
    public void onRemoteVideoStateChanged(RtcChannel rtcChannel, int uid, int state, int reason, int elapsed) {}
}
