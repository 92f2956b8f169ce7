// Stand-in for Agora RTM io.agora.rtm.RtmClientListener (client-level callbacks: connection state, peer messages).
package io.agora.rtm;

import java.util.Map;

public interface RtmClientListener {
    void onConnectionStateChanged(int state, int reason);
    void onMessageReceived(RtmMessage message, String peerId);
    void onTokenExpired();
    void onPeersOnlineStatusChanged(Map<String, Integer> peersStatus);
}
