// Stand-in for Agora RTC 3.x io.agora.rtc.RtcEngine: an in-process simulation without media. Engines and RtcChannels
// joining the same channel name in this process see each other's joins, leaves, publishing and video mutes.
package io.agora.rtc;

import static android.telephony.TelephonyManager.*;
import static io.agora.rtc.Constants.*;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.SurfaceView;
import java.util.*;

/**
 * Simulates joins, leaves, video mutes and a last-mile estimate within one process and runs
 * handler callbacks synchronously on the caller's thread, where the Agora SDK sends them from its
 * own thread after real network work.
 */
public class RtcEngine {
    private static RtcEngine current;

    private final Context context;
    private final IRtcEngineEventHandler handler;
    private final List<RtcChannel> channels = new ArrayList<>();
    private boolean videoEnabled, videoMuted, destroyed;

    private final Room.Member me = new Room.Member() {
        boolean video() { return videoEnabled && !videoMuted; }
        boolean audio() { return true; }
        void joined(Room.Member m) { handler.onUserJoined(m.uid, 0); published(m); }
        void published(Room.Member m) {
            // The decoded size is fixed at 640 by 480 here, whereas the SDK reports the remote
            // stream's actual dimensions.
            if (m.video()) handler.onFirstRemoteVideoDecoded(m.uid, 640, 480, 0);
            if (m.audio()) handler.onRemoteAudioStateChanged(m.uid, REMOTE_AUDIO_STATE_STARTING, 0, 0);
        }
        void videoState(Room.Member m, boolean on) { handler.onUserMuteVideo(m.uid, !on); }
        void offline(int uid) { handler.onUserOffline(uid, USER_OFFLINE_QUIT); }
    };

    private RtcEngine(Context context, IRtcEngineEventHandler handler) {
        this.context = context;
        this.handler = handler != null ? handler : new IRtcEngineEventHandler() {};
    }

    /** Always a new engine; it becomes the current one (the one destroy() drops). */
    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        return current = new RtcEngine(context, handler);
    }

    /** The current engine leaves its channel and its RtcChannels (others are told, it gets no callback) and is dropped. */
    public static void destroy() {
        RtcEngine engine;
        synchronized (RtcEngine.class) { engine = current; current = null; }
        if (engine == null || engine.destroyed) return;
        engine.destroyed = true;
        Room.leave(engine.me);
        for (RtcChannel channel : new ArrayList<>(engine.channels)) channel.destroy();
    }

    public static SurfaceView CreateRendererView(Context context) { return new SurfaceView(context); }

    private int ok() { return destroyed ? -7 : 0; } // ERR_NOT_INITIALIZED

    public int enableVideo() { videoEnabled = true; return ok(); }
    public int setChannelProfile(int profile) { return ok(); }
    public int setClientRole(int role) { return ok(); }
    public int setupLocalVideo(VideoCanvas canvas) { return ok(); } // nothing is rendered

    public int setupRemoteVideo(VideoCanvas canvas) { return canvas == null ? -2 : ok(); } // ERR_INVALID_ARGUMENT

    public int joinChannel(String token, String channelName, String optionalInfo, int uid) {
        if (destroyed) return -7;
        if (channelName == null || channelName.isEmpty()) return -2;
        return Room.join(me, channelName, uid, () -> handler.onJoinChannelSuccess(channelName, me.uid, 0));
    }

    public int leaveChannel() {
        int seconds = Room.leave(me);
        if (seconds < 0) return -3; // ERR_NOT_READY: not in a channel
        IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
        stats.totalDuration = seconds;
        handler.onLeaveChannel(stats);
        return 0;
    }

    public int muteLocalVideoStream(boolean muted) {
        if (destroyed) return -7;
        boolean before = me.video();
        videoMuted = muted;
        if (before != me.video()) Room.tell(me, other -> other.videoState(me, !muted));
        return 0;
    }

    public RtcChannel createRtcChannel(String channelId) {
        if (destroyed || channelId == null || channelId.isEmpty()) return null;
        RtcChannel channel = new RtcChannel(channelId);
        channels.add(channel);
        return channel;
    }

    /** Reports onLastmileQuality at once, estimated from the active network of the engine's context. */
    public int enableLastmileTest() {
        if (destroyed) return -7;
        // Quality is reported at once from the network type alone, whereas the SDK probes the link
        // and reports it after the test has run.
        handler.onLastmileQuality(lastmileQuality());
        return 0;
    }

    private int lastmileQuality() {
        Object cm = context == null ? null : context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!(cm instanceof ConnectivityManager)) return QUALITY_UNKNOWN;
        NetworkInfo info = ((ConnectivityManager) cm).getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return QUALITY_DOWN;
        int type = info.getType();
        if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) return QUALITY_EXCELLENT;
        if (type != ConnectivityManager.TYPE_MOBILE) return QUALITY_UNKNOWN;
        return switch (info.getSubtype()) {
            case NETWORK_TYPE_LTE, NETWORK_TYPE_NR -> QUALITY_GOOD;
            case NETWORK_TYPE_UMTS, NETWORK_TYPE_HSPA, NETWORK_TYPE_HSDPA, NETWORK_TYPE_HSUPA, NETWORK_TYPE_HSPAP,
                 NETWORK_TYPE_EVDO_0, NETWORK_TYPE_EVDO_A, NETWORK_TYPE_EVDO_B -> QUALITY_POOR;
            case NETWORK_TYPE_GPRS, NETWORK_TYPE_EDGE, NETWORK_TYPE_CDMA, NETWORK_TYPE_1xRTT, NETWORK_TYPE_IDEN -> QUALITY_BAD;
            default -> QUALITY_UNKNOWN;
        };
    }
}
