/*
 * Runs the activity's remote-user-left handling, reaching the activity through the given event
 * handler.
 */
package jp.fendano

internal class LeaveChannelTask(private val handler: VideoChatViewActivity.RtcEventHandler) :
    Runnable {
    override fun run() {
        handler.activity.onRemoteUserLeft()
    }
}
