// Stand-in for Agora RTM io.agora.rtm.RtmClient: an in-process simulation. A client logged in under a user id gets
// the peer messages sent to that id; all callbacks run synchronously on the calling thread.
package io.agora.rtm;

import android.content.Context;
import java.util.*;

public class RtmClient {
    private static final Map<String, RtmClient> LOGGED_IN = new HashMap<>();

    private final RtmClientListener listener;
    private final List<RtmChannel> channels = new ArrayList<>();
    private String userId;
    private boolean released;

    private RtmClient(RtmClientListener listener) { this.listener = listener; }

    /**
     * context and appId are ignored and nothing is thrown, while the SDK uses appId to reach the
     * project.
     */
    public static RtmClient createInstance(Context context, String appId, RtmClientListener listener) throws Exception {
        return new RtmClient(listener);
    }

    /** A client already logged in under userId is logged out (state 5 ABORTED, reason 7 REMOTE_LOGIN). */
    public void login(String token, String userId, ResultCallback<Void> callback) {
        // token is never checked here, while the SDK sends it to Agora for authentication when
        // tokens are enabled.
        if (released || userId == null || userId.isEmpty()) { fail(callback, 3, "invalid argument"); return; }
        RtmClient replaced;
        synchronized (LOGGED_IN) {
            if (this.userId != null && !this.userId.equals(userId)) { fail(callback, 8, "already logged in"); return; }
            replaced = LOGGED_IN.put(userId, this);
            this.userId = userId;
        }
        if (replaced != null && replaced != this && replaced.signOut()) replaced.state(5, 7);
        state(3, 1);
        ok(callback);
    }

    public RtmMessage createMessage(String text) { return new RtmMessage(text); }

    /**
     * options is ignored, so the SDK's offline messaging never happens here and an unreachable
     * peer always fails.
     */
    public void sendMessageToPeer(String peerId, RtmMessage message, SendMessageOptions options, ResultCallback<Void> callback) {
        String from = userId;
        if (from == null) { fail(callback, 102, "not logged in"); return; }
        RtmClient peer;
        synchronized (LOGGED_IN) { peer = peerId == null ? null : LOGGED_IN.get(peerId); }
        if (peer == null) { fail(callback, 3, "peer unreachable"); return; }
        if (peer.listener != null) peer.listener.onMessageReceived(RtmMessage.copy(message), from);
        ok(callback);
    }

    public RtmChannel createChannel(String channelId, RtmChannelListener listener) {
        if (released || channelId == null || channelId.isEmpty()) return null;
        RtmChannel channel = new RtmChannel(this, channelId, listener);
        synchronized (channels) { channels.add(channel); }
        return channel;
    }

    /** Logs out and leaves all channels, without callbacks; the client cannot log in again. */
    public void release() { released = true; signOut(); }

    String userId() { return userId; }

    /** Drops the login and all channel memberships without callbacks; false if it was not logged in. */
    private boolean signOut() {
        List<RtmChannel> mine;
        synchronized (LOGGED_IN) {
            if (userId == null) return false;
            if (LOGGED_IN.get(userId) == this) LOGGED_IN.remove(userId);
            userId = null;
        }
        synchronized (channels) { mine = new ArrayList<>(channels); }
        for (RtmChannel channel : mine) channel.drop();
        return true;
    }

    private void state(int state, int reason) { if (listener != null) listener.onConnectionStateChanged(state, reason); }

    static void ok(ResultCallback<Void> callback) { if (callback != null) callback.onSuccess(null); }

    static void fail(ResultCallback<Void> callback, int code, String description) {
        if (callback != null) callback.onFailure(new ErrorInfo(code, description));
    }
}
