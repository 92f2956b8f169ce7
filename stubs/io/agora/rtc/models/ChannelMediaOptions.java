// Stand-in for Agora RTC 3.x io.agora.rtc.models.ChannelMediaOptions (accepted but not acted upon).
package io.agora.rtc.models;

/**
 * Empty here, while the SDK class carries publish and subscribe flags.
 */
public class ChannelMediaOptions {
}
