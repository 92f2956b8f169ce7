// Stand-in for Agora RTM io.agora.rtm.RtmChannel: an in-process channel; a message sent to it reaches every other
// joined member with the same channel id, synchronously on the sender's thread.
package io.agora.rtm;

import java.util.*;

public class RtmChannel {
    /**
     * Membership lives only in this static map, so channels meet only within one process, while
     * the SDK keeps membership on Agora's servers.
     */
    private static final Map<String, List<RtmChannel>> JOINED = new HashMap<>();

    private final RtmClient client;
    private final String id;
    private final RtmChannelListener listener;
    private boolean released;

    RtmChannel(RtmClient client, String id, RtmChannelListener listener) {
        this.client = client;
        this.id = id;
        this.listener = listener;
    }

    public void join(ResultCallback<Void> callback) {
        if (released || client.userId() == null) { RtmClient.fail(callback, 102, "not logged in"); return; }
        synchronized (JOINED) {
            List<RtmChannel> members = JOINED.computeIfAbsent(id, k -> new ArrayList<>());
            if (!members.contains(this)) members.add(this);
        }
        RtmClient.ok(callback);
    }

    public void leave(ResultCallback<Void> callback) {
        if (drop()) RtmClient.ok(callback); else RtmClient.fail(callback, 102, "not in channel");
    }

    public void sendMessage(RtmMessage message, ResultCallback<Void> callback) {
        String from = client.userId();
        List<RtmChannel> members;
        synchronized (JOINED) {
            List<RtmChannel> list = JOINED.get(id);
            members = from == null || list == null || !list.contains(this) ? null : new ArrayList<>(list);
        }
        if (members == null) { RtmClient.fail(callback, 102, "not in channel"); return; }
        for (RtmChannel member : members) {
            if (member.client != client && member.listener != null && member.joined())
                member.listener.onMessageReceived(RtmMessage.copy(message), new RtmChannelMember(from, id));
        }
        RtmClient.ok(callback);
    }

    public void release() { drop(); released = true; }

    public String getId() { return id; }

    private boolean joined() {
        synchronized (JOINED) { return JOINED.getOrDefault(id, List.of()).contains(this); }
    }

    /** Leaves without callbacks; false if it was not joined. */
    boolean drop() {
        synchronized (JOINED) {
            List<RtmChannel> list = JOINED.get(id);
            if (list == null || !list.remove(this)) return false;
            if (list.isEmpty()) JOINED.remove(id);
            return true;
        }
    }
}
