/*
 * Carries one connection-state change from the engine callback to the UI thread, where only the
 * reason code decides how the talk screen reacts.
 */
package jp.fendano

/**
 * Reason 2 (interrupted) shows a toast and logs without an alert; reasons 3 (banned by the server)
 * and 4 (join failed) end the talk through handleError. Other reasons do nothing.
 */
class ConnectionStateRunnable(private val handler: VideoChatViewActivity.RtcEventHandler, private val reason: Int, private val state: Int) : Runnable {
    override fun run() {
        val activity = handler.activity
        when (reason) {
            2 -> {
                activity.showLongToast(activity.networkUnstableMessage)
                // postLog is true, so the interruption is still sent to the live log on a
                // background thread while the talk goes on, with state and reason added as extra
                // fields.
                activity.handleErrorNoAlert("Connection-Interrupted", true, mapOf("state" to state, "reason" to reason))
            }
            3 -> activity.handleError("Connection-BannedByServer-state-$state-reason-$reason")
            4 -> activity.handleError("Connection-JoinFailed-state-$state-reason-$reason")
        }
    }
}
