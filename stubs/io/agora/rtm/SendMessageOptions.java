// Stand-in for Agora RTM io.agora.rtm.SendMessageOptions (accepted but not acted upon).
package io.agora.rtm;

/**
 * Has no fields, unlike the SDK's offline and history flags.
 */
public class SendMessageOptions {
}
