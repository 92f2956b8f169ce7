// Stand-in for Agora RTC 3.x io.agora.rtc.IRtcEngineEventHandler (callbacks of RtcEngine; all no-ops by default).
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {
    public static class RtcStats {
        public int totalDuration; // seconds spent in the channel
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {}
    public void onLeaveChannel(RtcStats stats) {}
    public void onUserJoined(int uid, int elapsed) {}
    public void onUserOffline(int uid, int reason) {}
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {}
    public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {}
    public void onUserMuteVideo(int uid, boolean muted) {}
    public void onError(int err) {}
    public void onConnectionStateChanged(int state, int reason) {}
    public void onConnectionLost() {}
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {}
    public void onLastmileQuality(int quality) {}
}
