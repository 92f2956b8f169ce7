// Stand-in for Agora RTC 3.x io.agora.rtc.RtcChannel: a second, separately joined presence (own uid) in the same
// in-process channel registry as RtcEngine joins. It joins without publishing; publish()/unpublish() toggle that.
package io.agora.rtc;

import static io.agora.rtc.Constants.*;

import io.agora.rtc.models.ChannelMediaOptions;

/**
 * Tracks a second presence in the shared in-process channel registry and fires handler callbacks
 * synchronously on the calling thread, whereas the Agora SDK delivers them from its own callback
 * thread.
 */
public class RtcChannel {
    private static final IRtcChannelEventHandler NONE = new IRtcChannelEventHandler() {};

    private final String channelId;
    private IRtcChannelEventHandler handler = NONE;
    private boolean publishing, destroyed;

    private final Room.Member me = new Room.Member() {
        boolean video() { return publishing; }
        boolean audio() { return publishing; }
        void joined(Room.Member m) { handler.onUserJoined(RtcChannel.this, m.uid, 0); published(m); }
        void published(Room.Member m) { if (m.video()) videoState(m, true); }
        void videoState(Room.Member m, boolean on) {
            RtcChannel self = RtcChannel.this;
            if (!on) handler.onRemoteVideoStateChanged(self, m.uid, REMOTE_VIDEO_STATE_STOPPED, 0, 0);
            if (on) handler.onRemoteVideoStateChanged(self, m.uid, REMOTE_VIDEO_STATE_STARTING, 0, 0);
            if (on) handler.onRemoteVideoStateChanged(self, m.uid, REMOTE_VIDEO_STATE_DECODING, 0, 0);
        }
        void offline(int uid) { handler.onUserOffline(RtcChannel.this, uid, USER_OFFLINE_QUIT); }
    };

    RtcChannel(String channelId) { this.channelId = channelId; }

    public int setRtcChannelEventHandler(IRtcChannelEventHandler handler) {
        this.handler = handler != null ? handler : NONE;
        return 0;
    }

    public int joinChannel(String token, String optionalInfo, int uid, ChannelMediaOptions options) {
        if (destroyed) return -7;
        return Room.join(me, channelId, uid, () -> handler.onJoinChannelSuccess(this, me.uid, 0));
    }

    public int publish() {
        if (destroyed) return -7;
        if (!publishing) { publishing = true; Room.tell(me, other -> other.published(me)); }
        return 0;
    }

    public int unpublish() {
        if (destroyed) return -7;
        if (publishing) { publishing = false; Room.tell(me, other -> other.videoState(me, false)); }
        return 0;
    }

    public int leaveChannel() { return Room.leave(me) < 0 ? -3 : 0; }

    public int destroy() { Room.leave(me); destroyed = true; return 0; }

    public String channelId() { return channelId; }
}
