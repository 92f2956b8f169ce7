// Stand-in for Agora RTM io.agora.rtm.RtmChannelListener (only the channel-message callback this app uses).
package io.agora.rtm;

public interface RtmChannelListener {
    void onMessageReceived(RtmMessage message, RtmChannelMember fromMember);
}
